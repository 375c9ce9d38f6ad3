/*
 * Implements GitHandler by passing work to GitService: each call wraps its arguments in a
 * GitUpdateLocalRepoWorkItem, either a commit of file data or a push of a repository, and hands it
 * to propagateUpdateGitLocalRepo.
 */
package org.talleto.addon.common.repomd.v2;

import jakarta.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.common.git.GitService;
import org.talleto.addon.common.git.GitUpdateLocalRepoWorkItem;
import org.jalrenor.repomd.v2.GitHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class GitHandlerImpl implements GitHandler {

    private GitService gitService;

    @Override
    public void commitChangesToFile(
            @Nonnull String repositoryKey,
            @Nonnull String filePath,
            @Nonnull String data
    ) {
        gitService.propagateUpdateGitLocalRepo(
                GitUpdateLocalRepoWorkItem.commit(repositoryKey, filePath, data));
    }

    @Override
    public void pushChanges(@Nonnull String repositoryKey) {
        gitService.propagateUpdateGitLocalRepo(GitUpdateLocalRepoWorkItem.push(repositoryKey));
    }

    /**
     * GitService is set through this setter, not the constructor, so gitService stays null until
     * Spring calls it, and both handler methods use it.
     */
    @Autowired
    public void setGitService(GitService gitService) {
        this.gitService = gitService;
    }
}
