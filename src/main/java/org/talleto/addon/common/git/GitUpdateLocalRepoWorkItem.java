/*
 * Work item for a local Git repository. It can only be built through two factories: commit carries
 * a file path and data with push false, and push leaves both null with push true.
 */
package org.talleto.addon.common.git;

import jakarta.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talleto.workqueue.WorkItem;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(of = "repoKey", callSuper = false)
public class GitUpdateLocalRepoWorkItem extends WorkItem {
    private final String repoKey;
    private final String filePath;
    private final String data;
    private final boolean push;

    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey;
    }

    public static GitUpdateLocalRepoWorkItem commit(String repoKey, String filePath, String data) {
        return new GitUpdateLocalRepoWorkItem(repoKey, filePath, data, false);
    }

    public static GitUpdateLocalRepoWorkItem push(String repoKey) {
        return new GitUpdateLocalRepoWorkItem(repoKey, null, null, true);
    }
}
