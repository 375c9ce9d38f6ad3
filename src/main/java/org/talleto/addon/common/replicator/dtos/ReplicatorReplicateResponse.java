/*
 * Reply to a replicate call, with an error and message pair, the number of bytes moved and a
 * transaction id, under snake_case keys.
 */
package org.talleto.addon.common.replicator.dtos;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ReplicatorReplicateResponse {

    private String error;
    private String message;
    private Long bytesTransferred;
    private String fileTransactionId;
}
