// Stand-in for the host server's vault client: only the members this library calls.
package org.jalrenor.access.client.vaults;

import java.net.URI;
import java.util.Optional;

public interface AccessVaultClient {

    /**
     * The secret stored behind the vault URI, or empty when there is none.
     */
    Optional<String> getSecret(URI uri);
}
