// Stand-in for the host server's work queue item: only the members this library calls.
package org.talleto.workqueue;

import jakarta.annotation.Nonnull;

/**
 * Items with the same unique key are the same unit of work; equal items may be merged in a queue,
 * so subclasses must define equality.
 */
public abstract class WorkItem {

    @Nonnull
    public abstract String getUniqueKey();

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();
}
