/*
 * Drives a fetch-and-consume loop. process keeps asking the subclass's fetchItems for up to a
 * batch of items, hands each non-empty batch to the consumer, and stops at the first empty fetch.
 * After every fetch, whether it succeeded or threw, finishBatchProcessing runs, which gives
 * subclasses one place to clear per-batch state. Unless getStatus is overridden, the reported
 * termination status is RUNNING.
 */
package org.talleto.addon.common.policy;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;

public abstract class PolicyItemsProcessor<T> implements PolicyTerminationMonitor {

    /**
     * If nothing throws, returning an empty list is the only way the loop in process ends.
     */
    protected abstract List<T> fetchItems(int batchSize, boolean isPreview);

    public void process(int batchSize, Consumer<List<T>> resultsConsumer, boolean isPreview, Logger log) {
        // Only zero is rejected here; negative sizes are passed on to fetchItems unchanged.
        if (batchSize == 0) {
            throw new IllegalArgumentException("Batch size can not be zero.");
        }
        boolean continueProcessing = true;

        while (continueProcessing) {
            final long startTime = System.currentTimeMillis();
            try {
                log.debug("Fetching items...");
                List<T> result = fetchItems(batchSize, isPreview);
                log.debug("Fetched items size is {}", result.size());
                if (result.isEmpty()) {
                    log.debug("No fetched items. Stop processing");
                    continueProcessing = false;
                } else {
                    log.debug("Start items processing...");
                    resultsConsumer.accept(result);
                    log.debug("Fetched items successfully processed by consumer");
                }
            } finally {
                finishBatchProcessing(isPreview);
                log.debug("Batch processing took {} millis", System.currentTimeMillis() - startTime); }
        }
    }

    /**
     * Method finishes batch processing.
     * Called after every batch, including one that failed with an exception.
     */
    public void finishBatchProcessing(boolean isPreview) {
    }

    /**
     * The default throws, so callers may use this only on subclasses that override it.
     */
    public int estimateTotalItemsCount() {
        throw new UnsupportedOperationException("Not implemented for this type of items processor");
    }

    @Override
    public PolicyTerminationStatus getStatus() {
        return PolicyTerminationStatus.RUNNING;
    }
}
