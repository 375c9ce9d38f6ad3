// Stand-in for the host server's local repository: only the members this library calls.
package org.talleto.repo;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.model.RealRepoConfig;
import org.talleto.sapi.fs.VfsFile;

public interface LocalRepo<T extends RepoDescriptor, C extends RealRepoConfig> extends RealRepo<T, C> {

    /** Errors in the returned holder tell why the path is not valid in this repository. */
    BasicStatusHolder assertValidPath(RepoPath repoPath, boolean isFolder);

    /** The file or folder at the path, or null when nothing exists there. */
    VfsFile<?> getImmutableFile(RepoPath repoPath);
}
