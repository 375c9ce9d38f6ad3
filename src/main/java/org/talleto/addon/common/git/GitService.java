/*
 * Declares Git repository operations keyed by repository key, several of them in async and sync
 * pairs. The async variants carry delayUntilAfterCommit. updateGitRepo and updateGitLocalRepo both
 * run through the Git Repository Update work queue with blockUntilFinished set.
 */
package org.talleto.addon.common.git;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.talleto.activity.ActivityDetails;
import org.talleto.async.Async;
import org.talleto.async.WorkQueueConfig;
import org.talleto.common.repo.PackageType;
import org.talleto.model.RepoConfig;
import org.talleto.spring.ContextCreationListener;
import org.eclipse.jgit.lib.Repository;

@ActivityDetails(PackageType.GITLFS)
public interface GitService extends ContextCreationListener {
    String GIT_FOLDER = ".git";

    @Async(delayUntilAfterCommit = true)
    void initRepository(@Nonnull RepoConfig repoDescriptor);

    void initRepositorySync(@Nonnull RepoConfig repoDescriptor);

    @Async(delayUntilAfterCommit = true)
    void initRepositoryLocalClone(@Nonnull String repoKey);

    /**
     * Callers must handle null; the default implementation returns null for every key.
     */
    @Nullable
    Repository getRepository(@Nonnull String repoKey);

    @Async(delayUntilAfterCommit = true)
    void deleteRepository(@Nonnull String repoKey);

    void deleteRepositorySync(@Nonnull String repoKey);

    void updateRepo(String repoKey);

    @Async(workQueue = @WorkQueueConfig(name = GitRepoWorkQueueInfoConfig.GIT_REPOSITORY_UPDATE_WQ_NAME, blockUntilFinished = true))
    void updateGitRepo(GitUpdateRepoWorkItem workItem);

    void propagateUpdateGitLocalRepo(GitUpdateLocalRepoWorkItem workItem);
    @Async(workQueue = @WorkQueueConfig(name = GitRepoWorkQueueInfoConfig.GIT_REPOSITORY_UPDATE_WQ_NAME, blockUntilFinished = true))
    void updateGitLocalRepo(GitUpdateLocalRepoWorkItem workItem);

    void syncRepository(String repoKey);
}
