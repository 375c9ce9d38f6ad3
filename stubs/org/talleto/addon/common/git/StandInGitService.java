// Stand-in for the host server's Git service: records the local repository updates it is handed, in order.
package org.talleto.addon.common.git;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/** Replaces the library's no-op default; every other operation stays a no-op. */
@Primary
@Component
public class StandInGitService extends GitServiceDefaultImpl {

    /** The work items propagated so far. */
    @Getter
    private final List<GitUpdateLocalRepoWorkItem> localRepoUpdates = new CopyOnWriteArrayList<>();

    @Override
    public void propagateUpdateGitLocalRepo(GitUpdateLocalRepoWorkItem workItem) {
        localRepoUpdates.add(workItem);
    }
}
