// Stand-in for the host server's package cleanup support options: only the members this library calls.
package org.talleto.policy.cleanup.packages;

import java.util.Comparator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.talleto.common.repo.PackageType;

/**
 * Ordered by package type name, then without N-versions support before with it.
 */
@Getter
@Builder
@ToString
@EqualsAndHashCode
public class PackageCleanupSupportOptions implements Comparable<PackageCleanupSupportOptions> {

    private static final Comparator<PackageCleanupSupportOptions> ORDER = Comparator
            .comparing((PackageCleanupSupportOptions o) -> o.packageType == null ? "" : o.packageType.name())
            .thenComparing(o -> o.nVersionSupport);

    private final PackageType packageType;
    private final boolean nVersionSupport;

    @Override
    public int compareTo(PackageCleanupSupportOptions other) {
        return ORDER.compare(this, other);
    }
}
