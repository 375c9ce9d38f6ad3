// Stand-in for the host server's service id: a value object with the members this library calls.
package org.talleto.security.access;

import java.util.Objects;

/**
 * A service id made of a service type and an instance id, formatted as "type@instance".
 */
public final class ServiceId {

    private final String serviceType;
    private final String instanceId;

    public ServiceId(String serviceType, String instanceId) {
        this.serviceType = Objects.requireNonNull(serviceType, "serviceType");
        this.instanceId = Objects.requireNonNull(instanceId, "instanceId");
    }

    public String getFormattedName() {
        return serviceType + "@" + instanceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceId)) return false;
        ServiceId that = (ServiceId) o;
        return serviceType.equals(that.serviceType) && instanceId.equals(that.instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceType, instanceId);
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
