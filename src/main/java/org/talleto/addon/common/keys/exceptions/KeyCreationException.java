package org.talleto.addon.common.keys.exceptions;

/**
 * Thrown when a key pair could not be generated or saved.
 */
public class KeyCreationException extends RuntimeException {

    public KeyCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
