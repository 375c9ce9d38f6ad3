/*
 * Unchecked exception that carries only a message, for policy scheduling problems.
 */
package org.talleto.addon.common.policy.exception;

/**
 * exception for scheduling purposes
 *
 */
public class PolicySchedulingException extends RuntimeException {
    public PolicySchedulingException(String message) {
        super(message);
    }
}
