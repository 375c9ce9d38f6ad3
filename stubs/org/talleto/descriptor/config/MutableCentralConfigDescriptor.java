// Stand-in for the host server's editable central configuration: only the members this library calls.
package org.talleto.descriptor.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.talleto.descriptor.repo.KeyPairDescriptor;
import org.talleto.descriptor.security.SecurityDescriptor;

/**
 * The central configuration as an editable value: security settings and the key pairs, unique by key.
 */
public class MutableCentralConfigDescriptor implements CentralConfigDescriptor {

    private SecurityDescriptor security = new SecurityDescriptor();
    private List<KeyPairDescriptor> keyPairs = new ArrayList<>();

    @Override
    public KeyPairDescriptor getKeyPair(String name) {
        return keyPairs.stream().filter(k -> Objects.equals(k.getKey(), name)).findFirst().orElse(null);
    }

    @Override
    public List<KeyPairDescriptor> getKeyPairs() {
        return keyPairs;
    }

    public void setKeyPairs(List<KeyPairDescriptor> keyPairs) {
        this.keyPairs = keyPairs == null ? new ArrayList<>() : new ArrayList<>(keyPairs);
    }

    /**
     * @throws IllegalArgumentException when a key pair with the same key exists
     */
    public void addKeyPair(KeyPairDescriptor keyPair) {
        if (getKeyPair(keyPair.getKey()) != null) {
            throw new IllegalArgumentException("Key pair '" + keyPair.getKey() + "' already exists");
        }
        keyPairs.add(keyPair);
    }

    /**
     * Replaces the key pair with the same key, in place.
     *
     * @throws IllegalArgumentException when no key pair has that key
     */
    public void updateKeyPair(KeyPairDescriptor keyPair) {
        for (int i = 0; i < keyPairs.size(); i++) {
            if (Objects.equals(keyPairs.get(i).getKey(), keyPair.getKey())) {
                keyPairs.set(i, keyPair);
                return;
            }
        }
        throw new IllegalArgumentException("Key pair '" + keyPair.getKey() + "' does not exist");
    }

    /**
     * @return the removed key pair, or null when none had this name
     */
    public KeyPairDescriptor removeKeyPair(String name) {
        KeyPairDescriptor keyPair = getKeyPair(name);
        if (keyPair != null) {
            keyPairs.remove(keyPair);
        }
        return keyPair;
    }

    @Override
    public SecurityDescriptor getSecurity() {
        return security;
    }

    public void setSecurity(SecurityDescriptor security) {
        this.security = security;
    }
}
