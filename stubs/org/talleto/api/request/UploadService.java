// Stand-in for the host server's upload service: only the members this library calls.
package org.talleto.api.request;

import java.io.IOException;

import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.repo.service.deploy.ArtifactoryDeployRequest;

public interface UploadService {

    /** Deploys the request's content and writes the outcome into the response. */
    void upload(ArtifactoryDeployRequest request, JerseyArtifactoryResponse response)
            throws IOException, RepoRejectException;
}
