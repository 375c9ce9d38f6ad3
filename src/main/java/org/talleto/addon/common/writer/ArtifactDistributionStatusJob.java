/*
 * Scheduled job that, on each run, fetches the distribution status writer service from the
 * application context and has it write an in-progress status line to each registered writer.
 */
package org.talleto.addon.common.writer;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;

@JobCommand(jobName = JobName.ARTIFACT_DISTRIBUTION_STATUS, singleton = true,
        schedulerUser = TaskUser.SYSTEM, manualUser = TaskUser.SYSTEM, clusterSingleton = false,
        description = "Artifact Distribution in-progress status writer Job", allowedAffinity = false)
public class ArtifactDistributionStatusJob extends QuartzCommand {
    protected void onExecute(JobExecutionContext callbackContext) {
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        // The service is looked up on every run rather than held in a field, so each run uses
        // whatever bean the context currently holds.
        ArtifactDistributionStatusWriterService writerService = artifactoryContext
                .beanForType(ArtifactDistributionStatusWriterService.class);
        writerService.writeInProgressResponses();
    }
}
