/*
 * Wraps one replicator blob info, which is read and written as JSON under the snake_case key
 * blob_info.
 */
package org.talleto.addon.common.replicator.dtos;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ReplicatorCalcBlobInfoResponse {

    private ReplicatorBlobInfo blobInfo;
}
