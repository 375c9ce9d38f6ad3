// Stand-in for the host server's GPG signer: only the members this library calls.
package org.jalrenor.security.crypto.signing.gpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

public final class GpgSigner {

    private GpgSigner() {
    }

    /**
     * @return the armored detached signature of the content, made with the armored private key
     */
    public static String signFile(String privateKey, String passphrase, InputStream content) throws IOException {
        try {
            PGPSecretKeyRingCollection rings = new PGPSecretKeyRingCollection(decoder(privateKey), new JcaKeyFingerprintCalculator());
            PGPSecretKey secretKey = rings.getKeyRings().next().getSecretKey();
            char[] chars = passphrase == null ? new char[0] : passphrase.toCharArray();
            PGPSignatureGenerator generator = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(
                    secretKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256));
            generator.init(PGPSignature.BINARY_DOCUMENT,
                    secretKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(
                            new BcPGPDigestCalculatorProvider()).build(chars)));
            generator.update(content.readAllBytes());
            ByteArrayOutputStream signature = new ByteArrayOutputStream();
            try (OutputStream out = new ArmoredOutputStream(signature)) {
                generator.generate().encode(out);
            }
            return signature.toString();
        } catch (PGPException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @return true when the armored detached signature matches the content and the armored public key
     */
    public static boolean verifyFile(String publicKey, String signature, InputStream content) throws IOException {
        try {
            PGPSignature sig = ((PGPSignatureList) new JcaPGPObjectFactory(decoder(signature)).nextObject()).get(0);
            PGPPublicKeyRingCollection rings = new PGPPublicKeyRingCollection(decoder(publicKey), new JcaKeyFingerprintCalculator());
            sig.init(new JcaPGPContentVerifierBuilderProvider(), rings.getPublicKey(sig.getKeyID()));
            sig.update(content.readAllBytes());
            return sig.verify();
        } catch (PGPException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static InputStream decoder(String armored) throws IOException {
        return PGPUtil.getDecoderStream(new ByteArrayInputStream(armored.getBytes()));
    }
}
