/*
 * Checks Ed25519 keys given as PEM text. verify only tests that each non-blank key parses, the
 * private key as PKCS#8 and the public key as X.509. verifySignature signs random content with the
 * private key and checks the result with the public key to confirm the two form a pair. Any
 * exception is logged at debug level and returned as false.
 */
package org.talleto.addon.common.keys;

import java.io.StringReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

@Slf4j
public class Ed25519KeyPairVerifier implements KeyPairVerifier {

    @Override
    public boolean verify(String publicKey, String privateKey, String passphrase) {
        // The passphrase is not used for Ed25519 keys
        return verify(publicKey, privateKey);
    }

    @Override
    public boolean verify(String publicKey, String privateKey) {
        try {
            // Blank keys are skipped, so two blank strings pass, and parsing alone does not show
            // that the keys belong together.
            if (StringUtils.isNotBlank(privateKey)) {
                parsePrivateKey(privateKey);
            }
            if (StringUtils.isNotBlank(publicKey)) {
                parsePublicKey(publicKey);
            }
            return true;
        } catch (Exception e) {
            log.debug("Error verifying Ed25519 key pair: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public boolean verifySignature(String publicKey, String privateKey, String passphrase) {
        // Without a private key there is nothing to sign, so the check passes without reading the
        // public key.
        if (StringUtils.isBlank(privateKey)) {
            return true;
        }
        try {
            // The random 20-character text only needs to give the same bytes for signing and
            // verifying.
            byte[] content = RandomStringUtils.random(20).getBytes();
            PrivateKey priv = parsePrivateKey(privateKey);
            PublicKey pub = parsePublicKey(publicKey);

            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(priv);
            signer.update(content);
            byte[] sig = signer.sign();

            // initVerify resets the same Signature object, so the content must be fed in again
            // before verify.
            signer.initVerify(pub);
            signer.update(content);
            return signer.verify(sig);
        } catch (Exception e) {
            log.debug("Error verifying Ed25519 signature: {}", e.getMessage());
            return false;
        }
    }

    private PrivateKey parsePrivateKey(String pem) throws Exception {
        try (PemReader reader = new PemReader(new StringReader(pem))) {
            // If the text holds no PEM block, readPemObject gives null and getContent throws,
            // which the callers report as false.
            PemObject pemObject = reader.readPemObject();
            return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(pemObject.getContent()));
        }
    }

    private PublicKey parsePublicKey(String pem) throws Exception {
        try (PemReader reader = new PemReader(new StringReader(pem))) {
            PemObject pemObject = reader.readPemObject();
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(pemObject.getContent()));
        }
    }
}
