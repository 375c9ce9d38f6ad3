/*
 * Unchecked exception for replicator failures that can carry the id of the file transaction
 * involved.
 */
package org.talleto.addon.common.replicator.exceptions;

import javax.annotation.Nullable;

public class ReplicatorException extends RuntimeException {

    private String fileTransactionId;

    public ReplicatorException(String message) {
        super(message);
    }

    public ReplicatorException(String message, String fileTransactionId) {
        super(message);
        this.fileTransactionId = fileTransactionId;
    }

    public ReplicatorException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Null unless the message-and-id constructor was used; the other two constructors never set
     * the id.
     */
    @Nullable
    public String getFileTransactionId() {
        return fileTransactionId;
    }
}
