// Stand-in for the host server's request abstraction: only the members this library calls.
package org.talleto.api.request;

import org.talleto.repo.RepoPath;

public interface ArtifactoryRequest {

    RepoPath getRepoPath();

    /** The request parameter value, or null when absent. */
    String getParameter(String name);
}
