/*
 * Unchecked exception for when no semaphore permit could be obtained within the allowed number of
 * seconds.
 */
package org.talleto.addon.common.policy;

public class AcquireSemaphorePermitException extends RuntimeException {

    public AcquireSemaphorePermitException(long durationSecs) {
        super("Can not acquire permit to execute action for " + durationSecs + " " + " seconds");
    }
}
