package org.talleto.addon.common.policy;

/**
 * Single-method source of a policy's termination status, so a lambda can implement it.
 */
@FunctionalInterface
public interface PolicyTerminationMonitor {
    PolicyTerminationStatus getStatus();
}
