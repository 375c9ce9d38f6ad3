// Stand-in for the host server's remote repository: only the members this library calls.
package org.talleto.repo;

import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.model.RealRepoConfig;

public interface RemoteRepo<T extends RepoDescriptor> extends RealRepo<T, RealRepoConfig> {

    String getUrl();

    boolean isOffline();

    boolean isStoreArtifactsLocally();
}
