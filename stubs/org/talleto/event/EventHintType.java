// Stand-in for the host server's event hint flags: only the members this library calls.
package org.talleto.event;

/**
 * Hints travel as a bit mask, one bit per constant.
 */
public enum EventHintType {
    RemoveRepo;

    public int mask() {
        return 1 << ordinal();
    }

    public static int of(EventHintType... hints) {
        int mask = 0;
        for (EventHintType hint : hints) {
            mask |= hint.mask();
        }
        return mask;
    }

    public static boolean contains(int hints, EventHintType hint) {
        return (hints & hint.mask()) != 0;
    }
}
