// Stand-in for the host server's access client handle: only the members this library calls.
package org.talleto.security.access;

import org.jalrenor.access.client.vaults.AccessVaultClient;

public interface AccessClient {

    AccessTokenClient token();

    AccessVaultClient vaults();
}
