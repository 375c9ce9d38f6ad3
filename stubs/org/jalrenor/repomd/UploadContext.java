// Stand-in for the host server's repository-metadata upload context: a value object with the members this
// library calls.
package org.jalrenor.repomd;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Describes one upload: target, content, checksums, attributes (stored as properties) and request headers.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UploadContext {

    private String repoKey;
    private String path;
    private InputStream content;
    /** Length of the content, or zero/negative when unknown. */
    private long contentLength;
    private String sha1;
    private String sha256;
    private String md5;
    @Builder.Default
    private SetMultimap<String, String> attributes = HashMultimap.create();
    @Builder.Default
    private Map<String, String> requestHeaders = new HashMap<>();
    private boolean skipPackageUsageTrack;
}
