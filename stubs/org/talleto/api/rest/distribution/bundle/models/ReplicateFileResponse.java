// Stand-in for the host server's file replication status response: only the members this library calls.
package org.talleto.api.rest.distribution.bundle.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Unset fields are left out of the JSON form.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReplicateFileResponse {

    private Status status;
    private Integer statusCode;
    private String message;
    private Long bytesTransferred;
    private String fileTransactionId;

    public ReplicateFileResponse status(Status status) {
        this.status = status;
        return this;
    }

    public ReplicateFileResponse statusCode(Integer statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public ReplicateFileResponse message(String message) {
        this.message = message;
        return this;
    }

    public ReplicateFileResponse bytesTransferred(Long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
        return this;
    }

    public ReplicateFileResponse fileTransactionId(String fileTransactionId) {
        this.fileTransactionId = fileTransactionId;
        return this;
    }

    public enum Status {
        INPROGRESS, COMPLETED, ERROR
    }
}
