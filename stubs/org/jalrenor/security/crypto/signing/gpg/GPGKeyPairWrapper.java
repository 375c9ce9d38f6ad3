// Stand-in for the host server's GPG key pair holder: only the members this library calls.
package org.jalrenor.security.crypto.signing.gpg;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An ASCII-armored GPG key pair and the passphrase protecting its private key.
 */
@Getter
@AllArgsConstructor
public class GPGKeyPairWrapper {

    private final String publicKey;
    private final String privateKey;
    private final String passphrase;
}
