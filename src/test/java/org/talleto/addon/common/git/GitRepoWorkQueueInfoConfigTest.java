/*
 * Checks the git repository update work queue bean. Its name must be the config's constant and its
 * worker count must follow the gitRepositoriesWorkers setting. For a given key it must return the
 * same conflicts guard as the HA add-on. The test also checks that the GitService bean is the
 * default implementation.
 */
package org.talleto.addon.common.git;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.spring.StandInHost;
import org.talleto.workqueue.WorkQueueInfo;

class GitRepoWorkQueueInfoConfigTest {

    @Test
    void workQueueInfoAndGitService() {
        WorkQueueInfo info = StandInHost.get().getBean("gitRepoUpdateWorkQueueInfo", WorkQueueInfo.class);
        assertEquals(GitRepoWorkQueueInfoConfig.GIT_REPOSITORY_UPDATE_WQ_NAME, info.getName());
        assertEquals(ConstantValues.gitRepositoriesWorkers.getInt(), info.getWorkers());
        HaAddon ha = StandInHost.get().getBean(AddonsManager.class).addonByType(HaAddon.class);
        assertSame(ha.getConflictsGuard("git-repo-1"), info.getConflictsGuard("git-repo-1"));
        assertInstanceOf(GitServiceDefaultImpl.class, StandInHost.get().getBean(GitService.class));
    }
}
