// Stand-in for the host server's download service: only the members this library calls.
package org.talleto.api.request;

import java.io.IOException;

public interface DownloadService {

    /** Serves the request's resource into the response. */
    void process(ArtifactoryRequest request, JerseyArtifactoryResponse response) throws IOException;
}
