// Stand-in for the host server's queued storage event: only the members this library calls.
package org.talleto.event.queue;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.talleto.event.EventType;

/**
 * path is the full repo path ("repoKey/relative/path"); hints is a mask of EventHintType bits.
 */
@Getter
@ToString
@EqualsAndHashCode
public class QueueEvent {

    private final String path;
    private final EventType type;
    private final int hints;

    public QueueEvent(String path, EventType type, int hints) {
        this.path = path;
        this.type = type;
        this.hints = hints;
    }

    public QueueEvent(String path, EventType type) {
        this(path, type, 0);
    }
}
