// Stand-in for the host server's repository descriptor: the repository key and package type.
package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RepoDescriptor {

    private String key;
    private RepoType type;
}
