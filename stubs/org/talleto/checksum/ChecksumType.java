// Stand-in for the host server's checksum type enum: algorithm and header names per type.
package org.talleto.checksum;

public enum ChecksumType {
    md5("MD5", "X-Checksum-Md5"),
    sha1("SHA-1", "X-Checksum-Sha1"),
    sha256("SHA-256", "X-Checksum-Sha256");

    private final String alg;
    private final String headerName;

    ChecksumType(String alg, String headerName) {
        this.alg = alg;
        this.headerName = headerName;
    }

    /** The java.security.MessageDigest algorithm name. */
    public String alg() {
        return alg;
    }

    public String getHeaderName() {
        return headerName;
    }
}
