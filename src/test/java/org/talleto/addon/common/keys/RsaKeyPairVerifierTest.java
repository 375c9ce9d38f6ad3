/*
 * Checks RsaKeyPairVerifier on freshly generated RSA pairs, passing the public key first and the
 * private key second. A matching plain pair verifies and a public key from another pair does not.
 * An encrypted private key verifies only with its own passphrase.
 */
package org.talleto.addon.common.keys;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RsaKeyPairVerifierTest {

    @Test
    void verifiesPairsAndPassphrases() throws Exception {
        RsaKeyPairVerifier verifier = new RsaKeyPairVerifier();
        String[] plain = TestKeys.pair("RSA");
        String[] encrypted = TestKeys.pair("RSA", "secret");

        assertTrue(verifier.verify(plain[1], plain[0]));
        assertFalse(verifier.verify(encrypted[1], plain[0]));
        assertTrue(verifier.verifySignature(encrypted[1], encrypted[0], "secret"));
        assertFalse(verifier.verify(encrypted[1], encrypted[0], "wrong"));
    }
}
