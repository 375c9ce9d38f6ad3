package org.talleto.addon.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.talleto.repo.RepoPath;

/**
 * Remembers, per user, where a file of a given name was found in a repository, so later lookups
 * can skip the search.
 */
public class UserReadableFilesCache {

    private final Map<String, String> paths = new ConcurrentHashMap<>();

    public String get(String repoKey, String filename, String username) {
        return paths.get(cacheKey(repoKey, filename, username));
    }

    public void put(String filename, RepoPath repoPath, String username) {
        paths.put(cacheKey(repoPath.getRepoKey(), filename, username), repoPath.getPath());
    }

    public void remove(String repoKey, String filename, String username) {
        paths.remove(cacheKey(repoKey, filename, username));
    }

    private static String cacheKey(String repoKey, String filename, String username) {
        return repoKey + '\n' + filename + '\n' + username;
    }
}
