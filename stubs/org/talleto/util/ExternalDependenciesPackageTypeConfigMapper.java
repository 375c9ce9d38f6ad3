// Stand-in for the host server's mapper from a repository's package type config to its external
// dependencies config.
package org.talleto.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.talleto.repo.packagetype.ExternalDependenciesConfig;

public class ExternalDependenciesPackageTypeConfigMapper {

    public static final ExternalDependenciesPackageTypeConfigMapper INSTANCE =
            new ExternalDependenciesPackageTypeConfigMapper();

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ExternalDependenciesPackageTypeConfigMapper() {
    }

    /**
     * Maps a package type config (a bean or a map of its properties) to an external dependencies
     * config by its property names; null maps to null, an external dependencies config to itself.
     */
    public ExternalDependenciesConfig map(Object packageTypeConfig) {
        if (packageTypeConfig == null) {
            return null;
        }
        if (packageTypeConfig instanceof ExternalDependenciesConfig) {
            return (ExternalDependenciesConfig) packageTypeConfig;
        }
        return mapper.convertValue(packageTypeConfig, ExternalDependenciesConfig.class);
    }
}
