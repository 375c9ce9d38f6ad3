/*
 * Keeps key pairs that have no vault type in the central config descriptor, reading and writing
 * them through a mutable copy that is saved and reloaded after each change. Creating or updating
 * validates the model, converts it to a descriptor and saves it; creation then also offers the new
 * pair to repositories whose primary key is empty. The default lifecycle key is generated as an
 * armored GPG pair and stored through the same creation path. Verification methods differ only in
 * where the passphrase comes from before all reach the shared verify check.
 */
package org.talleto.addon.common.keys;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.common.keys.exceptions.KeyCreationException;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.rest.keys.KeyPairModel;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.KeyPairDescriptor;
import org.talleto.keys.KeyPairsUtil;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.CollectionUtils;
import org.jalrenor.common.StreamSupportUtils;
import org.jalrenor.security.crypto.signing.gpg.GPGKeyPairWrapper;
import org.jalrenor.security.crypto.signing.gpg.GpgKeypairWrapperFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KeyPairServiceImpl extends AbstractKeyPairService {
    private static final Logger log = LoggerFactory.getLogger(KeyPairServiceImpl.class);
    /**
     * Needed to resolve repository configs for primary key lookups and to update repositories
     * after a pair is created.
     */
    private final InternalRepositoryService repositoryService;


    public KeyPairServiceImpl(CentralConfigService centralConfigService, InternalRepositoryService repositoryService) {
        super(centralConfigService);
        this.repositoryService = repositoryService;
    }

    /**
     * Create a new keyPair in the descriptor, with or without update of primary keys in repositories with empty signing key
     */
    @Override
    public void createKeyPair(KeyPairModel keyPairModel) {
        // Validation runs before anything is written, so a rejected model leaves the descriptor
        // unchanged.
        validate(keyPairModel);
        KeyPairDescriptor keyPairDescriptor = KeyPairsUtil.modelToDescriptor(keyPairModel);

        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        mutableDescriptor.addKeyPair(keyPairDescriptor);
        // The new descriptor is passed along with the edited config when saving and reloading.
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor, keyPairDescriptor);
        // Runs after the save, so the pair it may reference is already in the config.
        putKeyPairRefOnAllEmptyPrimaryIfNeeded(repositoryService, keyPairDescriptor);
    }

    @Override
    public KeyPairDescriptor createDefaultKeyPair() {
        try {
            KeyPairModel keyPairModel = generateDefaultGPGKeyPair();
            createKeyPair(keyPairModel);
            // Reads the pair back by name, so the caller gets the descriptor as stored rather than
            // the built model.
            return getKeyPairByName("default-lifecycle-key");
        } catch (Exception e) {
            // Generation and storage failures alike reach the caller as one KeyCreationException.
            throw new KeyCreationException("Failed to create default key pair", e);
        }
    }

    /**
     * Lets checked exceptions from key generation escape undeclared; createDefaultKeyPair catches
     * them.
     */
    @SneakyThrows
    private KeyPairModel generateDefaultGPGKeyPair() {
        GPGKeyPairWrapper gpgKeyPairWrapper = GpgKeypairWrapperFactory.createArmoredGpgKeyPairWrapper();
        String publicKey = gpgKeyPairWrapper.getPublicKey();
        String privateKey = gpgKeyPairWrapper.getPrivateKey();

        // Pair name and alias both use the fixed default name, which later lookups search for.
        return KeyPairModel
            .builder()
            .pairName("default-lifecycle-key")
            .alias("default-lifecycle-key")
            .passphrase("")
            .pairType("GPG")
            .privateKey(privateKey)
            .publicKey(publicKey)
            .build();
    }

    /**
     * Update an existing keyPair in the descriptor
     */
    @Override
    public void updateKeyPair(KeyPairModel keyPairModel) {
        // Same validate, convert and save flow as creation, but without the repository update
        // step.
        validate(keyPairModel);
        KeyPairDescriptor keyPairDescriptor = KeyPairsUtil.modelToDescriptor(keyPairModel);

        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        mutableDescriptor.updateKeyPair(keyPairDescriptor);
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor, keyPairDescriptor);
    }

    /**
     * Get a KeyPair (by name) from the descriptor
     *
     * @return the key pair descriptor, or null if it does not exist
     */
    @Override
    public KeyPairDescriptor getKeyPairByName(String name) {
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        // Returns null when no pair with this name exists.
        return mutableDescriptor.getKeyPair(name);
    }

    /**
     * Check if there is private key for the keyPair descriptor of repo
     *
     * @return true if there is private key of this keyPair name and false if not
     */
    @Override
    public boolean hasPrivateKey(String repoKey) {
        // True only when the repository has a primary key pair and that pair holds a private key.
        return Objects.nonNull(getEncryptedPrivateKey(repoKey));
    }

    @Override
    public boolean verifyKeyPairModel(KeyPairModel keyPairModel) {
        KeyPairDescriptor keyPairDescriptor = KeyPairsUtil.modelToDescriptor(keyPairModel);
        String passphrase = keyPairDescriptor.getPassphrase();
        // The passphrase comes from the converted model itself.
        return verify(passphrase, keyPairDescriptor);
    }

    @Override
    public boolean verifyKeyPair(KeyPairDescriptor keyPairDescriptor) {
        String passphrase = keyPairDescriptor.getPassphrase();
        return verify(passphrase, keyPairDescriptor);
    }

    @Override
    public boolean verifyKeyPair(KeyPairDescriptor keyPairDescriptor,  String passphrase) {
        // The given passphrase is used instead of the one stored in the descriptor.
        return verify(passphrase, keyPairDescriptor);
    }

    @Override
    public boolean verifyKeyPairByName(String keyPairName, String passphrase) {
        KeyPairDescriptor keyPairDescriptor = getKeyPairByName(keyPairName);
        return verify(passphrase, keyPairDescriptor);
    }

    public KeyPairDescriptor getPrimaryKeyPairDescriptorByRepoKey(String repoKey) {
        // Unlike getKeyPairByName, this reads the current descriptor rather than a mutable copy; a
        // missing repository or a dangling primary reference gives null.
        return Optional.ofNullable(repositoryService.getRepositoryConfigByKey(repoKey))
                .map(repoConfig -> repoConfig.getSecurityConfig().getPrimaryKeyPairRef())
                .map(keyPairRef -> {
                    KeyPairDescriptor keyPair = centralConfigService.getDescriptor().getKeyPair(keyPairRef);
                    if (keyPair == null) {
                        log.debug("Primary key pair '{}' does not exist in the config descriptor",keyPairRef);
                    }
                    return keyPair;
                }).orElse(null);
    }

    public List<KeyPairDescriptor> getKeyPairs(Collection<String> types) {
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        List<KeyPairDescriptor> allKeyPairs = mutableDescriptor.getKeyPairs();
        // A null or empty type collection applies no type filter; either way, pairs with a
        // non-blank vault type are left out.
        if (CollectionUtils.notNullOrEmpty(types)) {
            return StreamSupportUtils.stream(allKeyPairs)
                    .filter(keyPairDescriptor -> types.contains(keyPairDescriptor.getKeyType()))
                    .filter(keyPairDescriptor -> StringUtils.isBlank(keyPairDescriptor.getVaultType()))
                    .collect(Collectors.toList());
        }
        return StreamSupportUtils.stream(allKeyPairs)
                .filter(keyPairDescriptor -> StringUtils.isBlank(keyPairDescriptor.getVaultType()))
                .collect(Collectors.toList());
    }

    @NonNull
    public KeyPairDescriptor getOrCreateDefaultKeyPair() {
        // No lock is taken here; concurrent callers that both find no key may each create one.
        KeyPairDescriptor keyPair = getKeyPairByName("default-lifecycle-key");
        if (Objects.isNull(keyPair)) {
            return createDefaultKeyPair();
        }
        return keyPair;
    }

    private String getEncryptedPrivateKey(String repoKey) {
        KeyPairDescriptor primaryKeyPairDescriptor = getPrimaryKeyPairDescriptorByRepoKey(repoKey);
        // A missing primary pair and a pair without a private key both yield null.
        return Optional.ofNullable(primaryKeyPairDescriptor).map(KeyPairDescriptor::getPrivateKey).orElse(null);
    }
}
