// Stand-in for the host server's config value crypto helper: only the members this library calls.
package org.talleto.common.crypto;

import org.talleto.common.home.ArtifactoryHome;

public final class CryptoHelper {

    private CryptoHelper() {
    }

    /**
     * @return the value decrypted with the home's master key when it is encrypted, else the value itself
     */
    public static String decryptIfNeeded(ArtifactoryHome home, String value) {
        throw new UnsupportedOperationException("not yet");
    }
}
