// Stand-in for the host server's repository path implementation: repository key plus normalized path.
package org.talleto.model.common;

import java.util.Objects;

import org.talleto.repo.RepoPath;

/**
 * Keeps a repository key and a path normalized to forward slashes with no leading, trailing or
 * doubled slashes, so "\a//b/" becomes "a/b"; an empty path is the root folder, and equality and
 * hash use only key and path, not the folder flag.
 */
public class RepoPathImpl implements RepoPath {

    private final String repoKey;
    private final String path;
    private final boolean folder;

    /** A path ending with '/' denotes a folder; the root is always a folder. */
    public RepoPathImpl(String repoKey, String path) {
        this(repoKey, path, path != null && path.endsWith("/"));
    }

    public RepoPathImpl(String repoKey, String path, boolean folder) {
        if (repoKey == null || repoKey.isBlank()) {
            throw new IllegalArgumentException("Repository key cannot be empty");
        }
        this.repoKey = repoKey;
        this.path = normalize(path);
        this.folder = folder || this.path.isEmpty();
    }

    private static String normalize(String path) {
        if (path == null) {
            return "";
        }
        String result = path.replace('\\', '/').replaceAll("/{2,}", "/").trim();
        if (result.equals(".") || result.equals("/")) {
            return "";
        }
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public String getRepoKey() {
        return repoKey;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        int idx = path.lastIndexOf('/');
        return idx < 0 ? path : path.substring(idx + 1);
    }

    @Override
    public RepoPath getParent() {
        if (isRoot()) {
            return null;
        }
        int idx = path.lastIndexOf('/');
        return new RepoPathImpl(repoKey, idx < 0 ? "" : path.substring(0, idx), true);
    }

    @Override
    public boolean isRoot() {
        return path.isEmpty();
    }

    @Override
    public boolean isFolder() {
        return folder;
    }

    @Override
    public boolean isFile() {
        return !folder;
    }

    @Override
    public String toPath() {
        return repoKey + "/" + path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RepoPath)) {
            return false;
        }
        RepoPath other = (RepoPath) o;
        return repoKey.equals(other.getRepoKey()) && path.equals(other.getPath());
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoKey, path);
    }

    @Override
    public String toString() {
        return repoKey + ":" + path;
    }
}
