// Stand-in for the host server's repository path factory: builds and parses repository paths.
package org.talleto.repo;

import org.talleto.model.common.RepoPathImpl;

public final class RepoPathFactory {

    private RepoPathFactory() {
    }

    public static RepoPath create(String repoKey, String path) {
        return new RepoPathImpl(repoKey, path);
    }

    /**
     * Parses "repoKey/path/inside/repo": the first element is the repository key, the rest the
     * path. For example "libs/a/b.jar" gives repo "libs", path "a/b.jar"; a trailing '/' marks a
     * folder, and "libs" alone is the repository root.
     */
    public static RepoPath create(String fullPath) {
        if (fullPath == null || fullPath.isBlank()) {
            throw new IllegalArgumentException("Path cannot be empty");
        }
        String normalized = fullPath.replace('\\', '/').trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        int idx = normalized.indexOf('/');
        if (idx < 0) {
            return new RepoPathImpl(normalized, "");
        }
        return new RepoPathImpl(normalized.substring(0, idx), normalized.substring(idx + 1));
    }
}
