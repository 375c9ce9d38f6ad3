// Stand-in for the host server's task building helpers: only the members this library calls.
package org.talleto.schedule;

import java.util.Objects;

public final class TaskUtils {

    private TaskUtils() {
    }

    /**
     * A task that first runs after initialDelay ms and then every interval ms. A blank description
     * falls back to the one on the job's JobCommand annotation.
     */
    public static Task createRepeatingTask(Class<? extends QuartzCommand> type, long interval, long initialDelay,
            String description) {
        Objects.requireNonNull(type, "task type");
        if (interval <= 0) {
            throw new IllegalArgumentException("Repeating task interval must be positive: " + interval);
        }
        if (initialDelay < 0) {
            throw new IllegalArgumentException("Task initial delay must not be negative: " + initialDelay);
        }
        String desc = description;
        if (desc == null || desc.isBlank()) {
            JobCommand jobCommand = type.getAnnotation(JobCommand.class);
            desc = jobCommand != null ? jobCommand.description() : type.getSimpleName();
        }
        return new Task(type, initialDelay, interval, desc);
    }
}
