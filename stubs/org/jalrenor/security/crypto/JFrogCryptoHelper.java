// Stand-in for the host server's symmetric crypto helper: only the members this library calls.
package org.jalrenor.security.crypto;

import javax.crypto.SecretKey;

public final class JFrogCryptoHelper {

    private JFrogCryptoHelper() {
    }

    /**
     * Derives a password-based secret key from the master key.
     */
    public static SecretKey generatePbeKey(String masterKey) {
        throw new UnsupportedOperationException("not yet");
    }

    public static byte[] encryptSymmetric(byte[] content, SecretKey secretKey) {
        throw new UnsupportedOperationException("not yet");
    }

    public static byte[] decryptSymmetric(byte[] encrypted, SecretKey secretKey) {
        throw new UnsupportedOperationException("not yet");
    }
}
