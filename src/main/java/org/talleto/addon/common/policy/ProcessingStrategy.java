/*
 * Turns each fetched batch of items into runnable tasks and runs them on an executor with bounded
 * parallelism. execute registers processBatchOfItems as the items processor's consumer. Each batch
 * gets a fresh semaphore sized by calculateNumberOfThreadsForBatch, and its tasks are split into
 * partitions. processGroup handles each partition by submitting tasks while permits are free,
 * sleeping between rounds and then waiting on all futures. Failures summed across partitions are
 * checked against a per-batch limit that can abort the whole run.
 */
package org.talleto.addon.common.policy;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.talleto.addon.common.policy.exception.PolicyOperationException;
import org.slf4j.Logger;

public abstract class ProcessingStrategy<C, I, T extends Runnable> {
    protected final C context;
    protected final Logger log;
    protected final PolicyItemsProcessor<I> itemsProcessor;
    /**
     * Baseline for the max-duration check, which measures elapsed time as the current millis minus
     * this value.
     */
    protected long startTime;
    /**
     * Passed to Lists.partition, which rejects any size below 1.
     */
    protected final int partitionSize;

    private final BiFunction<List<? extends I>, C, List<T>> getTasksFunction;
    /**
     * Number of failures at which a batch aborts; the check uses greater-or-equal.
     */
    private final int maxErrorCountPerBatch;
    /**
     * Given in seconds and converted to millis in verifySemaphoreAcquisitionTimeout.
     */
    private final long acquireSemaphoreTimeout;
    /**
     * Milliseconds passed to Thread.sleep between submit rounds in processGroup.
     */
    private final long acquireSemaphoreSleep;

    /**
     * Time of the latest successful submit, shared across groups and batches. While it is still 0,
     * the timeout check measures from epoch zero and throws.
     */
    private long lastSubmittedTaskMillis = 0;

    protected ProcessingStrategy(C context,
                              BiFunction<List<? extends I>, C, List<T>> getTasksFunction,
                              PolicyItemsProcessor<I> itemsProcessor,
                              int partitionSize,
                              int maxErrorCountPerBatch,
                              long acquireSemaphoreTimeout,
                              long acquireSemaphoreSleep,
                              Logger log) {
        this.context = context;
        this.getTasksFunction = getTasksFunction;
        this.itemsProcessor = itemsProcessor;
        this.log = log;
        this.partitionSize = partitionSize;
        this.maxErrorCountPerBatch = maxErrorCountPerBatch;
        this.acquireSemaphoreTimeout = acquireSemaphoreTimeout;
        this.acquireSemaphoreSleep = acquireSemaphoreSleep;
    }

    /**
     * Releases the permit in finally, so a task that throws still frees its slot. A wrapper must
     * therefore run only after its permit has been acquired, or the semaphore gains extra permits.
     */
    public static class RunnableWrapper<T extends Runnable> implements Runnable {

        protected final T runnable;
        private final Semaphore semaphore;
        private final Logger log;

        public RunnableWrapper(final T runnable, final Semaphore semaphore, Logger log) {
            this.runnable = runnable;
            this.semaphore = semaphore;
            this.log = log;
        }

        @Override
        public void run() {
            try {
                log.trace("Executing task {}...", this.hashCode());
                runnable.run();
                log.trace("Task {} finished", this.hashCode());
            } finally {
                log.trace("Releasing semaphore for {}...", this.hashCode());
                semaphore.release();
                log.trace("Semaphore for {} released", this.hashCode());
            }
        }
    }

    /**
     * The result becomes the batch semaphore's permit count, which is the most tasks of the batch
     * running at once. A value of 0 lets nothing be submitted.
     */
    protected abstract int calculateNumberOfThreadsForBatch(List<I> items);

    /**
     * Called once per group after its futures are awaited, and even when awaiting throws. The
     * failure count it returns feeds the batch threshold.
     */
    protected abstract PolicyProcessingStatistic updateStats(List<T> tasks);

    /**
     * submitTasks takes one permit per task and never gives it back after a successful submit. The
     * returned task must therefore release the semaphore when it finishes, or later rounds stall
     * until the timeout fires.
     */
    protected abstract T wrapTask(Semaphore semaphore, T task);

    protected void execute(int batchSize, ExecutorService executorService) {
        // Always runs in non-preview mode, and every fetched batch goes through
        // processBatchOfItems.
        itemsProcessor.process(batchSize, items -> processBatchOfItems(items, executorService), false, log);
    }

    /**
     * Any stop condition ends the submit loop while tasks are still queued. Those tasks never run,
     * but updateStats still receives the full task list.
     */
    protected boolean isContinueGroupProcessing(Queue<T> queue) {
        return !queue.isEmpty() && !isPolicyMaxDurationReached()
                && !isPolicyMaxCapacityReached() && !isPolicyStoppingByUser();
    }

    protected boolean isPolicyMaxCapacityReached() {
        return false;
    }

    protected boolean isPolicyStoppingByUser() {
        return false;
    }

    /**
     * A limit of 0 disables the check. For example, with a limit of 60000 and 61000 millis
     * elapsed, 61000 > 60000, so the method returns true.
     */
    protected boolean isPolicyMaxDurationReached() {
        long maxPolicyDurationInMillis = getPolicyDurationInMillis();
        if (maxPolicyDurationInMillis == 0) {
            log.debug("Max policy duration is 0. Continue processing");
            return false;
        }
        long currentDurationInMillis = System.currentTimeMillis() - startTime;
        boolean isTimeOut = currentDurationInMillis > maxPolicyDurationInMillis;
        log.debug("Current policy duration in millis: {}. Max policy duration in millis: {}. " +
                        "Policy duration timeout: {}",
                currentDurationInMillis, maxPolicyDurationInMillis, isTimeOut);
        return isTimeOut;
    }

    @VisibleForTesting
    protected long getPolicyDurationInMillis() {
        return 0;
    }

    /**
     * With a timeout of 30 the limit is 30000 millis, so the method throws once 31000 millis have
     * passed since the last successful submit. A round that submitted tasks has just refreshed
     * that time, so only rounds that submit nothing can exceed the limit.
     */
    protected void verifySemaphoreAcquisitionTimeout() {
        long allowedDurationSecs = acquireSemaphoreTimeout;
        long allowedDuration = TimeUnit.SECONDS.toMillis(allowedDurationSecs);
        long currentDuration = System.currentTimeMillis() - lastSubmittedTaskMillis;
        log.trace("Allowed semaphore permit acquiring duration in millis {}. " +
                "Current semaphore permit acquiring duration in millis {}", allowedDuration, currentDuration);
        if (currentDuration > allowedDuration) {
            throw new AcquireSemaphorePermitException(allowedDurationSecs);
        }
    }

    /**
     * A LinkedList used as a FIFO queue makes tasks go out in list order.
     */
    protected Queue<T> wrapTasksToControlThreadCount(List<T> tasks, Semaphore semaphore) {
        Queue<T> queue = new LinkedList<>();
        tasks.forEach(task -> queue.add(wrapTask(semaphore, task)));
        return queue;
    }

    /**
     * One semaphore is shared by all partitions, so the thread limit covers the whole batch. The
     * stream is sequential, so each partition finishes, futures included, before the next one
     * starts.
     */
    protected void processBatchOfItems(List<I> items, ExecutorService artifactoryExecutor) {
        int numberOfThreads = calculateNumberOfThreadsForBatch(items);
        Semaphore semaphore = new Semaphore(numberOfThreads);
        List<T> tasks = getTasksFunction.apply(items, context);
        // For example, 25 tasks with partition size 10 give partitions of 10, 10 and 5.
        List<List<T>> listOfPartitions = Lists.partition(tasks, partitionSize);
        long failedCountPerBatch = listOfPartitions.stream()
                .map(subList -> processGroup(subList, artifactoryExecutor, semaphore))
                .mapToLong(PolicyProcessingStatistic::getFailureCount)
                .sum();
        if (failedCountPerBatch == 0) {
            log.debug("No failed tasks. Mark batch as successfully processed");
            return;
        }
        // For example, with a limit of 5, five failures throw and four fall through. Because this
        // check comes first, the all-failed check below fires only when the batch has fewer tasks
        // than the limit, such as 3 tasks that all fail with a limit of 5.
        if (failedCountPerBatch >= maxErrorCountPerBatch) {
            final String message = String.format(
                    "Stop processing. Batch error threshold: %d. Allowed error threshold per batch: %d." +
                            " Allowed error threshold might be changed in system setting",
                    failedCountPerBatch, maxErrorCountPerBatch);
            throw new PolicyOperationException(message);
        }
        if (failedCountPerBatch == tasks.size()) {
            throw new PolicyOperationException("Stop processing. All tasks in batch are failed");
        }
        log.debug("Failed count per batch {} is less than max allowed error threshold {}. " +
                        "Mark batch as successfully processed",
                failedCountPerBatch, maxErrorCountPerBatch);
    }

    @VisibleForTesting
    protected PolicyProcessingStatistic processGroup(List<T> tasks,
                                                  ExecutorService executorService,
                                                  Semaphore semaphore) {
        Queue<T> wrappedTasks = wrapTasksToControlThreadCount(tasks, semaphore);
        List<Future<?>> futures = new ArrayList<>();
        // Polling loop: each round submits as many tasks as there are free permits, checks the
        // acquisition timeout and then sleeps.
        while (isContinueGroupProcessing(wrappedTasks)) {
            log.trace("Queue is not empty. Submitting tasks...");
            futures.addAll(submitTasks(wrappedTasks, executorService, semaphore));
            verifySemaphoreAcquisitionTimeout();
            try {
                Thread.sleep(acquireSemaphoreSleep);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PolicyOperationException(e);
            }
        }
        log.trace("All tasks in group are submitted");
        PolicyProcessingStatistic stats;
        try {
            // The first failing future throws and stops the waiting, but the remaining tasks keep
            // running on the executor.
            futures.forEach(future -> {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PolicyOperationException(e);
                } catch (ExecutionException e) {
                    throw new PolicyOperationException(e);
                }
            });
        } finally {
            // updateStats runs in finally, but when a future has thrown, the exception still
            // propagates and these stats are discarded. The failure counts that reach
            // processBatchOfItems therefore come only from groups whose tasks completed without
            // throwing.
            stats = updateStats(tasks);
        }
        return stats;
    }

    @VisibleForTesting
    protected List<Future<?>> submitTasks(Queue<T> queue,
                                                ExecutorService executorService,
                                                Semaphore semaphore) {
        List<Future<?>> futures = new ArrayList<>();
        Runnable runnable;
        // tryAcquire does not block, so the loop ends when the queue is empty or no permit is
        // free. The queue is checked first so that no permit is taken when nothing is left.
        while (!queue.isEmpty() && semaphore.tryAcquire()) {
            boolean isTaskSubmitted = false;
            try {
                log.trace("Queue is not empty. Semaphore permit acquired");
                runnable = queue.remove();
                log.trace("Submitting task {} to executor...", runnable.hashCode());
                Future<?> future = executorService.submit(runnable);
                isTaskSubmitted = true;
                futures.add(future);
            } finally {
                // If remove or submit throws, the permit is returned here because no wrapper will
                // release it, and the exception then propagates.
                if (!isTaskSubmitted) {
                    log.trace("Task wasn't submitted. Releasing semaphore...");
                    semaphore.release();
                    log.trace("Semaphore released because task wasn't submitted");
                } else {
                    lastSubmittedTaskMillis = System.currentTimeMillis();
                    log.trace("Task was successfully submitted at {}", lastSubmittedTaskMillis);
                }
            }
        }
        return futures;
    }

}
