// Stand-in for the host server's replicator details REST response: only the members this library calls.
package org.talleto.rest.resource.replicator;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReplicatorDetailsResponse {

    private String externalUrl;
}
