/*
 * Request body carrying a checksum and a MIME type; Lombok adds an empty constructor for Jackson
 * and an all-fields one for callers.
 */
package org.talleto.addon.common.replicator.dtos;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ReplicatorCalcBlobInfoRequest {

    private String checksum;
    private String mimeType;


}
