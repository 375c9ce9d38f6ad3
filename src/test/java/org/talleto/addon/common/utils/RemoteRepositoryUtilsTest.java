/*
 * Tests RemoteRepositoryUtils on remote repositories registered in the in-memory repository
 * service. It covers two questions: when requests should go to the local cache instead of the
 * remote, and whether a URL passes a repository's external dependency settings. Every case
 * registers a repository with its own "rru-" key, because all cases share the one service bean
 * held in a static field.
 */
package org.talleto.addon.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.packagetype.ExternalDependenciesConfig;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.repo.service.InMemoryRepositoryService.Remote;
import org.talleto.spring.StandInHost;

class RemoteRepositoryUtilsTest {

    static final InMemoryRepositoryService repos = StandInHost.get().getBean(InMemoryRepositoryService.class);

    @Test
    void delegatesToCacheWhenOfflineOrBlackedOut() {
        Remote remote = repos.createRemote("rru-remote", "http://localhost/unused", RepoType.NPM);
        assertFalse(RemoteRepositoryUtils.shouldDelegateToCache(remote));
        remote.setOffline(true);
        assertTrue(RemoteRepositoryUtils.shouldDelegateToCache(remote));
        remote.setOffline(false);
        // The remote is back online here, so blackout alone must cause delegation. This holds even
        // with storing artifacts locally switched off.
        remote.setBlackedOut(true);
        remote.setStoreArtifactsLocally(false);
        assertTrue(RemoteRepositoryUtils.shouldDelegateToCache(remote));
    }

    @Test
    void acceptsUrlsByExternalDependencyPatterns() {
        String url = "https://github.com/org/lib.tgz";
        ExternalDependenciesConfig disabled = new ExternalDependenciesConfig();
        // The config is never enabled, so even the catch-all "**" pattern does not let the URL
        // through.
        disabled.setPatterns(List.of("**"));
        repos.createRemote("rru-disabled", url, RepoType.NPM).getRepoConfig().setPackageTypeConfig(disabled);
        assertFalse(RemoteRepositoryUtils.acceptedByPatterns("rru-disabled", url));
        repos.createRemote("rru-all", url, RepoType.NPM).getRepoConfig()
                .setPackageTypeConfig(Map.of("enabled", true, "otherSetting", 1));
        assertTrue(RemoteRepositoryUtils.acceptedByPatterns("rru-all", url));
        repos.createRemote("rru-github", url, RepoType.NPM).getRepoConfig()
                .setPackageTypeConfig(Map.of("enabled", true, "patterns", List.of("https://gitlab.com/**", "**/github.com/**")));
        assertTrue(RemoteRepositoryUtils.acceptedByPatterns("rru-github", url));
        assertFalse(RemoteRepositoryUtils.acceptedByPatterns("rru-github", "https://example.org/lib.tgz"));
    }
}
