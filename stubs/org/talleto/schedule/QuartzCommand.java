// Stand-in for the host server's scheduled job base class: only the members this library calls.
package org.talleto.schedule;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class QuartzCommand implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        onExecute(context);
    }

    protected abstract void onExecute(JobExecutionContext callbackContext) throws JobExecutionException;
}
