// Stand-in for the host server's replicator registration request: only the members this library calls.
package org.talleto.addon.replicator;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReplicatorRegistrationRequest {

    private String externalBaseUrl;
    private String internalBaseUrl;
}
