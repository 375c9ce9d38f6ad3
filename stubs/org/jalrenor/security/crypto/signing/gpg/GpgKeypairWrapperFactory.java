// Stand-in for the host server's GPG key pair generator: only the members this library calls.
package org.jalrenor.security.crypto.signing.gpg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public final class GpgKeypairWrapperFactory {

    private GpgKeypairWrapperFactory() {
    }

    /**
     * Generates a new GPG key pair (RSA 2048), armored, its private key protected by an empty passphrase.
     */
    public static GPGKeyPairWrapper createArmoredGpgKeyPairWrapper() throws GeneralSecurityException, IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            JcaPGPKeyPair pair = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, generator.generateKeyPair(), new Date());
            PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
            PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair,
                    "signing key", sha1, null, null,
                    new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
                    new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(new char[0]));
            ByteArrayOutputStream pub = new ByteArrayOutputStream();
            ByteArrayOutputStream priv = new ByteArrayOutputStream();
            try (OutputStream out = new ArmoredOutputStream(pub)) {
                rings.generatePublicKeyRing().encode(out);
            }
            try (OutputStream out = new ArmoredOutputStream(priv)) {
                rings.generateSecretKeyRing().encode(out);
            }
            return new GPGKeyPairWrapper(pub.toString(), priv.toString(), "");
        } catch (PGPException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
