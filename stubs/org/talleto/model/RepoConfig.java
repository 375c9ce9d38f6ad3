// Stand-in for the host server's repository configuration: key, package type and security settings.
package org.talleto.model;

import lombok.Data;
import org.talleto.descriptor.repo.RepoType;

@Data
public class RepoConfig {

    private String key;
    private RepoType packageType;
    private RepoSecurityConfig securityConfig = new RepoSecurityConfig();
}
