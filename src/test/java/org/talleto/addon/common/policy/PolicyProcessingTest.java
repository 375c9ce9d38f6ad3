/*
 * Tests the policy batch machinery: the fetch-process loop of PolicyItemsProcessor, the error
 * thresholds and thread permits of ProcessingStrategy, the loop detection of PackageItemProcessor,
 * and the PolicyProcessingUtils helpers. Items serves a fixed queue of batches and counts finish
 * calls. Task fails exactly when its item is negative. run wires both into a strategy whose
 * statistics count those failures, so each strategy assertion comes down to how many negative
 * items a batch holds.
 */
package org.talleto.addon.common.policy;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.addon.common.policy.PolicyProcessingUtils.*;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.addon.common.policy.exception.PolicyOperationException;

class PolicyProcessingTest {
    static final Logger LOG = LoggerFactory.getLogger(PolicyProcessingTest.class);

    static class Items extends PolicyItemsProcessor<Integer> {
        /**
         * Batches are handed out in order, one per fetch. Once they are drained, every fetch
         * returns an empty list, which ends the processing loop.
         */
        final Deque<List<Integer>> batches;
        /**
         * Counts finishBatchProcessing calls, including the one after the final empty fetch.
         */
        int finished;
        Items(List<List<Integer>> batches) { this.batches = new ArrayDeque<>(batches); }
        protected List<Integer> fetchItems(int size, boolean preview) {
            return batches.isEmpty() ? List.of() : batches.poll();
        }
        public void finishBatchProcessing(boolean preview) { finished++; }
    }

    static class Task implements Runnable {
        final int item;
        /**
         * Written on a pool thread and read by updateStats on the calling thread, hence volatile.
         */
        volatile boolean failed;
        Task(int item) { this.item = item; }
        public void run() { failed = item < 0; }
    }

    // Negative items fail; groups of 2 tasks.
    static void run(List<Integer> batch, int maxErrors, int threads) {
        var s = new ProcessingStrategy<Void, Integer, Runnable>(null,
                (items, c) -> items.stream().<Runnable>map(Task::new).toList(),
                new Items(List.of(batch)), 2, maxErrors, 60, 1, LOG) {
            protected int calculateNumberOfThreadsForBatch(List<Integer> items) { return threads; }
            protected PolicyProcessingStatistic updateStats(List<Runnable> tasks) {
                return () -> tasks.stream().filter(t -> ((Task) t).failed).count();
            }
            protected Runnable wrapTask(Semaphore sem, Runnable t) { return new RunnableWrapper<>(t, sem, LOG); }
        };
        ExecutorService ex = Executors.newFixedThreadPool(2);
        // shutdownNow in finally stops any task still running when execute throws.
        try { s.execute(5, ex); } finally { ex.shutdownNow(); }
    }

    @Test
    void itemsProcessorLoopsUntilEmptyFetch() {
        Items items = new Items(List.of(List.of(1, 2), List.of(3)));
        List<List<Integer>> seen = new ArrayList<>();
        items.process(2, seen::add, false, LOG);
        assertEquals(List.of(List.of(1, 2), List.of(3)), seen);
        // Three and not two, because finish also runs after the empty fetch that ends the loop.
        assertEquals(3, items.finished);
        assertThrows(IllegalArgumentException.class, () -> items.process(0, seen::add, false, LOG));

        Items failing = new Items(List.of(List.of(1), List.of(2)));
        assertThrows(IllegalStateException.class,
                () -> failing.process(1, b -> { throw new IllegalStateException(); }, false, LOG));
        // The consumer's exception propagates out of the first batch, yet finish has still run
        // once.
        assertEquals(1, failing.finished);
    }

    @Test
    @Timeout(20)
    void strategyStopsOnErrorThresholdsAndPermitTimeout() {
        List<Integer> twoFailures = List.of(1, -1, 2, -2, 3);
        // Two failing items stay under a limit of 3 but reach a limit of 2, which aborts the run.
        assertDoesNotThrow(() -> run(twoFailures, 3, 2));
        assertThrows(PolicyOperationException.class, () -> run(twoFailures, 2, 2));
        // When every task fails, the run aborts even with a limit of 10.
        assertThrows(PolicyOperationException.class, () -> run(List.of(-1, -2), 10, 2));
        // With zero threads, acquiring a permit fails instead of the task running; the 20-second
        // timeout bounds the test.
        assertThrows(AcquireSemaphorePermitException.class, () -> run(List.of(1), 10, 0));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void packageProcessorDetectsRepeatedFetchRegardlessOfOrder() throws Exception {
        // Finds the package item type as the first parameter of getNameAndVersion and builds
        // instances from a name and a version.
        Class<?> type = Arrays.stream(PolicyProcessingUtils.class.getMethods())
                .filter(m -> m.getName().equals("getNameAndVersion")).findFirst().orElseThrow().getParameterTypes()[0];
        var make = type.getConstructor(String.class, String.class);
        Object a = make.newInstance("a", "1"), b = make.newInstance("b", "1");
        PackageItemProcessor<Object> p = new PackageItemProcessor<>() {
            protected List<Object> fetchItems(int size, boolean preview) { return List.of(); }
        };
        // The processor compares each fetch with the previous one. The same items in another order
        // count as a loop, while a different set or [a, a] after [a] does not.
        assertFalse(p.isLoopDetected((List) List.of(a, b)));
        assertTrue(p.isLoopDetected((List) List.of(b, a)));
        assertFalse(p.isLoopDetected((List) List.of(a)));
        assertFalse(p.isLoopDetected((List) List.of(a, a)));
    }

    @Test
    void utils() {
        LocalDateTime now = LocalDateTime.of(2024, 3, 31, 12, 0);
        // March 31 minus 2 months is January 31, and minus 31 days is February 29 because 2024 is
        // a leap year; both are taken at UTC.
        assertEquals(LocalDateTime.of(2024, 1, 31, 12, 0).toInstant(ZoneOffset.UTC).toEpochMilli(),
                timeInMonthsToAbsolute(2L, now));
        assertEquals(LocalDateTime.of(2024, 2, 29, 12, 0).toInstant(ZoneOffset.UTC).toEpochMilli(),
                timeInDaysToAbsolute(31L, now));
        // Missing, zero, negative and overflowing ages all map to 0.
        for (Long bad : Arrays.asList(null, 0L, -1L, Long.MAX_VALUE)) {
            assertEquals(0, timeInMonthsToAbsolute(bad, now));
            assertEquals(0, timeInDaysToAbsolute(bad, now));
        }
        // Results round down, so 99 gives 9, but never fall below 1, so 5 gives 1.
        assertEquals(25, calculateMaxErrorCount(250, 10));
        assertEquals(9, calculateMaxErrorCount(99, 10));
        assertEquals(1, calculateMaxErrorCount(5, 10));
        // Null and negative counts become 0; positive values pass through unchanged.
        assertEquals(0, validateKeepLastVersion(null));
        assertEquals(0, validateKeepLastVersion(-3));
        assertEquals(4, validateKeepLastVersion(4));
    }
}
