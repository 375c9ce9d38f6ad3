/*
 * Holds a list of byte-range entries and a string-to-long map, with fields read and written under
 * snake_case JSON keys.
 */
package org.talleto.addon.common.replicator.dtos;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Parts {

    private List<PartsList> partsList;
    private Map<String,Long> checksumsOrdinal;
}
