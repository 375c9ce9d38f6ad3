// Stand-in for the host server's event queue configuration: only the members this library calls.
package org.talleto.event.queue;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.Builder;
import lombok.Getter;

/**
 * implementor receives each batch of accepted events together with the batch key; triggerDecorator
 * wraps every run of the queue.
 */
@Getter
@Builder
public class QueueConfiguration {

    private final String name;
    private final QueueCursorType cursorType;
    private final QueueReductionBehaviours reductionBehaviours;
    private final Predicate<QueueEvent> filter;
    private final String fileSuffix;
    private final boolean enableErrorSupport;
    private final BiConsumer<List<? extends QueueEvent>, String> implementor;
    private final Function<Runnable, Runnable> triggerDecorator;
    private final boolean resetEventMarkerOnCreation;

    /**
     * True when the event passes the filter (no filter accepts all) and, if a suffix is set, its
     * path ends with it.
     */
    public boolean accepts(QueueEvent event) {
        if (fileSuffix != null && !fileSuffix.isEmpty()
                && (event.getPath() == null || !event.getPath().endsWith(fileSuffix))) {
            return false;
        }
        return filter == null || filter.test(event);
    }

    public Runnable decorate(Runnable runnable) {
        return triggerDecorator == null ? runnable : triggerDecorator.apply(runnable);
    }
}
