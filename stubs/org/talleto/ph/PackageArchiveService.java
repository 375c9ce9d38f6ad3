// Stand-in for the host server's package handler service: only the members this library calls.
package org.talleto.ph;

import java.util.Collection;

public interface PackageArchiveService {

    Collection<PackageArchiveConfig> getAllSupportedPackages();
}
