/*
 * Skeleton for gathering metadata from the real repositories behind a virtual repository and
 * combining it into one HTTP response. getMergedResults resolves the virtual repo's members
 * grouped by priority and walks them in a fixed priority order. It calls the subclass merge for
 * each matching repo, and merge accumulates into mergedResult, which getMergedResultAsResponse
 * turns into the response. Local and remote repos can be given separate handlers of type U.
 * mergedResult is never reset here, so state carries over if getMergedResults is called twice on
 * one instance.
 */
package org.talleto.addon.common.merger;

import jakarta.ws.rs.core.Response;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.common.repomd.v2.ArtifactoryRepoWorkContext;
import org.talleto.addon.common.utils.PriorityUtils;
import org.talleto.addon.common.utils.RepoPriority;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RealRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

import static org.talleto.addon.common.utils.RepoPriority.NON_PRIORITISED_LOCAL;
import static org.talleto.addon.common.utils.RepoPriority.NON_PRIORITISED_REMOTE;
import static org.talleto.addon.common.utils.RepoPriority.PRIORITISED_LOCAL;
import static org.talleto.addon.common.utils.RepoPriority.PRIORITISED_REMOTE;

@Slf4j
public abstract class BaseMerger<T, U> {

    protected InternalRepositoryService repositoryService;
    @Setter
    protected U remoteHandler;
    @Setter
    protected U localHandler;
    /**
     * When true, the walk stops at the first repo whose merge returns true.
     */
    protected boolean shouldReturnFirstResult;
    /**
     * When true, non-prioritised repos are consulted only if the prioritised pass left
     * mergedResult null.
     */
    protected boolean byPriorityResolution;
    /**
     * Filled by subclass merge implementations. A null value after the first pass is what triggers
     * the non-prioritised fallback.
     */
    protected T mergedResult;
    protected RepoService artifactoryRepoService;
    protected final RepoWorkContext workContext;

    protected BaseMerger(RepoService artifactoryRepoService,
                         InternalRepositoryService internalRepositoryService,
                         RepoWorkContext workContext,
                         boolean shouldReturnFirstResult,
                         boolean byPriorityResolution) {
        this.repositoryService = internalRepositoryService;
        this.artifactoryRepoService = artifactoryRepoService;
        this.shouldReturnFirstResult = shouldReturnFirstResult;
        this.byPriorityResolution = byPriorityResolution;
        this.workContext = workContext;
    }

    public Response getMergedResults() {
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(workContext.getRepoKey());
        Map<RepoPriority, Set<RealRepo>> realRepos = PriorityUtils.resolveRepos(virtualRepo, true, getRepoType(), LinkedHashSet::new);
        // With byPriorityResolution false, all four groups are walked in one pass. With it true,
        // suppose a prioritised local repo merges and sets mergedResult: the second pass below is
        // then skipped and non-prioritised repos are never queried.
        List<RepoPriority> priorities = byPriorityResolution ?
                List.of(PRIORITISED_LOCAL, PRIORITISED_REMOTE) :
                List.of(PRIORITISED_LOCAL, PRIORITISED_REMOTE, NON_PRIORITISED_LOCAL, NON_PRIORITISED_REMOTE);
        extractReposAndMerge(realRepos, priorities);
        if (mergedResult == null && byPriorityResolution) {
            priorities = List.of(NON_PRIORITISED_LOCAL, NON_PRIORITISED_REMOTE);
            extractReposAndMerge(realRepos, priorities);
        }
        return getMergedResultAsResponse();
    }

    /**
     * Returns the local handler for local repositories, the remote handler otherwise
     */
    public U getHandlerByRealRepo(RealRepo<?, ?> realRepo) {
        if (realRepo.isLocal()) {
            return localHandler;
        }
        return remoteHandler;
    }

    public RepoWorkContext createRepoWorkContextByRepo(String repoKey, Map<String, String> params) {
        // Each call builds a fresh context for the given repo key and copies every entry of params
        // into it; a null params map throws NullPointerException.
        RepoWorkContext context = new ArtifactoryRepoWorkContext(repoKey);
        params.forEach(context::addParam);
        return context;
    }

    private void extractReposAndMerge(Map<RepoPriority, Set<RealRepo>> realRepos, List<RepoPriority> priorities) {
        for (RepoPriority priority : priorities) {
            for (RealRepo<?, ?> repo : realRepos.get(priority)) {
                RepoType packageType = repo.getRepoConfig().getPackageType();
                // Repos of another package type and blacked-out repos are skipped without calling
                // merge.
                if (packageType.equals(getRepoType()) && !repo.isBlackedOut()) {
                    log.debug("Trying to fetch data from repo {}", repo.getKey());
                    try {
                        // A failure in one repo is logged, the message at warn and the stack trace
                        // at debug, and the walk continues with the next repo.
                        boolean isMergeSucceeded = merge(repo);
                        if (isMergeSucceeded && shouldReturnFirstResult) {
                            // Returns from the whole method, ending every remaining priority group
                            // of this pass, not only the current one.
                            return;
                        }
                    } catch (Exception e) {
                        log.warn("Could not fetch data from repo '{}': {}", repo.getKey(), e.getMessage());
                        log.debug("Could not fetch data from repo '{}':", repo.getKey(), e);
                    }

                }
            }
        }
    }

    /**
     * Merges the metadata of the given repository
     *
     * @param repo to handle with metadata
     * @return true if the merge succeeded, false otherwise
     */
    protected abstract boolean merge(RealRepo<?, ?> repo);

    /**
     * Takes the merged result, and constructs a response out of it
     */
    protected abstract Response getMergedResultAsResponse();

    /**
     * Used both to resolve the virtual repo's members and to filter each repo by package type.
     */
    protected abstract RepoType getRepoType();
}
