/*
 * A Spring service that implements every GitService method as a no-op. Each void method returns at
 * once with no side effects, and getRepository always returns null, so Git features do nothing
 * while this bean is the one in use.
 */
package org.talleto.addon.common.git;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.talleto.model.RepoConfig;
import org.eclipse.jgit.lib.Repository;
import org.springframework.stereotype.Service;

@Service
public class GitServiceDefaultImpl implements GitService {

    @Override
    public void onContextCreated() {
    }

    @Override
    public void initRepository(@Nonnull RepoConfig repoDescriptor) {
    }

    @Override
    public void initRepositorySync(@Nonnull RepoConfig repoDescriptor) {
    }

    @Override
    public void initRepositoryLocalClone(@Nonnull String repoKey) {
    }

    @Nullable
    @Override
    public Repository getRepository(@Nonnull String repoKey) {
        return null;
    }

    @Override
    public void deleteRepository(@Nonnull String repoKey) {
    }

    @Override
    public void deleteRepositorySync(@Nonnull String repoKey) {
    }

    @Override
    public void updateRepo(String repoKey) {
    }

    @Override
    public void updateGitRepo(GitUpdateRepoWorkItem workItem) {
    }

    @Override
    public void propagateUpdateGitLocalRepo(GitUpdateLocalRepoWorkItem workItem) {

    }

    @Override
    public void updateGitLocalRepo(GitUpdateLocalRepoWorkItem workItem) {
    }

    @Override
    public void syncRepository(String repoKey) {
    }
}
