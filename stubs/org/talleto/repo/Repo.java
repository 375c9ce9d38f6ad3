// Stand-in for the host server's repository type: only the members this library calls.
package org.talleto.repo;

import org.talleto.descriptor.repo.RepoDescriptor;

public interface Repo {

    String getKey();

    RepoDescriptor getDescriptor();
}
