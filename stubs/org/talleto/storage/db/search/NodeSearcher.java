// Stand-in for the host server's node searcher: only the members this library calls.
package org.talleto.storage.db.search;

import java.util.Set;

import org.talleto.fs.FileInfo;

public interface NodeSearcher {

    /** All files in the folder {@code path} of repo {@code repoKey} and in its subfolders. */
    Set<FileInfo> findFilesUnderPath(String repoKey, String path);
}
