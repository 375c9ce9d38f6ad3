// Stand-in for the host server's key pair config entry: only the members this library calls.
package org.talleto.descriptor.repo;

import lombok.Data;

/**
 * A named key pair. For a vault pair (vaultType set) the key and passphrase fields hold vault URIs.
 */
@Data
public class KeyPairDescriptor {

    private String key;
    private String keyType;
    private String alias;
    private String publicKey;
    private String privateKey;
    private String passphrase;
    private String vaultType;
    private String vaultKey;
    /** Set when the vault holding the key material could not be reached. */
    private boolean unavailable;
}
