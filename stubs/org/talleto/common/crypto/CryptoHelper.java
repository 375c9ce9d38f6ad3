// Stand-in for the host server's config value crypto helper: only the members this library calls.
package org.talleto.common.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.talleto.common.home.ArtifactoryHome;

public final class CryptoHelper {

    /** Marks a value encrypted with the master key: the prefix, then the Base64 of the cipher text. */
    public static final String ENCRYPTED_PREFIX = "{enc}";

    private CryptoHelper() {
    }

    /**
     * @return the value decrypted with the home's master key when it is encrypted, else the value itself
     */
    public static String decryptIfNeeded(ArtifactoryHome home, String value) {
        if (value == null || !value.startsWith(ENCRYPTED_PREFIX)) {
            return value;
        }
        String masterKey = home.getSysConfig().helper().getMasterKey().orElseThrow(
                () -> new IllegalStateException("No master key to decrypt with"));
        byte[] encrypted = Base64.getDecoder().decode(value.substring(ENCRYPTED_PREFIX.length()));
        return new String(JFrogCryptoHelper.decryptSymmetric(encrypted, JFrogCryptoHelper.generatePbeKey(masterKey)),
                StandardCharsets.UTF_8);
    }
}
