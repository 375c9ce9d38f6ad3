/*
 * Registers the Spring bean that describes the Git repository update work queue. Its worker count
 * comes from a configured constant, and its name is the one the GitService work-queue annotations
 * use.
 */
package org.talleto.addon.common.git;

import jakarta.annotation.Nonnull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.workqueue.WorkQueueInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GitRepoWorkQueueInfoConfig {

    public static final String GIT_REPOSITORY_UPDATE_WQ_NAME = "Git Repository Update";

    @Bean
    public WorkQueueInfo gitRepoUpdateWorkQueueInfo(@Nonnull AddonsManager addonsManager) {
        // The guard lambda ignores its info argument and looks up the HA addon's conflicts guard
        // for the key on every call.
        return new WorkQueueInfo(
                ConstantValues.gitRepositoriesWorkers.getInt(),
                GIT_REPOSITORY_UPDATE_WQ_NAME,
                (key, info) -> addonsManager.addonByType(HaAddon.class).getConflictsGuard(key));
    }
}
