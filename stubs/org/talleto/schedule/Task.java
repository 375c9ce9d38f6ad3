// Stand-in for the host server's scheduled task descriptor: only the members this library calls.
package org.talleto.schedule;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A job class with its schedule in milliseconds; an interval of 0 means a single run.
 */
@Getter
@ToString
@EqualsAndHashCode
public class Task {

    private final Class<? extends QuartzCommand> type;
    private final long initialDelay;
    private final long interval;
    private final String description;

    public Task(Class<? extends QuartzCommand> type, long initialDelay, long interval, String description) {
        this.type = type;
        this.initialDelay = initialDelay;
        this.interval = interval;
        this.description = description;
    }

    public boolean isRepeating() {
        return interval > 0;
    }

    /**
     * The job command annotation of the job class, or null when it has none.
     */
    public JobCommand getJobCommand() {
        return type.getAnnotation(JobCommand.class);
    }
}
