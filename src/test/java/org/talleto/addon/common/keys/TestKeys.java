/*
 * Generates a new key pair of the requested algorithm on each call and returns both keys as PEM
 * text, private key first. The public key is always PEM-wrapped from its encoded form. The private
 * key is wrapped the same way unless a passphrase is given; then it is replaced by an AES-256-CBC
 * encrypted PKCS#8 block written with Bouncy Castle.
 */
package org.talleto.addon.common.keys;

import static org.talleto.addon.common.keys.Ed25519KeyPairVerifierTest.pem;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;

/** New PEM key pairs for tests: {private, public}. */
final class TestKeys {

    /**
     * Delegates with a null passphrase, so the private key stays unencrypted.
     */
    static String[] pair(String algorithm) throws Exception {
        return pair(algorithm, null);
    }

    /** With a passphrase, the private key is PKCS#8-encrypted with it. */
    static String[] pair(String algorithm, String passphrase) throws Exception {
        // No initialize call is made, so the provider's default parameters apply and every call
        // yields a new random pair.
        KeyPair kp = KeyPairGenerator.getInstance(algorithm).generateKeyPair();
        String priv = pem("PRIVATE KEY", kp.getPrivate().getEncoded());
        if (passphrase != null) {
            StringWriter out = new StringWriter();
            try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
                writer.writeObject(new JcaPKCS8Generator(kp.getPrivate(),
                        new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(
                                new BouncyCastleProvider()).setPassword(passphrase.toCharArray()).build()));
            }
            // Replaces the unencrypted PEM built above. The try block must close the writer first
            // so that its buffered output reaches the StringWriter.
            priv = out.toString();
        }
        return new String[] {priv, pem("PUBLIC KEY", kp.getPublic().getEncoded())};
    }
}
