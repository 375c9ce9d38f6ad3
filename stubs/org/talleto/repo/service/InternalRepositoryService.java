// Stand-in for the host server's internal repository service: only the members this library calls.
package org.talleto.repo.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.RequestContext;
import org.talleto.resource.ResourceStreamHandle;

public interface InternalRepositoryService {

    /** The configuration of any repository by key, or null. */
    RepoConfig repoConfigByKey(String repoKey);

    RepoConfig getRepositoryConfigByKey(String repoKey);

    RealRepoConfig remoteRepoConfigByKey(String repoKey);

    LocalRepo<?, ?> localRepositoryByKey(String repoKey);

    LocalRepo<?, ?> localFederatedOrCachedRepositoryByKey(String repoKey);

    List<LocalRepo<?, ?>> getLocalAndCachedRepositories();

    RemoteRepo<?> remoteRepositoryByKey(String repoKey);

    VirtualRepo virtualRepositoryByKey(String repoKey);

    /** The local (or cache) repository holding the path. */
    LocalRepo<?, ?> getLocalRepository(RepoPath repoPath);

    ResourceStreamHandle getResourceStreamHandle(RequestContext requestContext, RealRepo<?, ?> repo,
            RepoResource resource) throws IOException, RepoRejectException;

    boolean exists(RepoPath repoPath);

    boolean isRepoPathVisible(RepoPath repoPath);

    boolean isRepoPathAccepted(RepoPath repoPath);

    ItemInfo getItemInfo(RepoPath repoPath);

    /** The direct children the current user may read. */
    List<ItemInfo> getChildren(RepoPath repoPath);

    void saveFileInternal(RepoPath repoPath, InputStream in) throws IOException, RepoRejectException;

    void saveFileInternal(RepoPath repoPath, InputStream in, long contentLength)
            throws IOException, RepoRejectException;

    BasicStatusHolder undeploy(RepoPath repoPath, boolean calcMetadata);

    BasicStatusHolder undeploy(RepoPath repoPath, boolean calcMetadata, boolean pruneEmptyFolders);

    MoveMultiStatusHolder copy(RepoPath from, RepoPath to);

    MoveMultiStatusHolder copyMultiTx(RepoPath from, RepoPath to, boolean dryRun, boolean suppressLayouts,
            boolean failFast);

    MoveMultiStatusHolder move(RepoPath from, RepoPath to, boolean dryRun, boolean suppressLayouts,
            boolean failFast);

    MoveMultiStatusHolder move(Set<RepoPath> paths, RepoPath targetFolder, Properties properties, boolean dryRun,
            boolean failFast);

    MoveMultiStatusHolder moveMultiTx(RepoPath from, RepoPath to, boolean dryRun, boolean suppressLayouts,
            boolean failFast);
}
