// Stand-in for the host server's authorization service: only the members this library calls.
package org.talleto.api.security;

import org.talleto.repo.RepoPath;

public interface AuthorizationService {

    boolean canRead(RepoPath repoPath);

    boolean canDeploy(RepoPath repoPath);

    boolean canDelete(RepoPath repoPath);

    boolean canAnnotate(RepoPath repoPath);
}
