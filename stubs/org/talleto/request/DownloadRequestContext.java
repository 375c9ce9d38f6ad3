// Stand-in for the host server's request context of a download request.
package org.talleto.request;

import org.talleto.api.request.ArtifactoryRequest;

public class DownloadRequestContext implements RequestContext {

    private final ArtifactoryRequest request;

    public DownloadRequestContext(ArtifactoryRequest request) {
        this.request = request;
    }

    @Override
    public ArtifactoryRequest getRequest() {
        return request;
    }
}
