/*
 * Checks that createExecutor(2) yields an executor that runs at most two tasks at once and carries
 * the current application context.
 */
package org.talleto.addon.common.policy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.talleto.api.context.ContextHelper;
import org.talleto.concurrent.ArtifactoryExecutor;
import org.talleto.spring.StandInHost;

class PolicyProcessingUtilsTest {

    @Test
    void executorRunsTasksAtItsConcurrencyLevel() throws Exception {
        // Touches the host first so the context exists before the executor captures it.
        StandInHost.get();
        ArtifactoryExecutor executor = PolicyProcessingUtils.createExecutor(2);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger peak = new AtomicInteger();
        List<Future<?>> tasks = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            tasks.add(executor.submit(() -> {
                // Records the highest number of tasks running at once; the 100 ms sleep keeps
                // tasks alive long enough to overlap.
                peak.accumulateAndGet(running.incrementAndGet(), Math::max);
                Thread.sleep(100);
                return running.decrementAndGet();
            }));
        }
        for (Future<?> task : tasks) {
            task.get();
        }
        executor.shutdown();
        // Six overlapping tasks at level 2 should peak at exactly 2, neither 1 nor more.
        assertEquals(2, peak.get());
        assertSame(ContextHelper.get(), executor.getContext());
    }
}
