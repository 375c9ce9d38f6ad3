// Stand-in for the host server's task scheduling service: only the members this library calls.
package org.talleto.schedule;

public interface TaskService {

    /**
     * Schedules the task and returns its token.
     */
    String startTask(Task task, boolean waitForRunning);

    /**
     * Cancels every task of the given job class.
     */
    void cancelTasks(Class<? extends QuartzCommand> type, boolean wait);
}
