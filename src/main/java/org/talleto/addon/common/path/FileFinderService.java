package org.talleto.addon.common.path;

import jakarta.annotation.Nullable;

import org.talleto.addon.common.UserReadableFilesCache;
import org.talleto.repo.RepoPath;

/**
 * Locates a file by name in a single repository on behalf of a user.
 */
public interface FileFinderService {
    /**
     * Find existing file by searching in repo
     */
    RepoPath findFile(String repo, String filename, String user, @Nullable UserReadableFilesCache cache);
}
