// Stand-in for the host server's RSA key parser: only the members this library calls.
package org.jalrenor.security.crypto.signing.rsa;

public final class RSAKeyParser {

    private RSAKeyParser() {
    }

    /**
     * @param passphrase protects the private key, or null when it is not encrypted
     * @return true when both PEM keys parse and belong together
     */
    public static boolean verifyRSAKeyPair(String privateKey, String publicKey, String passphrase) {
        throw new UnsupportedOperationException("not yet");
    }
}
