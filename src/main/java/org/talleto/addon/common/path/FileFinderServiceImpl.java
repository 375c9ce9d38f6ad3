/*
 * Finds a file by name in a repository that the current user may read, returning its RepoPath or
 * null. An optional per-user cache is tried first, and an AQL query is the fallback. Remote
 * repository keys are mapped to their "-cache" key in both steps. A cached hit is used only if it
 * is still accepted, readable and present; otherwise it is evicted. When the query returns rows
 * but none are readable, a ForbiddenException is thrown unless the security settings hide
 * unauthorized resources.
 */
package org.talleto.addon.common.path;

import jakarta.annotation.Nullable;

import org.talleto.addon.common.UserReadableFilesCache;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.FileInfoItemRow;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.ForbiddenException;
import org.jalrenor.security.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static org.talleto.aql.api.domain.sensitive.AqlApiItem.and;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.name;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.repo;

@Service
public class FileFinderServiceImpl implements FileFinderService {
    private static final Logger log = LoggerFactory.getLogger(FileFinderServiceImpl.class);

    private final InternalRepositoryService repositoryService;
    private final AuthorizationService authorizationService;
    private final AqlService aqlService;
    private final CentralConfigService centralConfigService;

    @Autowired
    public FileFinderServiceImpl(InternalRepositoryService repositoryService, AuthorizationService authorizationService, AqlService aqlService, CentralConfigService centralConfigService) {
        this.repositoryService = repositoryService;
        this.authorizationService = authorizationService;
        this.aqlService = aqlService;
        this.centralConfigService = centralConfigService;
    }

    /**
     * Search for the file at the repo based on the user read permission.
     * If no file found, return null.
     * If the file was found but there is no read access throw forbidden exception
     *
     * @param repoKey  Repository to search in (remote repositories are searched in their cache)
     * @param filename Name of file to find
     * @param username User that made the original request to return the blob
     * @param cache    Cached repo paths for the user
     */
    @Override
    public RepoPath findFile(String repoKey, String filename, String username, @Nullable UserReadableFilesCache cache) {
        if (cache != null) {
            String actualRepoKey = repoKey;
            // A remote key such as "libs" becomes "libs-cache"; local keys are unchanged.
            if (repositoryService.remoteRepositoryByKey(repoKey) != null) {
                actualRepoKey += "-cache";
            }
            String cachedRepoPath = cache.get(actualRepoKey, filename, username);
            if (cachedRepoPath != null) {
                log.trace("Found {} in {} repository, retrieved from cache", filename, repoKey);
                RepoPathImpl repoPath = new RepoPathImpl(actualRepoKey, cachedRepoPath);
                // Each check is repeated because the cache may hold a path that has since been
                // deleted, excluded or made unreadable; failing any one evicts the entry and falls
                // through to the query.
                if (repositoryService.isRepoPathAccepted(repoPath) && authorizationService.canRead(repoPath) && repositoryService.exists(repoPath)) {
                    return repoPath;
                } else {
                    cache.remove(actualRepoKey, filename, username);
                }
            }
        }
        log.trace("File {} was not retrieved from cache with repo {}", filename, repoKey);
        // Reached on a cache miss, an evicted entry, or when no cache was given.
        return searchFileWithReadAccessInRepoCache(repoKey, filename, username, cache);
    }

    private RepoPath searchFileWithReadAccessInRepoCache(String repoKey, String filename, String username,
                                                         @Nullable UserReadableFilesCache cache) {
        String actualRepoKey = repoKey;
        if (repositoryService.remoteRepositoryByKey(repoKey) != null) {
            actualRepoKey += "-cache";
        }

        // Exact match on name and repo, so a file with that name in any folder of the repository
        // qualifies.
        AqlApiItem query = AqlApiItem.create()
                .filter(and(name().equal(filename), repo().equal(actualRepoKey)));
        // First is the first readable and accepted path or null; second is true when the query
        // returned no rows at all.
        Pair<RepoPath, Boolean> result = executeQuery(query, filename);
        RepoPath foundFile = result.getFirst();

        if (foundFile != null) {
            if (cache != null) {
                cache.put(filename, foundFile, username);
            }
            log.debug("Found file path at {}", foundFile);
            return foundFile;
        }

        log.debug("Could not find existing file for {}", filename);
        // Throws only when rows existed but none passed the checks and hiding is off; with hiding
        // on, or when nothing matched, the caller gets null as for a missing file.
        if (!result.getSecond() && !centralConfigService.getDescriptor().getSecurity().isHideUnauthorizedResources()) {
            throw new ForbiddenException("User " + username + " is not authorized to read the file");
        }
        return null;
    }

    private Pair<RepoPath, Boolean> executeQuery(AqlApiItem query, String filename) {
        RepoPath foundFile = null;
        boolean noResults = true;

        try (AqlLazyResult<AqlItem> result = aqlService.executeQueryLazy(query)) {
            AqlLazyObjectResultStreamer<FileInfoItemRow> streamer = new AqlLazyObjectResultStreamer<>(result, FileInfoItemRow.class);

            // Starts at 1 and goes up once per row read, so count == 1 afterwards means no rows; a
            // match on the third row logs "Checked 3".
            int count = 1;
            FileInfoItemRow row;
            // Stops at the first readable, accepted row; later rows are never read.
            while (foundFile == null && (row = streamer.getRow()) != null) {
                RepoPath repoPath = row.getRepoPath();
                if (authorizationService.canRead(repoPath) && repositoryService.isRepoPathAccepted(repoPath)) {
                    foundFile = repoPath;

                    log.trace("Checked {} paths until found blob to copy: {}", count, foundFile);
                }
                count++;
            }

            noResults = count == 1;
        } catch (Exception e) {
            log.error("Failed To find blob {} : {}", filename, e.getMessage());
            log.debug("Failed To find blob {} : {}", filename, e);
            log.trace("Query was: {}", query.toNative(2));
        }
        return new Pair<>(foundFile, noResults);
    }
}
