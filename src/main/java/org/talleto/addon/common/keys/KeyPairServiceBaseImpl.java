/*
 * Routes key pair operations to one of two handlers, picked by whether the key pair has a vault
 * type: null selects the internal handler and any other value, even an empty string, selects the
 * vault handler. Both handlers are built in init, so no delegating call works before init has run.
 * Lookups by name first read the descriptor to learn its vault type and then ask the matching
 * handler again. The default lifecycle key is fetched first and, if missing, created under a named
 * cluster lock, with a second lookup inside the lock so concurrent callers don't both create it.
 */
package org.talleto.addon.common.keys;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.InternalServerErrorException;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.rest.keys.KeyPairModel;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.KeyPairDescriptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.access.AccessService;
import org.talleto.spring.Reloadable;
import org.jalrenor.common.StreamSupportUtils;
import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.common.concurrency.ConflictsGuard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manage KeyPairs descriptors in the configuration.
 * Delegates to the internal or the vault implementation, depending on the key pair's vault type.
 */
@Service
@Reloadable(beanClass = KeyPairService.class, initAfter = AccessService.class)
public class KeyPairServiceBaseImpl extends AbstractKeyPairService {
    /**
     * Name of the conflicts guard from the HA addon; the lock inside it is keyed by the default
     * key pair name.
     */
    private static final String KEY_GENERATION_LOCK_NAME = "createDefaultKeyLock";
    private static final Logger log = LoggerFactory.getLogger(KeyPairServiceBaseImpl.class);
    /**
     * Stays null until init runs; every delegating method dereferences one of these two handlers.
     */
    private KeyPairServiceImpl keyPairServiceInternal;
    private KeyPairServiceVaultImpl keyPairServiceVault;

    private final InternalRepositoryService repositoryService;
    private final AccessService accessService;
    private final SecurityService securityService;
    private final AddonsManager addonsManager;

    @Autowired
    public KeyPairServiceBaseImpl(CentralConfigService centralConfigService,
            InternalRepositoryService repositoryService, AccessService accessService,
            SecurityService securityService, AddonsManager addonsManager) {
        super(centralConfigService);
        this.repositoryService = repositoryService;
        this.accessService = accessService;
        this.securityService = securityService;
        this.addonsManager = addonsManager;
    }

    /**
     * Creates the internal and vault key pair handlers
     */
    public void init() {
        // Both handlers share this service's config and repository services, so they read and
        // write the same central descriptor.
        keyPairServiceInternal = new KeyPairServiceImpl(centralConfigService, repositoryService);
        keyPairServiceVault = new KeyPairServiceVaultImpl(centralConfigService, repositoryService, accessService);
    }

    /**
     * Only null counts as internal; the internal handler's getKeyPairs treats blank vault types as
     * internal too, so a blank non-null type is routed here to the vault handler but listed by the
     * internal one.
     */
    private KeyPairService getKeyPairHandler(String vaultType) {
        return ((vaultType != null) ? keyPairServiceVault : keyPairServiceInternal);
    }

    /**
     * Create a new keyPair in the descriptor, with or without update of primary keys in repositories with empty signing key
     */
    @Override
    public void createKeyPair(KeyPairModel keyPairModel) {
        getKeyPairHandler(keyPairModel.getVaultKey()).createKeyPair(keyPairModel);
    }

    /**
     * Create the default key pair using the internal implementation.
     *
     * @return The created default key pair descriptor
     */
    @Override
    public KeyPairDescriptor createDefaultKeyPair() {
        // The default key pair is never a vault key, so the internal handler is chosen directly.
        return getKeyPairHandler(null).createDefaultKeyPair();
    }

    /**
     * Update an existing keyPair in the descriptor
     */
    @Override
    public void updateKeyPair(KeyPairModel keyPairModel) {
        getKeyPairHandler(keyPairModel.getVaultKey()).updateKeyPair(keyPairModel);
    }

    /**
     * Delete a keyPair from the descriptor
     * If the keyPair does not exist nothing is done
     */
    @Override
    public void deleteKeyPair(String name) {
        Optional<KeyPairDescriptor> keyPairDescriptor = getKeyPairDescriptorByName(name);
        // The vault type of the stored descriptor, not of any caller input, picks the handler; an
        // unknown name deletes nothing.
        keyPairDescriptor.ifPresent(pairDescriptor -> getKeyPairHandler(pairDescriptor.getVaultType()).deleteKeyPair(name));
    }

    /**
     * Delete keyPairs from the descriptor
     */
    @Override
    public void deleteKeyPairs(Collection<String> names) {
        // Removes all names on one mutable copy and saves once, so the batch causes a single
        // reload; no handler is involved, for vault and internal pairs alike.
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        StreamSupportUtils.stream(names).forEach(mutableDescriptor::removeKeyPair);
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
    }

    /**
     * Get a KeyPair (by name) from the descriptor
     *
     * @return the key pair descriptor, or null if it does not exist
     */
    @Override
    public KeyPairDescriptor getKeyPairByName(String name) {
        Optional<KeyPairDescriptor> keyPairDescriptor = getKeyPairDescriptorByName(name);
        // Returns null when the name is unknown; otherwise the handler's own lookup supplies the
        // result, not the descriptor found here.
        return keyPairDescriptor.map(pairDescriptor -> getKeyPairHandler(pairDescriptor.getVaultType()).getKeyPairByName(name)).orElse(null);
    }

    /**
     * Check if there is private key for the keyPair descriptor of repo
     *
     * @return true if there is private key of this keyPair name and false if not
     */
    @Override
    public boolean hasPrivateKey(String repoKey) {
        KeyPairDescriptor keyPairDescriptor = getPrimaryKeyPairDescriptorByRepoKey(repoKey);
        // No primary key pair for the repository gives false; otherwise the owning handler
        // decides.
        return Optional.ofNullable(keyPairDescriptor).filter(pairDescriptor ->
            getKeyPairHandler(pairDescriptor.getVaultType()).hasPrivateKey(repoKey)
        ).isPresent();
    }

    @Override
    public boolean verifyKeyPairModel(KeyPairModel keyPairModel) {
        return getKeyPairHandler(keyPairModel.getVaultKey()).verifyKeyPairModel(keyPairModel);
    }

    @Override
    public boolean verifyKeyPair(KeyPairDescriptor keyPairDescriptor) {
        return getKeyPairHandler(keyPairDescriptor.getVaultType()).verifyKeyPair(keyPairDescriptor);
    }

    @Override
    public boolean verifyKeyPair(KeyPairDescriptor keyPairDescriptor, String passphrase) {
        return getKeyPairHandler(keyPairDescriptor.getVaultType()).verifyKeyPair(keyPairDescriptor, passphrase);
    }

    @Override
    public boolean verifyKeyPairByName(String keyPairName, String passphrase) {
        // The descriptor is resolved through getKeyPairByName so its vault type can pick the
        // handler.
        KeyPairDescriptor keyPairDescriptor = getKeyPairByName(keyPairName);
        return getKeyPairHandler(keyPairDescriptor.getVaultType()).verifyKeyPair(keyPairDescriptor, passphrase);
    }

    public KeyPairDescriptor getPrimaryKeyPairDescriptorByRepoKey(String repoKey) {
        // A missing repository config yields null, and so does a primary reference that names no
        // key pair in the current descriptor, after a debug log.
        KeyPairDescriptor keyPairDescriptor = Optional.ofNullable(repositoryService.getRepositoryConfigByKey(repoKey))
            .map(repoConfig -> repoConfig.getSecurityConfig().getPrimaryKeyPairRef())
            .map(keyPairRef -> {
                KeyPairDescriptor keyPair = centralConfigService.getDescriptor().getKeyPair(keyPairRef);
                if (keyPair == null) {
                    log.debug("Primary key pair '{}' does not exist in the config descriptor",keyPairRef);
                }
                return keyPair;
            }).orElse(null);
        if (keyPairDescriptor != null) {
            // Re-reads the pair by name so the handler that owns it, internal or vault, supplies
            // the returned descriptor.
            return getKeyPairByName(keyPairDescriptor.getKey());
        }
        return null;
    }

    public List<KeyPairDescriptor> getKeyPairs(Collection<String> types) {
        // Internal key pairs come first in the list, followed by the vault ones; each handler
        // applies the type filter itself.
        return Stream.of(keyPairServiceInternal.getKeyPairs(types), keyPairServiceVault.getKeyPairs(types))
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    @NonNull
    public KeyPairDescriptor getOrCreateDefaultKeyPair() {
        KeyPairDescriptor keyPair;
        try {
            // Checks without the lock first, so the common case of an existing key skips the
            // cluster lock.
            keyPair = getKeyPairByName("default-lifecycle-key");
            if (Objects.isNull(keyPair)) {
                keyPair = getOrCreateDefaultKeyPairUnderLock();
            }
            // A null after the locked attempt throws here and is wrapped below like any other
            // failure.
            return Objects.requireNonNull(keyPair, "Failed to fetch default key pair after creation");
        } catch (Exception e) {
            // Any failure, including a lock timeout that found no key, reaches callers as a server
            // error.
            throw new InternalServerErrorException("Failed to create default key-pair", e);
        }
    }

    @Nullable
    private KeyPairDescriptor getOrCreateDefaultKeyPairUnderLock() throws Exception {
        // Use conflict guard as an additional lock, so concurrent callers don't both create the default key.
        ConflictsGuard<Object> conflictsGuard = addonsManager.addonByType(HaCommonAddon.class).getConflictsGuard(KEY_GENERATION_LOCK_NAME);
        ConflictGuard lock = conflictsGuard.getLock("default-lifecycle-key");
        KeyPairDescriptor keyPair = null;
        boolean lockAcquired = false;

        // fetch, if exists - another thread created it while we waited for lock
        try {
            // Waits at most 10 seconds; on timeout the method still tries a plain lookup instead
            // of failing.
            lockAcquired = lock.tryToLock(10, TimeUnit.SECONDS);
            if (lockAcquired) {
                keyPair = getKeyPairByName("default-lifecycle-key");
                if (Objects.isNull(keyPair)) {
                    // Creation runs with system rights, so it does not depend on the calling
                    // user's permissions.
                    keyPair = securityService.callAsSystem(this::createDefaultKeyPair);
                }
            } else {
                log.warn("Could not acquire lock to create default key pair, trying to fetch existing one");
                keyPair = getKeyPairByName("default-lifecycle-key");
            }
        } catch (InterruptedException e) {
            log.error("Failed to acquire lock to create default key pair", e);
            // Restores the interrupt flag; keyPair is still null here, so the caller raises its
            // server error.
            Thread.currentThread().interrupt();
        } finally {
            // Unlocks only when tryToLock succeeded, so a timed-out or interrupted caller never
            // releases a lock it doesn't hold.
            if (lockAcquired) {
                lock.unlock();
            }
        }

        return keyPair;
    }
}
