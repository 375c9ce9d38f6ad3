/*
 * Manages key pairs whose key material is kept in a vault. The central config stores only
 * references: URIs, and for the private key and passphrase, possibly encrypted ones. Every read or
 * verification resolves those references through the vault client into a fresh descriptor. Create
 * and update validate the model, resolve the material to check it, then save the unresolved
 * request descriptor to the mutable config and reload it. Repository lookups find a repo's primary
 * key pair reference through the repository service, then resolve it the same way.
 */
package org.talleto.addon.common.keys;

import io.grpc.StatusRuntimeException;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.rest.keys.KeyPairModel;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.KeyPairDescriptor;
import org.talleto.keys.KeyPairsUtil;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.access.AccessService;
import org.talleto.util.CollectionUtils;
import org.jalrenor.access.client.vaults.AccessVaultClient;

@Slf4j
class KeyPairServiceVaultImpl extends AbstractKeyPairService {

    private final InternalRepositoryService repositoryService;
    /**
     * Taken once at construction from the access service's client; every secret lookup in this
     * class goes through it.
     */
    private final AccessVaultClient vaultClient;

    public KeyPairServiceVaultImpl(CentralConfigService centralConfigService, InternalRepositoryService repositoryService, AccessService accessService) {
        super(centralConfigService);
        this.repositoryService = repositoryService;
        this.vaultClient = accessService.getAccessClient().vaults();
    }

    @Override
    public void createKeyPair(KeyPairModel keyPairModel) {
        keyPairModel.validate();
        KeyPairDescriptor requestDescriptor = KeyPairsUtil.modelToDescriptor(keyPairModel);
        // The material is resolved only so it can be validated per type. The descriptor saved
        // below is the request one, so the config keeps vault references rather than fetched
        // secrets.
        KeyPairDescriptor filledKeyPairDescriptor = fillWithDataFromVault(requestDescriptor);
        validatePerType(KeyPairsUtil.toKeyPairModel(filledKeyPairDescriptor));
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        mutableDescriptor.addKeyPair(requestDescriptor);
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor, requestDescriptor);
        // Runs after the save and reload, so the new pair is already in the config when it is
        // handed on together with the repository service.
        putKeyPairRefOnAllEmptyPrimaryIfNeeded(repositoryService, requestDescriptor);
    }

    @Override
    public KeyPairDescriptor createDefaultKeyPair() {
        throw new NotImplementedException("Method not implemented");
    }

    @Override
    public void updateKeyPair(KeyPairModel keyPairModel) {
        keyPairModel.validate();
        KeyPairDescriptor requestDescriptor = KeyPairsUtil.modelToDescriptor(keyPairModel);
        // Same resolve-then-validate step as creation; updateKeyPair then replaces the stored
        // entry with the unresolved request descriptor.
        KeyPairDescriptor filledKeyPairDescriptor = fillWithDataFromVault(requestDescriptor);
        validatePerType(KeyPairsUtil.toKeyPairModel(filledKeyPairDescriptor));
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        mutableDescriptor.updateKeyPair(requestDescriptor);
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor, requestDescriptor);
    }

    private String retrieveKeyFromVault(String uri) {
        // A null or empty reference yields null without calling the vault. A reference that is not
        // a valid URI makes URI.create throw IllegalArgumentException. A secret the vault does not
        // return also gives null.
        if (StringUtils.isNotEmpty(uri)) {
            return vaultClient.getSecret(URI.create(uri)).orElse(null);
        }
        return null;
    }

    /**
     * Builds a new descriptor instead of editing the given one, so config entries are not
     * overwritten with secrets. Null in gives null out. Without a vault type, only key, key type
     * and alias are copied, so public key, private key and passphrase stay unset. With a vault
     * type, the public key reference is used as is, while the private key and passphrase
     * references are decrypted if needed before lookup. The vault key is taken from the host part
     * of the public key URI.
     */
    private KeyPairDescriptor fillWithDataFromVault(KeyPairDescriptor keyPairDescriptor, boolean keepRealVaultType) {
        KeyPairDescriptor filledDescriptor = null;
        if (keyPairDescriptor != null) {
            filledDescriptor = new KeyPairDescriptor();
            filledDescriptor.setKey(keyPairDescriptor.getKey());
            filledDescriptor.setKeyType(keyPairDescriptor.getKeyType());
            filledDescriptor.setAlias(keyPairDescriptor.getAlias());
            if (keyPairDescriptor.getVaultType() != null) {
                try {
                    filledDescriptor.setPublicKey(retrieveKeyFromVault(keyPairDescriptor.getPublicKey()));
                    filledDescriptor.setPrivateKey(retrieveKeyFromVault(CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), keyPairDescriptor.getPrivateKey())));
                    filledDescriptor.setPassphrase(retrieveKeyFromVault(CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), keyPairDescriptor.getPassphrase())));
                    filledDescriptor.setVaultKey(URI.create(keyPairDescriptor.getPublicKey()).getHost());
                } catch (StatusRuntimeException e) {
                    log.warn("Vault server unavailable: {}", e.getMessage());
                    log.debug("Descriptor {} with public key URI {} inaccessible", keyPairDescriptor.getKey(), keyPairDescriptor.getPublicKey(), e);
                    filledDescriptor.setUnavailable(true);
                }
                // Runs on success and failure alike. Callers passing false get a null vault type;
                // getKeyPairs passes true to keep it.
                filledDescriptor.setVaultType(keepRealVaultType ? keyPairDescriptor.getVaultType() : null);
            }
        }
        return filledDescriptor;
    }

    private KeyPairDescriptor fillWithDataFromVault(KeyPairDescriptor keyPairDescriptor) {
        return fillWithDataFromVault(keyPairDescriptor, false);
    }

    @Override
    public KeyPairDescriptor getKeyPairByName(String name) {
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        // If the mutable descriptor has no pair for this name and returns null, this method
        // returns null too.
        return fillWithDataFromVault(mutableDescriptor.getKeyPair(name));
    }

    @Override
    public boolean hasPrivateKey(String repoKey) {
        // True only when the repo's primary pair, resolved from the vault, has a private key. No
        // repo, no reference, no pair, or a failed vault lookup all give false.
        return Objects.nonNull(getEncryptedPrivateKey(repoKey));
    }

    @Override
    public boolean verifyKeyPairModel(KeyPairModel keyPairModel) {
        KeyPairDescriptor keyPairDescriptor = fillWithDataFromVault(KeyPairsUtil.modelToDescriptor(keyPairModel));
        // The passphrase checked is the one fetched from the vault, not one carried in the model.
        return verify(keyPairDescriptor.getPassphrase(), keyPairDescriptor);
    }

    @Override
    public boolean verifyKeyPair(KeyPairDescriptor keyPairDescriptor) {
        KeyPairDescriptor filledKeyPairDescriptor = fillWithDataFromVault(keyPairDescriptor);
        return verify(filledKeyPairDescriptor.getPassphrase(), filledKeyPairDescriptor);
    }

    @Override
    public boolean verifyKeyPair(KeyPairDescriptor keyPairDescriptor, String passphrase) {
        KeyPairDescriptor filledKeyPairDescriptor = fillWithDataFromVault(keyPairDescriptor);
        // Key material comes from the vault, but the passphrase is the caller's and overrides any
        // stored one.
        return verify(passphrase, filledKeyPairDescriptor);
    }

    @Override
    public boolean verifyKeyPairByName(String keyPairName, String passphrase) {
        // Already resolved by getKeyPairByName, so no second vault lookup happens here.
        KeyPairDescriptor keyPairDescriptor = getKeyPairByName(keyPairName);
        return verify(passphrase, keyPairDescriptor);
    }

    public KeyPairDescriptor getPrimaryKeyPairDescriptorByRepoKey(String repoKey) {
        // Each step short-circuits to null: a missing repo config, a missing primary reference, or
        // a reference absent from the descriptor, which is logged at debug. fillWithDataFromVault
        // then returns null for null.
        return fillWithDataFromVault(Optional.ofNullable(repositoryService.getRepositoryConfigByKey(repoKey))
                .map(repoConfig -> repoConfig.getSecurityConfig().getPrimaryKeyPairRef())
                .map(keyPairRef -> {
                    // Reads getDescriptor rather than the mutable descriptor that the other
                    // lookups in this class use.
                    KeyPairDescriptor keyPair = centralConfigService.getDescriptor().getKeyPair(keyPairRef);
                    if (keyPair == null) {
                        log.debug("Primary key pair '{}' does not exist in the config descriptor", keyPairRef);
                    }
                    return keyPair;
                })
                .orElse(null)
        );
    }

    public List<KeyPairDescriptor> getKeyPairs(Collection<String> types) {
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        // Both branches drop entries with a blank vault type and resolve with keepRealVaultType
        // true, so the results still say which vault holds each pair. A null or empty type
        // collection means no type filter.
        if (CollectionUtils.notNullOrEmpty(types)) {
            // Get keypairs according to the type filter
            return mutableDescriptor.getKeyPairs().stream()
                    .filter(d -> types.contains(d.getKeyType()))
                    .filter(keyPairDescriptor -> StringUtils.isNotBlank(keyPairDescriptor.getVaultType()))
                    .map((keyPair) -> fillWithDataFromVault(keyPair,true))
                    .collect(Collectors.toList());
        } else {
            return mutableDescriptor.getKeyPairs().stream()
                        // Keep only keys stored in a vault
                        .filter(keyPairDescriptor -> StringUtils.isNotBlank(keyPairDescriptor.getVaultType()))
                        .map((keyPair) -> fillWithDataFromVault(keyPair,true))
                        .collect(Collectors.toList());
        }
    }

    /**
     * Returns the private key field of the resolved primary pair, or null when there is none.
     */
    private String getEncryptedPrivateKey(String repoKey) {
        return Optional.ofNullable(getPrimaryKeyPairDescriptorByRepoKey(repoKey))
                .map(KeyPairDescriptor::getPrivateKey)
                .orElse(null);
    }

    public KeyPairDescriptor getOrCreateDefaultKeyPair() {
        throw new NotImplementedException("Method not implemented");
    }
}
