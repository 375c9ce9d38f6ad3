package org.talleto.addon.common.policy;

/**
 * Immutable pair of a terminated flag and its reason; RUNNING is the shared not-terminated value,
 * with an empty reason.
 */
public record PolicyTerminationStatus(boolean terminated, String reason) {

    public static final PolicyTerminationStatus RUNNING = new PolicyTerminationStatus(false, "");

    public static PolicyTerminationStatus terminated(String reason) {
        return new PolicyTerminationStatus(true, reason);
    }


}
