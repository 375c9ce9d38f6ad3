// Stand-in for the host server's signed URL service: only the members this library calls.
package org.talleto.signature;

public interface SignedUrlService {

    /**
     * A URL to {@code path} in repository {@code repoKey} under {@code serverUrl}, signed to be valid
     * for {@code expirySeconds}.
     */
    String createSignedUrl(String serverUrl, String path, String repoKey, long expirySeconds, boolean internal);
}
