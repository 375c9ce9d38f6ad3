// Stand-in for the host server's symmetric crypto helper: only the members this library calls.
package org.jalrenor.security.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-256-GCM; the encrypted form is a random 12-byte IV followed by the cipher text. */
public final class JFrogCryptoHelper {

    private static final byte[] SALT = "talleto-stand-in".getBytes(StandardCharsets.UTF_8);

    private JFrogCryptoHelper() {
    }

    /**
     * Derives a password-based secret key from the master key.
     */
    public static SecretKey generatePbeKey(String masterKey) {
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(masterKey.toCharArray(), SALT, 10_000, 256)).getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encryptSymmetric(byte[] content, SecretKey secretKey) {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, secretKey, iv, content, 0);
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }

    public static byte[] decryptSymmetric(byte[] encrypted, SecretKey secretKey) {
        return cipher(Cipher.DECRYPT_MODE, secretKey, encrypted, encrypted, 12);
    }

    private static byte[] cipher(int mode, SecretKey key, byte[] iv, byte[] data, int offset) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, iv, 0, 12));
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
