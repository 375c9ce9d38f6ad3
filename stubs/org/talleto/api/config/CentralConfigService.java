// Stand-in for the host server's central configuration service: only the members this library calls.
package org.talleto.api.config;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.KeyPairDescriptor;

public interface CentralConfigService {

    /**
     * The current, read-only configuration.
     */
    CentralConfigDescriptor getDescriptor();

    /**
     * A copy of the current configuration that may be edited and then saved.
     */
    MutableCentralConfigDescriptor getMutableDescriptor();

    void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor descriptor);

    /**
     * Saves the edited configuration, naming the key pair that changed in it.
     */
    void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor descriptor, KeyPairDescriptor changed);

    SystemConfiguration getSystemConfiguration();
}
