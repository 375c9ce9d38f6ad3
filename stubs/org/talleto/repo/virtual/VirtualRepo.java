// Stand-in for the host server's virtual repository: only the members this library calls.
package org.talleto.repo.virtual;

import java.util.Set;

import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;

public interface VirtualRepo extends Repo {

    /** The local and federated repositories this virtual resolves from, in resolution order. */
    Set<LocalRepo<?, ?>> getResolvedLocalAndFederatedRepos();

    /** The remote repositories this virtual resolves from, in resolution order. */
    Set<RemoteRepo<?>> getResolvedRemoteRepos();
}
