// Stand-in for the host server's GPG signer: only the members this library calls.
package org.jalrenor.security.crypto.signing.gpg;

import java.io.IOException;
import java.io.InputStream;

public final class GpgSigner {

    private GpgSigner() {
    }

    /**
     * @return the armored detached signature of the content, made with the armored private key
     */
    public static String signFile(String privateKey, String passphrase, InputStream content) throws IOException {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * @return true when the armored detached signature matches the content and the armored public key
     */
    public static boolean verifyFile(String publicKey, String signature, InputStream content) throws IOException {
        throw new UnsupportedOperationException("not yet");
    }
}
