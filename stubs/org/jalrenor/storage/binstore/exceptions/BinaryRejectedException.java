// Stand-in for the host server's exception for a binary the storage refused: only the members this library calls.
package org.jalrenor.storage.binstore.exceptions;

import org.jalrenor.storage.StorageException;

public class BinaryRejectedException extends StorageException {

    public BinaryRejectedException(String message) {
        super(message);
    }

    public BinaryRejectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
