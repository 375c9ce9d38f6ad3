package org.talleto.addon.common.keys;

/**
 * Checks that a public and a private key, both given as text, belong together. The passphrase is
 * null when the private key is not encrypted.
 */
public interface KeyPairVerifier {

    /**
     * Check if a public key and a private key are valid and match.
     */
    boolean verify(String publicKeyContent, String privateKeyContent, String passPhrase);

    /**
     * Check if a public key and a private key are valid and match.
     */
    boolean verify(String publicKeyContent, String privateKeyContent);

    /**
     * Check if a public key and a private key are valid and match.
     *
     * @param publicKeyContent  public key content in string format
     * @param privateKeyContent private key content in string format
     * @param passphrase        Passphrase used to encrypt the private key in the private key content (null if no passphrase was used)
     */
    boolean verifySignature(String publicKeyContent, String privateKeyContent, String passphrase);
}
