package org.talleto.addon.common.helper;

import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class AddonRepositoryTypeHelper {

    @Autowired
    private InternalRepositoryService repoService;

    /**
     * @return True if repository was found & it has the addon enabled.
     */
    public boolean isLocal(String repoKey) {
        return isSupportEnabled(repoService.localRepositoryByKey(repoKey));
    }

    /**
     * Similar to {@link #isLocal(String)}, but with cache repositories.
     */
    public boolean isLocalOrCache(String repoKey) {
        // Scans every local and cache repository. The first exact key match wins, and no match
        // becomes null, which isSupportEnabled turns into false.
        LocalRepo localOrCacheRepo = repoService.getLocalAndCachedRepositories().stream()
                .filter(localRepo -> localRepo.getKey().equals(repoKey))
                .findFirst().orElse(null);
        return isSupportEnabled(localOrCacheRepo);
    }

    /**
     * @return True if repository was found & it has the addon enabled.
     */
    public boolean isRemote(String repoKey) {
        return isSupportEnabled(repoService.remoteRepositoryByKey(repoKey));
    }

    /**
     * @return True if repository was found & it has the addon enabled.
     */
    public boolean isVirtual(String repoKey) {
        return isSupportEnabled(repoService.virtualRepositoryByKey(repoKey));
    }

    private boolean isSupportEnabled(Repo repo) {
        // Null means the lookup found no repository for the key.
        if (repo == null) {
            return false;
        }
        RepoDescriptor descriptor = repo.getDescriptor();
        return supportEnabled(descriptor);
    }

    /**
     * @param descriptor Repository to check
     * @return True if the descriptor has the addon enabled.
     */
    protected abstract boolean supportEnabled(RepoDescriptor descriptor);

}
