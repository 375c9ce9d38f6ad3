// Stand-in for the host server's event queue registrar: only the members this library calls.
package org.talleto.event.queue;

import java.util.List;
import java.util.Set;

import org.talleto.common.repo.RepoType;

public interface QueueConfigurationRegistrar {

    List<QueueConfiguration> getConfigurations(String repoKey);

    Set<RepoType> getRepoTypes();
}
