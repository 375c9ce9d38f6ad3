// Stand-in for the host server's repository resource info: only the members this library calls.
package org.talleto.resource;

import org.talleto.repo.RepoPath;

public interface RepoResourceInfo {

    RepoPath getRepoPath();

    String getName();

    long getSize();

    long getLastModified();

    String getMd5();

    String getSha1();

    /** The SHA-256 checksum, or null when unknown. */
    String getSha2();
}
