/*
 * Declares the operations on key pairs kept in the central config: creating pairs from a model or
 * as a default, updating, deleting one or many by name, looking a pair up, and checking whether a
 * repository has a private key. It also declares checks that a pair's keys match, using either the
 * stored passphrase or one passed in.
 */
package org.talleto.addon.common.keys;

import java.util.Collection;

import org.talleto.api.rest.keys.KeyPairModel;
import org.talleto.descriptor.repo.KeyPairDescriptor;

/**
 * Manages the key pairs of the central config.
 */
public interface KeyPairService {

    void createKeyPair(KeyPairModel keyPairModel);

    KeyPairDescriptor createDefaultKeyPair();

    void updateKeyPair(KeyPairModel keyPairModel);

    void deleteKeyPair(String name);

    void deleteKeyPairs(Collection<String> names);

    KeyPairDescriptor getKeyPairByName(String name);

    boolean hasPrivateKey(String repoKey);

    boolean verifyKeyPairModel(KeyPairModel keyPairModel);

    boolean verifyKeyPair(KeyPairDescriptor keyPairDescriptor);

    boolean verifyKeyPair(KeyPairDescriptor keyPairDescriptor, String passphrase);

    boolean verifyKeyPairByName(String keyPairName, String passphrase);
}
