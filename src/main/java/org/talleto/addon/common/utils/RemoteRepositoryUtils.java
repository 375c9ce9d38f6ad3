/*
 * Static helpers for remote repositories. One decides whether an HTTP repo must fall back to its
 * local cache, and the other whether a URL passes a remote repo's external-dependency patterns.
 */
package org.talleto.addon.common.utils;

import java.util.List;

import org.talleto.api.context.ContextHelper;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.packagetype.ExternalDependenciesConfig;
import org.talleto.util.CollectionUtils;
import org.talleto.util.ExternalDependenciesPackageTypeConfigMapper;
import org.talleto.util.PathMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteRepositoryUtils {
    private static final Logger log = LoggerFactory.getLogger(RemoteRepositoryUtils.class);

    public static boolean shouldDelegateToCache(HttpRepo httpRepo) {
        boolean offline = httpRepo.isOffline();
        boolean blackedOut = httpRepo.isBlackedOut();
        // A repo counts as dead when it is offline or blacked out. Offline is logged at debug and
        // blacked out at warn; when both hold, only the offline message is logged.
        boolean isRepoDead = offline || blackedOut;
        if (isRepoDead) {
            if (offline) {
                log.debug("Repo '{}' is offline, trying the repository cache", httpRepo.getKey());
            } else {
                log.warn("Repo '{}' is blacked out!", httpRepo.getKey());
            }

            // Without local storage there may be nothing cached to serve, so this is logged as an
            // error, but true is still returned.
            if (!httpRepo.isStoreArtifactsLocally()) {
                log.error("Repo '{}' is offline or blacked out and doesn't store artifacts locally", httpRepo.getKey());
            }
        }
        return isRepoDead;
    }

    public static boolean acceptedByPatterns(String repoKey, String url) {
        final ExternalDependenciesConfig externalDependencies = (ExternalDependenciesConfig) ExternalDependenciesPackageTypeConfigMapper.INSTANCE.map(ContextHelper.get().
                getRepositoryService().remoteRepoConfigByKey(repoKey).getPackageTypeConfig());
        // A disabled config rejects every URL, whatever patterns it holds.
        if (!externalDependencies.isEnabled()) {
            return false;
        }
        final List<String> patterns = externalDependencies.getPatterns();

        // An enabled config whose pattern list is null or empty accepts every URL. Otherwise one
        // PathMatcher match is enough: with three patterns and one matching, the result is true.
        if (CollectionUtils.isNullOrEmpty(patterns)) {
            return true;
        }

        return patterns.stream().anyMatch(pattern -> PathMatcher.matches(pattern, url));
    }
}
