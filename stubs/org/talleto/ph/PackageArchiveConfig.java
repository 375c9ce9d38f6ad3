// Stand-in for the host server's package handler type settings: only the members this library calls.
package org.talleto.ph;

import org.talleto.common.repo.PackageType;

public record PackageArchiveConfig(PackageType packageType, boolean supportedNLatest) {

    public boolean isSupportedNLatest() {
        return supportedNLatest;
    }
}
