// Stand-in for the host server's REST key pair model: only the members this library calls.
package org.talleto.api.rest.keys;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A key pair as sent over REST. For a vault pair, vaultKey names the vault and the key fields
 * hold vault URIs.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KeyPairModel {

    private String pairName;
    private String pairType;
    private String alias;
    private String privateKey;
    private String publicKey;
    private String passphrase;
    private String vaultKey;

    /**
     * @throws IllegalArgumentException when the name, type or public key is missing
     */
    public void validate() {
        if (StringUtils.isBlank(pairName)) {
            throw new IllegalArgumentException("Key pair name is required");
        }
        if (StringUtils.isBlank(pairType)) {
            throw new IllegalArgumentException("Key pair type is required for '" + pairName + "'");
        }
        if (StringUtils.isBlank(publicKey)) {
            throw new IllegalArgumentException("Public key is required for '" + pairName + "'");
        }
    }
}
