// Stand-in for the host server's HTTP remote repository: only the members this library calls.
package org.talleto.repo;

import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.http.CloseableHttpExecute;

public interface HttpRepo extends RemoteRepo<RepoDescriptor>, CloseableHttpExecute {
}
