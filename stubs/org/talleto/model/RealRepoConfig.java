// Stand-in for the host server's configuration of a real (local or remote) repository.
package org.talleto.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RealRepoConfig extends RepoConfig {

    /** Package-type specific settings (a bean or a map of its properties). */
    private Object packageTypeConfig;
}
