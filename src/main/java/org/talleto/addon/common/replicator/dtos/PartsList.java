/*
 * Describes one byte range by its start and end offsets and a checksum string, using snake_case
 * JSON keys.
 */
package org.talleto.addon.common.replicator.dtos;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class PartsList {

    private String checksum;
    private long start;
    private long end;

}
