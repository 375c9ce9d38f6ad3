// Stand-in for the host server's deploy request builder.
package org.talleto.repo.service.deploy;

import java.io.InputStream;

import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

public class ArtifactoryDeployRequestBuilder {

    private final RepoPath repoPath;
    private InputStream inputStream;
    private Properties properties;
    private long contentLength = -1;

    public ArtifactoryDeployRequestBuilder(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public ArtifactoryDeployRequestBuilder inputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public ArtifactoryDeployRequestBuilder properties(Properties properties) {
        this.properties = properties;
        return this;
    }

    /** -1 means unknown. */
    public ArtifactoryDeployRequestBuilder contentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public ArtifactoryDeployRequest build() {
        if (repoPath == null) {
            throw new IllegalStateException("Deploy request needs a repo path");
        }
        return new ArtifactoryDeployRequest(repoPath, inputStream, properties, contentLength);
    }
}
