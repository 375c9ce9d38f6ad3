// Stand-in for the host server's request context for internal reads of a repo path.
package org.talleto.request;

import org.talleto.api.request.ArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.repo.RepoPath;

public class NullRequestContext implements RequestContext {

    private final ArtifactoryRequest request;

    /** Wraps an internal, non-redirecting GET request for the path. */
    public NullRequestContext(RepoPath repoPath) {
        this.request = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
    }

    @Override
    public ArtifactoryRequest getRequest() {
        return request;
    }
}
