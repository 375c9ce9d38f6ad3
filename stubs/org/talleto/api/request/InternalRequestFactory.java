// Stand-in for the host server's factory of internal requests.
package org.talleto.api.request;

import org.talleto.repo.RepoPath;

public final class InternalRequestFactory {

    private InternalRequestFactory() {
    }

    /** A GET request for the path whose response must not be a redirect. */
    public static InternalArtifactoryRequest createInternalRequestDisableRedirect(RepoPath repoPath) {
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(repoPath);
        request.setDisableRedirect(true);
        return request;
    }

    /** A request with the given HTTP method (GET when blank) whose response may be a redirect. */
    public static InternalArtifactoryRequest createInternalRequestEnableRedirect(RepoPath repoPath, String httpMethod) {
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(repoPath);
        request.setDisableRedirect(false);
        if (httpMethod != null && !httpMethod.isBlank()) {
            request.setHttpMethod(httpMethod.trim().toUpperCase());
        }
        return request;
    }
}
