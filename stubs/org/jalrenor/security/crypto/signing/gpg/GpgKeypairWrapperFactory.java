// Stand-in for the host server's GPG key pair generator: only the members this library calls.
package org.jalrenor.security.crypto.signing.gpg;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class GpgKeypairWrapperFactory {

    private GpgKeypairWrapperFactory() {
    }

    /**
     * Generates a new GPG key pair, armored, with an empty passphrase.
     */
    public static GPGKeyPairWrapper createArmoredGpgKeyPairWrapper() throws GeneralSecurityException, IOException {
        throw new UnsupportedOperationException("not yet");
    }
}
