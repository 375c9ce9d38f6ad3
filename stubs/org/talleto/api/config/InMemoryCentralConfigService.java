// Stand-in for the host server's central configuration service: the current descriptor, held in memory.
package org.talleto.api.config;

import org.springframework.stereotype.Component;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.KeyPairDescriptor;
import org.talleto.descriptor.security.SecurityDescriptor;

/** The router URL comes from the system property {@value #ROUTER_URL}. */
@Component
public class InMemoryCentralConfigService implements CentralConfigService {

    public static final String ROUTER_URL = "talleto.routerUrl";

    private volatile MutableCentralConfigDescriptor current = new MutableCentralConfigDescriptor();

    @Override
    public CentralConfigDescriptor getDescriptor() {
        return current;
    }

    /** A copy: edits take effect only once saved. */
    @Override
    public MutableCentralConfigDescriptor getMutableDescriptor() {
        MutableCentralConfigDescriptor copy = new MutableCentralConfigDescriptor();
        SecurityDescriptor security = new SecurityDescriptor();
        security.setHideUnauthorizedResources(current.getSecurity().isHideUnauthorizedResources());
        security.setSigningKeysSettings(current.getSecurity().getSigningKeysSettings());
        copy.setSecurity(security);
        copy.setKeyPairs(current.getKeyPairs());
        return copy;
    }

    @Override
    public void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor descriptor) {
        current = descriptor;
    }

    @Override
    public void saveEditedDescriptorAndReload(MutableCentralConfigDescriptor descriptor, KeyPairDescriptor changed) {
        current = descriptor;
    }

    @Override
    public SystemConfiguration getSystemConfiguration() {
        return new SystemConfiguration(System.getProperty(ROUTER_URL));
    }
}
