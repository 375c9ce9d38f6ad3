// Stand-in for the host server's storage exception: only the members this library calls.
package org.jalrenor.storage;

public class StorageException extends RuntimeException {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
