package org.talleto.addon.common.repomd;

import org.talleto.repo.RepoPath;

/**
 * A {@link WorkContext} that contains also a repo path (location of the package in the repo)
 *
 */
public class PackageWorkContext extends ArtifactoryWorkContext {
    protected final RepoPath repoPath;

    /**
     * The context path is the path inside the repo, without the repo key.
     */
    public PackageWorkContext(RepoPath repoPath) {
        super(repoPath.getPath());
        this.repoPath = repoPath;
    }
}
