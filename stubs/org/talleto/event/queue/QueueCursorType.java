// Stand-in for the host server's event queue cursor type: only the members this library uses.
package org.talleto.event.queue;

public enum QueueCursorType {
    INCREMENTAL_INDEX
}
