package org.talleto.addon.common.policy;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.repo.PackageType;
import org.talleto.ph.PackageArchiveConfig;
import org.talleto.ph.PackageArchiveService;
import org.talleto.policy.cleanup.packages.PackageCleanupSupportOptions;

/**
 * Builds the package types offered for cleanup. It keeps only the types that appear both in the
 * comma-separated config and in the archive service's supported list, and each entry records
 * whether that type supports keeping the N latest versions.
 */
public final class SupportedPackagesUtils {

    private SupportedPackagesUtils() {}

    public static List<PackageCleanupSupportOptions> getSupportedPackages(
            String configString, PackageArchiveService packageArchiveService) {
        // A null or blank config returns an empty list without calling the service.
        if (StringUtils.isNotBlank(configString)) {
            // Blank entries such as the middle one in "a,,b" are skipped, and the others are
            // trimmed, upper-cased and matched by enum name. An unknown name makes valueOf throw
            // IllegalArgumentException.
            Set<PackageType> supportedPackages = Arrays.stream(configString.split(","))
                    .filter(StringUtils::isNotBlank)
                    .map(item -> PackageType.valueOf(StringUtils.trim(item).toUpperCase()))
                    .collect(Collectors.toSet());

            Collection<PackageArchiveConfig> packageHandlerSupportedTypes =
                    packageArchiveService.getAllSupportedPackages();

            // The service's order is replaced by the options' natural ordering, the result is
            // unmodifiable, and duplicates reported by the service are not removed.
            return packageHandlerSupportedTypes.stream()
                    .map(packageHandlerSupportedType -> PackageCleanupSupportOptions.builder()
                            .packageType(packageHandlerSupportedType.packageType())
                            .nVersionSupport(packageHandlerSupportedType.isSupportedNLatest())
                            .build())
                    .filter(packageCleanupSupportOption -> supportedPackages.contains(packageCleanupSupportOption.getPackageType()))
                    .sorted()
                    .toList();
        } else {
            return List.of();
        }
    }
}
