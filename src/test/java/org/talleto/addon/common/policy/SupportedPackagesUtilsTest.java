/*
 * Checks how a comma-separated list of package names is matched against what a
 * PackageArchiveService offers, with a lambda standing in for the service.
 */
package org.talleto.addon.common.policy;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.common.repo.PackageType.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talleto.ph.PackageArchiveConfig;
import org.talleto.ph.PackageArchiveService;
import org.talleto.policy.cleanup.packages.PackageCleanupSupportOptions;

class SupportedPackagesUtilsTest {

    /**
     * Offers NPM with n-version support and DOCKER and MAVEN without it; the flag shows up as
     * nVersionSupport in the result.
     */
    private final PackageArchiveService handler = () -> List.of(new PackageArchiveConfig(NPM, true),
            new PackageArchiveConfig(DOCKER, false), new PackageArchiveConfig(MAVEN, false));

    @Test
    void supportedPackagesNamedInTheConfig() {
        // A blank list yields an empty result, not an error.
        assertEquals(List.of(), SupportedPackagesUtils.getSupportedPackages(" ", handler));
        // Spaces and the empty entry are skipped, go is dropped because the handler does not offer
        // it, and DOCKER is left out because the list does not name it.
        assertEquals(List.of(PackageCleanupSupportOptions.builder().packageType(MAVEN).build(),
                        PackageCleanupSupportOptions.builder().packageType(NPM).nVersionSupport(true).build()),
                SupportedPackagesUtils.getSupportedPackages(" npm, maven,,go ", handler));
        // A name that is not a package type throws instead of being skipped.
        assertThrows(IllegalArgumentException.class, () -> SupportedPackagesUtils.getSupportedPackages("npm,nope", handler));
    }
}
