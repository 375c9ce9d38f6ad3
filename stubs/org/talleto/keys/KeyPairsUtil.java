// Stand-in for the host server's key pair conversions: only the members this library calls.
package org.talleto.keys;

import org.talleto.api.rest.keys.KeyPairModel;
import org.talleto.descriptor.repo.KeyPairDescriptor;

/**
 * Converts between the REST model and the config entry. The model's name and type are the entry's
 * key and key type; the model's vault key becomes both the vault type and vault key of the entry.
 */
public final class KeyPairsUtil {

    private KeyPairsUtil() {
    }

    public static KeyPairDescriptor modelToDescriptor(KeyPairModel model) {
        if (model == null) {
            return null;
        }
        KeyPairDescriptor descriptor = new KeyPairDescriptor();
        descriptor.setKey(model.getPairName());
        descriptor.setKeyType(model.getPairType());
        descriptor.setAlias(model.getAlias());
        descriptor.setPublicKey(model.getPublicKey());
        descriptor.setPrivateKey(model.getPrivateKey());
        descriptor.setPassphrase(model.getPassphrase());
        descriptor.setVaultType(model.getVaultKey());
        descriptor.setVaultKey(model.getVaultKey());
        return descriptor;
    }

    public static KeyPairModel toKeyPairModel(KeyPairDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }
        return KeyPairModel.builder()
                .pairName(descriptor.getKey())
                .pairType(descriptor.getKeyType())
                .alias(descriptor.getAlias())
                .publicKey(descriptor.getPublicKey())
                .privateKey(descriptor.getPrivateKey())
                .passphrase(descriptor.getPassphrase())
                .vaultKey(descriptor.getVaultKey() != null ? descriptor.getVaultKey() : descriptor.getVaultType())
                .build();
    }
}
