// Stand-in for the host server's life-cycle contract of beans that follow configuration reloads.
package org.talleto.spring;

import java.util.List;
import java.util.Objects;

import org.jalrenor.common.config.diff.DataDiff;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.version.CompoundVersionDetails;

public interface ReloadableBean {

    void init();

    void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff);

    void destroy();

    void convert(CompoundVersionDetails source, CompoundVersionDetails target);

    /** Whether convert should run for this version change; by default only when the versions differ. */
    default boolean isInterested(CompoundVersionDetails source, CompoundVersionDetails target) {
        return !Objects.equals(source, target);
    }
}
