/*
 * Holds the key pair logic that concrete services share: reading and deleting pairs through the
 * central config's mutable descriptor, and checking that a pair's keys belong together. Validation
 * runs the model's own checks first and then verify. Verify picks an RSA or Ed25519 verifier by
 * key type and treats every other type as GPG, signing a random string with the private key and
 * checking it with the public one. Deletions save the edited descriptor and reload the config. The
 * primary-reference helper only sets the reference on the repository configs it gets back.
 */
package org.talleto.addon.common.keys;

import java.util.Collection;
import java.util.Optional;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.rest.keys.KeyPairModel;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.KeyPairDescriptor;
import org.talleto.keys.KeyPairsUtil;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.StringInputStream;
import org.jalrenor.security.crypto.signing.gpg.GpgSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the key pair handlers share: lookup and removal in the central config, validation and
 * verification of a pair by its key type.
 */
public abstract class AbstractKeyPairService implements KeyPairService {
    private static final Logger log = LoggerFactory.getLogger(AbstractKeyPairService.class);

    protected final CentralConfigService centralConfigService;

    protected AbstractKeyPairService(CentralConfigService centralConfigService) {
        this.centralConfigService = centralConfigService;
    }

    /**
     * @return the key pair descriptor as stored in the config, without any vault data filled in
     */
    protected Optional<KeyPairDescriptor> getKeyPairDescriptorByName(String name) {
        // Empty when the config holds no pair of that name.
        return Optional.ofNullable(centralConfigService.getMutableDescriptor().getKeyPair(name));
    }

    @Override
    public void deleteKeyPair(String name) {
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        // Saves and reloads only when a pair was actually removed, so deleting an unknown name
        // such as kp-none leaves the config untouched.
        if (mutableDescriptor.removeKeyPair(name) != null) {
            centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
        }
    }

    @Override
    public void deleteKeyPairs(Collection<String> names) {
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        // Removes each name from one descriptor and then saves once. Unknown names are skipped
        // without error, and the save and reload still happens when nothing was removed, including
        // for an empty collection.
        names.forEach(mutableDescriptor::removeKeyPair);
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
    }

    protected void validate(KeyPairModel keyPairModel) {
        // The model-level checks run first, so a malformed model fails before any key is parsed;
        // only then is the pair itself verified.
        keyPairModel.validate();
        validatePerType(keyPairModel);
    }

    /**
     * Rejects a model whose keys do not form a valid pair for its key type.
     */
    protected void validatePerType(KeyPairModel keyPairModel) {
        // The model is converted to a descriptor so models and stored pairs go through the same
        // verify path. The passphrase is taken from the model.
        if (!verify(keyPairModel.getPassphrase(), KeyPairsUtil.modelToDescriptor(keyPairModel))) {
            throw new IllegalArgumentException("Key pair '" + keyPairModel.getPairName() + "' is not a valid "
                    + keyPairModel.getPairType() + " key pair");
        }
    }

    protected boolean verify(String passphrase, KeyPairDescriptor keyPairDescriptor) {
        String keyType = keyPairDescriptor.getKeyType();
        // The key type is compared ignoring case, so both RSA and rsa select the RSA verifier.
        if ("RSA".equalsIgnoreCase(keyType)) {
            return new RsaKeyPairVerifier().verifySignature(keyPairDescriptor.getPublicKey(),
                    keyPairDescriptor.getPrivateKey(), passphrase);
        }
        if ("ED25519".equalsIgnoreCase(keyType)) {
            return new Ed25519KeyPairVerifier().verifySignature(keyPairDescriptor.getPublicKey(),
                    keyPairDescriptor.getPrivateKey(), passphrase);
        }
        // Every other type, including GPG and null, is checked as a GPG pair.
        return verifyGpg(passphrase, keyPairDescriptor);
    }

    private boolean verifyGpg(String passphrase, KeyPairDescriptor keyPairDescriptor) {
        // Twenty random characters are signed and then verified. The check therefore passes only
        // when the private key and passphrase produce a signature that the public key accepts.
        String stringToSign = RandomStringUtils.random(20);
        try {
            String signed = GpgSigner.signFile(keyPairDescriptor.getPrivateKey(), passphrase,
                    new StringInputStream(stringToSign));
            return GpgSigner.verifyFile(keyPairDescriptor.getPublicKey(), signed, new StringInputStream(stringToSign));
        } catch (Exception e) {
            // Any failure, such as a wrong passphrase or an unparsable key, counts as a
            // non-matching pair; only the exception message is logged, at debug level.
            log.debug("Error while verifying GPG key pair '{}': {}", keyPairDescriptor.getKey(), e.getMessage());
            return false;
        }
    }

    /**
     * Makes the given pair the primary key pair of every repository whose security config names none.
     */
    protected void putKeyPairRefOnAllEmptyPrimaryIfNeeded(InternalRepositoryService repositoryService,
            KeyPairDescriptor keyPairDescriptor) {
        // Looks up each local and cached repository's config by key and skips repositories that
        // have none. Only configs with a blank primary reference get this pair's key, so an
        // existing primary is never replaced.
        repositoryService.getLocalAndCachedRepositories().stream()
                .map(localRepo -> repositoryService.getRepositoryConfigByKey(localRepo.getKey()))
                .filter(repoConfig -> repoConfig != null
                        && StringUtils.isBlank(repoConfig.getSecurityConfig().getPrimaryKeyPairRef()))
                .forEach(repoConfig -> repoConfig.getSecurityConfig().setPrimaryKeyPairRef(keyPairDescriptor.getKey()));
    }
}
