/*
 * Answers read, write, delete and annotate checks for a repository key and path by building a
 * RepoPath with ArtifactoryRepoService.repoPath and asking AuthorizationService. Questions about
 * the current user go to SecurityService.
 */
package org.talleto.addon.common.repomd.v2;

import jakarta.annotation.Nullable;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.jalrenor.repomd.v2.PermissionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PermissionHandlerImpl implements PermissionHandler {
    private static final Logger log = LoggerFactory.getLogger(PermissionHandlerImpl.class);

    private final AuthorizationService authService;
    private final InternalRepositoryService repositoryService;
    private final SecurityService securityService;

    @Autowired
    public PermissionHandlerImpl(AuthorizationService authService,
            InternalRepositoryService repositoryService, SecurityService securityService) {
        this.authService = authService;
        this.repositoryService = repositoryService;
        this.securityService = securityService;
    }

    @Override
    public boolean canRead(String repoKey, String path) {
        return authService.canRead(ArtifactoryRepoService.repoPath(repoKey, path));
    }

    @Override
    public boolean canWrite(String repoKey, String path) {
        RepoPath repoPath = ArtifactoryRepoService.repoPath(repoKey, path);
        LocalRepo<?, ?> repo = repositoryService.getLocalRepository(repoPath);
        // Write is refused before any permission check when the local repository rejects the path.
        // An error status from assertValidPath is logged as a warning and becomes false, so
        // canDeploy is reached only for a valid path.
        BasicStatusHolder statusHolder = repo.assertValidPath(repoPath, false);
        if (statusHolder.isError()) {
            log.warn(statusHolder.getStatusMsg());
            return false;
        }

        // Deploy permission is what decides write access. The RepoPath is rebuilt from the same
        // key and path rather than reusing repoPath.
        return authService.canDeploy(ArtifactoryRepoService.repoPath(repoKey, path));
    }

    @Override
    public boolean canDelete(String repoKey, String path) {
        return authService.canDelete(ArtifactoryRepoService.repoPath(repoKey, path));
    }

    @Override
    public boolean canAnnotate(String repoKey, String path) {
        return authService.canAnnotate(ArtifactoryRepoService.repoPath(repoKey, path));
    }

    @Nullable
    @Override
    public String getCurrentUserName() {
        // The result may be null, as the @Nullable annotation on this method declares.
        return securityService.currentUsername();
    }

    @Override
    public boolean isAnonymous() {
        return securityService.isAnonymous();
    }
}
