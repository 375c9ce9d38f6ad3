// Stand-in for the host server's blob info REST model: only the members this library calls.
package org.talleto.api.rest.blob;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BlobInfo {

    private String checksum;
    private Parts parts;
    private String version;
}
