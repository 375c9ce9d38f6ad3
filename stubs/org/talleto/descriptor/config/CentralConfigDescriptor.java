// Stand-in for the host server's central configuration (read view): only the members this library calls.
package org.talleto.descriptor.config;

import java.util.List;

import org.talleto.descriptor.repo.KeyPairDescriptor;
import org.talleto.descriptor.security.SecurityDescriptor;

public interface CentralConfigDescriptor {

    /**
     * @return the key pair with this name, or null
     */
    KeyPairDescriptor getKeyPair(String name);

    /** All key pairs, in config order. */
    List<KeyPairDescriptor> getKeyPairs();

    SecurityDescriptor getSecurity();
}
