// Stand-in for the host server's deploy request: target path, content, properties, length and headers.
package org.talleto.repo.service.deploy;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

@Getter
public class ArtifactoryDeployRequest {

    private final RepoPath repoPath;
    private final InputStream inputStream;
    private final Properties properties;
    private final long contentLength;
    @Setter
    private boolean skipPackageUsageTrack;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    ArtifactoryDeployRequest(RepoPath repoPath, InputStream inputStream, Properties properties, long contentLength) {
        this.repoPath = repoPath;
        this.inputStream = inputStream;
        this.properties = properties;
        this.contentLength = contentLength;
    }

    /** Adds (or replaces) the given headers; header names are case-insensitive. */
    public void addHeaders(Map<String, String> headersToAdd) {
        if (headersToAdd != null) {
            headersToAdd.forEach((k, v) -> {
                if (k != null) {
                    headers.put(k, v);
                }
            });
        }
    }
}
