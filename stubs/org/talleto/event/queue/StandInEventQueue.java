// Stand-in for the host server's event queue: delivers storage events to a queue configuration.
package org.talleto.event.queue;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Delivers one batch the way the server's queue runs: events the configuration refuses are dropped,
 * the rest go to its implementor (keyed by the queue name) inside its trigger decorator, in the
 * calling thread.
 */
@Component
public class StandInEventQueue {

    public void deliver(QueueConfiguration configuration, List<QueueEvent> events) {
        List<QueueEvent> accepted = events.stream().filter(configuration::accepts).toList();
        if (!accepted.isEmpty()) {
            configuration.decorate(() -> configuration.getImplementor().accept(accepted, configuration.getName()))
                    .run();
        }
    }
}
