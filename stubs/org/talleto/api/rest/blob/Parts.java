// Stand-in for the host server's blob parts REST model: only the members this library calls.
package org.talleto.api.rest.blob;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Parts {

    private List<PartsList> partsList;
    private Map<String, Long> checksumsOrdinal;
}
