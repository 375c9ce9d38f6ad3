/*
 * Checks that GitHandlerImpl turns a file commit and a push into two work items on the git service
 * bean. The test reads them from that service's list of local repo updates.
 */
package org.talleto.addon.common.repomd.v2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talleto.addon.common.git.GitUpdateLocalRepoWorkItem;
import org.talleto.addon.common.git.StandInGitService;
import org.talleto.spring.StandInHost;

class GitHandlerImplTest {

    @Test
    void commitAndPushReachTheGitService() {
        // The list is read after the calls, so the test relies on it being the list the service
        // appends to, not a copy.
        List<GitUpdateLocalRepoWorkItem> items = StandInHost.get().getBean(StandInGitService.class).getLocalRepoUpdates();
        GitHandlerImpl handler = StandInHost.get().getBean(GitHandlerImpl.class);
        handler.commitChangesToFile("gh-repo", "dir/file.txt", "data");
        handler.pushChanges("gh-repo");
        // The commit and the push are the last two entries, in that order. Indexing from the end
        // still works when earlier entries exist.
        GitUpdateLocalRepoWorkItem commit = items.get(items.size() - 2), push = items.get(items.size() - 1);
        assertEquals(List.of("gh-repo", "dir/file.txt", "data", false),
                List.of(commit.getRepoKey(), commit.getFilePath(), commit.getData(), commit.isPush()));
        assertEquals("gh-repo", push.getRepoKey());
        assertTrue(push.isPush());
        assertNull(push.getFilePath());
    }
}
