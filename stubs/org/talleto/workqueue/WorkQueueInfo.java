// Stand-in for the host server's work queue description: only the members this library calls.
package org.talleto.workqueue;

import java.util.function.BiFunction;

import org.jalrenor.common.concurrency.ConflictsGuard;

/**
 * A named work queue with its worker count and the provider of the conflicts guard for a key.
 */
public class WorkQueueInfo {

    private final int workers;
    private final String name;
    private final BiFunction<String, WorkQueueInfo, ConflictsGuard<?>> conflictsGuardProvider;

    public WorkQueueInfo(int workers, String name,
            BiFunction<String, WorkQueueInfo, ConflictsGuard<?>> conflictsGuardProvider) {
        this.workers = workers;
        this.name = name;
        this.conflictsGuardProvider = conflictsGuardProvider;
    }

    public int getWorkers() {
        return workers;
    }

    public String getName() {
        return name;
    }

    public ConflictsGuard<?> getConflictsGuard(String key) {
        return conflictsGuardProvider.apply(key, this);
    }

    @Override
    public String toString() {
        return "WorkQueueInfo{name='" + name + "', workers=" + workers + "}";
    }
}
