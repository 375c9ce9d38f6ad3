// Stand-in for the host server's RSA key parser: only the members this library calls.
package org.jalrenor.security.crypto.signing.rsa;

import java.io.StringReader;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class RSAKeyParser {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private RSAKeyParser() {
    }

    /**
     * @param passphrase protects the private key, or null when it is not encrypted
     * @return true when both PEM keys parse and belong together
     */
    public static boolean verifyRSAKeyPair(String privateKey, String publicKey, String passphrase) {
        try {
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(BC);
            PrivateKey priv = converter.getPrivateKey(privateKeyInfo(read(privateKey), passphrase));
            Object pub = read(publicKey);
            PublicKey pubKey = converter.getPublicKey(
                    pub instanceof PEMKeyPair pair ? pair.getPublicKeyInfo() : (SubjectPublicKeyInfo) pub);
            byte[] content = "key pair check".getBytes();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(priv);
            signature.update(content);
            byte[] signed = signature.sign();
            signature.initVerify(pubKey);
            signature.update(content);
            return signature.verify(signed);
        } catch (Exception e) {
            return false;
        }
    }

    private static Object read(String pem) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            return parser.readObject();
        }
    }

    private static PrivateKeyInfo privateKeyInfo(Object parsed, String passphrase) throws Exception {
        char[] chars = passphrase == null ? new char[0] : passphrase.toCharArray();
        if (parsed instanceof PKCS8EncryptedPrivateKeyInfo info) {
            return info.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(chars));
        }
        if (parsed instanceof PEMEncryptedKeyPair pair) {
            parsed = pair.decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(BC).build(chars));
        }
        return parsed instanceof PEMKeyPair pair ? pair.getPrivateKeyInfo() : (PrivateKeyInfo) parsed;
    }
}
