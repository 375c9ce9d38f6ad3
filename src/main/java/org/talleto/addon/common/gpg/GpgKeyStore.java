package org.talleto.addon.common.gpg;

import java.io.File;

/**
 * Stores the GPG signing key pair and its passphrase.
 */
public interface GpgKeyStore {

    File getPublicKeyFile();

    void savePublicKey(String newKey) throws Exception;

    void savePrivateKey(String newKey) throws Exception;

    void savePassPhrase(String passphrase);
}
