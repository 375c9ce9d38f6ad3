// Stand-in for the host server's external dependencies settings of a remote repository.
package org.talleto.repo.packagetype;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ExternalDependenciesConfig {

    private boolean enabled;
    /** Path patterns of accepted external URLs; empty accepts all. */
    private List<String> patterns = new ArrayList<>();
}
