/*
 * Work item naming a single repository; its unique key and its equality both come from the repo
 * key alone.
 */
package org.talleto.addon.common.git;

import jakarta.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talleto.workqueue.WorkItem;

@Getter
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class GitUpdateRepoWorkItem extends WorkItem {
    private final String repoKey;

    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey;
    }
}
