/*
 * Unchecked exception for failed policy operations; it can carry a cause, a message, or both, and
 * callers need no throws clause.
 */
package org.talleto.addon.common.policy.exception;

/**
 * operation exception with policies.
 *
 */
public class PolicyOperationException extends RuntimeException {
    public PolicyOperationException(Throwable e) {
        super(e);
    }

    public PolicyOperationException(String message) {
        super(message);
    }

    public PolicyOperationException(String message, Exception e) {
        super(message, e);
    }
}
