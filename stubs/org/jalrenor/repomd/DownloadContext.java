// Stand-in for the host server's repository-metadata download context: a value object with the members this
// library calls.
package org.jalrenor.repomd;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Describes one download: where from, with which headers and how it should be tracked.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DownloadContext {

    private String repoKey;
    private String path;
    /** Repo key to record as the original one on the request; may be blank. */
    private String originalRepoKey;
    private String httpMethod;
    private String alternativeUrl;
    @Builder.Default
    private Map<String, String> requestHeaders = new HashMap<>();
    private boolean skipStatsUpdate;
    private boolean skipPackageUsageTrack;
}
