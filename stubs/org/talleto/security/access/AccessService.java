// Stand-in for the host server's access (tokens and vaults) service: only the members this library calls.
package org.talleto.security.access;

import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.TokenSpec;

public interface AccessService {

    /** The id of this server in the access domain. */
    ServiceId getArtifactoryServiceId();

    AccessClient getAccessClient();

    CreatedTokenInfo createToken(TokenSpec tokenSpec);
}
