// Stand-in for the host server's replicator details: only the members this library calls.
package org.talleto.addon.replicator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReplicatorDetails {

    private String externalBaseUrl;
    private String internalBaseUrl;
}
