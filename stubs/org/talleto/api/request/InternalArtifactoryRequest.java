// Stand-in for the host server's internal (in-process) request: repo path, method, flags, headers and parameters.
package org.talleto.api.request;

import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;
import org.talleto.repo.RepoPath;

@Getter
@Setter
public class InternalArtifactoryRequest implements ArtifactoryRequest {

    public static final String PARAM_ALTERNATIVE_REMOTE_DOWNLOAD_URL = "artifactory.alternativeRemoteDownloadUrl";

    private final RepoPath repoPath;
    private String httpMethod = "GET";
    private boolean disableRedirect;
    private boolean skipStatsUpdate;
    private boolean skipPackageUsageTrack;
    private RepoPath originalRepoPath;
    @Setter(lombok.AccessLevel.NONE)
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private final Map<String, String> parameters = new TreeMap<>();

    public InternalArtifactoryRequest(RepoPath repoPath) {
        this.repoPath = repoPath;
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

    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** Stored as the alternative remote download URL request parameter; null removes it. */
    public void setAlternativeRemoteDownloadUrl(String url) {
        if (url == null) {
            parameters.remove(PARAM_ALTERNATIVE_REMOTE_DOWNLOAD_URL);
        } else {
            parameters.put(PARAM_ALTERNATIVE_REMOTE_DOWNLOAD_URL, url);
        }
    }

    public String getAlternativeRemoteDownloadUrl() {
        return parameters.get(PARAM_ALTERNATIVE_REMOTE_DOWNLOAD_URL);
    }
}
