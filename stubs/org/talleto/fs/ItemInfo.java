// Stand-in for the host server's file or folder info: only the members this library calls.
package org.talleto.fs;

import org.talleto.repo.RepoPath;

public interface ItemInfo {

    RepoPath getRepoPath();

    String getRepoKey();

    String getName();

    boolean isFolder();

    long getLastModified();
}
