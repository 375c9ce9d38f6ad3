/*
 * Generates two Ed25519 pairs with the JDK. The test checks that the verifier accepts a public and
 * a private key only when they come from the same pair, and that it rejects keys whose DER body is
 * not a valid encoding.
 */
package org.talleto.addon.common.keys;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class Ed25519KeyPairVerifierTest {

    static String pem(String type, byte[] der) {
        // Wraps DER bytes as PEM: Base64 in lines of at most 64 characters, separated by newlines,
        // between BEGIN and END markers of the given type.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    @Test
    void verifiesMatchingPairsOnly() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("Ed25519");
        KeyPair one = gen.generateKeyPair();
        KeyPair two = gen.generateKeyPair();
        String pub1 = pem("PUBLIC KEY", one.getPublic().getEncoded());
        String priv1 = pem("PRIVATE KEY", one.getPrivate().getEncoded());
        String pub2 = pem("PUBLIC KEY", two.getPublic().getEncoded());
        Ed25519KeyPairVerifier verifier = new Ed25519KeyPairVerifier();

        assertTrue(verifier.verifySignature(pub1, priv1, null));
        // The second pair's public key with the first pair's private key must fail.
        assertFalse(verifier.verifySignature(pub2, priv1, null));
        assertTrue(verifier.verify(pub1, priv1));
        // Three arbitrary bytes are not a valid key encoding, so verify returns false rather than
        // throwing.
        assertFalse(verifier.verify(pem("PUBLIC KEY", new byte[] {1, 2, 3}), priv1));
        assertFalse(verifier.verify(pub1, pem("PRIVATE KEY", new byte[] {1, 2, 3})));
    }
}
