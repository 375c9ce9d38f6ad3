/*
 * Holds a file blob's checksum, parts and version; Lombok generates the accessors, and Jackson
 * reads and writes the fields under snake_case JSON names.
 */
package org.talleto.addon.common.replicator.dtos;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

/**
 * A DTO representing a file blob info
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ReplicatorBlobInfo {
    private String checksum;
    private Parts parts;
    private String version;
}
