// Stand-in for the host server's storage event type: only the members this library uses.
package org.talleto.event;

public enum EventType {
    create, update, delete, props
}
