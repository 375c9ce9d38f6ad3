// Stand-in for the host server's task user kinds: only the members this library uses.
package org.talleto.schedule;

public enum TaskUser {
    SYSTEM
}
