// Stand-in for the host server's blob part range REST model: only the members this library calls.
package org.talleto.api.rest.blob;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PartsList {

    private String checksum;
    private long start;
    private long end;
}
