// Stand-in for the host server's real (local or remote) repository: only the members this library calls.
package org.talleto.repo;

import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.model.RealRepoConfig;
import org.talleto.request.RequestContext;

public interface RealRepo<T extends RepoDescriptor, C extends RealRepoConfig> extends Repo {

    @Override
    T getDescriptor();

    C getRepoConfig();

    boolean isLocal();

    boolean isBlackedOut();

    boolean isPriorityResolution();

    /** Resolves the resource the context's request points at; not-found resources report isFound() false. */
    RepoResource getInfo(RequestContext context);
}
