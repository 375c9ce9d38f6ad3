// Stand-in for the host server's per-repository security settings: only the members this library calls.
package org.talleto.model;

import lombok.Data;

@Data
public class RepoSecurityConfig {

    /** Time to live of signed URLs, in seconds. */
    private long signedUrlTtl;
    private String primaryKeyPairRef;
}
