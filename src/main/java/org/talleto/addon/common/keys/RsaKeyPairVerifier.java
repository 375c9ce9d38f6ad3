/*
 * Checks RSA key pairs through the RSA key parser; every overload funnels into the three-argument
 * verify, which logs and forwards.
 */
package org.talleto.addon.common.keys;

import org.jalrenor.security.crypto.signing.rsa.RSAKeyParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RsaKeyPairVerifier implements KeyPairVerifier {
    private static final Logger log = LoggerFactory.getLogger(RsaKeyPairVerifier.class);

    @Override
    public boolean verify(String publicKeyContent, String privateKeyContent, String passPhrase) {
        log.debug("Verifying key pair");
        // The parser takes the private key first, the reverse of this method's parameter order.
        return RSAKeyParser.verifyRSAKeyPair(privateKeyContent, publicKeyContent, passPhrase);
    }

    @Override
    public boolean verify(String publicKeyContent, String privateKeyContent) {
        // Passes a null passphrase, meaning the private key is not encrypted.
        return verify(publicKeyContent, privateKeyContent, null);
    }

    @Override
    public boolean verifySignature(String publicKeyContent, String privateKeyContent, String passphrase) {
        log.debug("Verifying key pair signature");
        return verify(publicKeyContent, privateKeyContent, passphrase);

    }
}
