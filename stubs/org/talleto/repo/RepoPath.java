// Stand-in for the host server's repository path type: only the members this library calls.
package org.talleto.repo;

public interface RepoPath {

    String getRepoKey();

    /** Path inside the repository, without leading or trailing slashes; "" for the repository root. */
    String getPath();

    /** Last element of the path; "" for the repository root. */
    String getName();

    /** The parent folder path, or null for the repository root. */
    RepoPath getParent();

    boolean isRoot();

    boolean isFolder();

    boolean isFile();

    /** "repoKey/path" (just "repoKey/" for the root). */
    String toPath();
}
