// Stand-in for the host server's event queue reduction behaviours: only the members this library uses.
package org.talleto.event.queue;

public enum QueueReductionBehaviours {
    IncrementalIndex
}
