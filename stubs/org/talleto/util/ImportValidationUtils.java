// Stand-in for the host server's import checks: only the members this library calls.
package org.talleto.util;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.sapi.common.ImportSettings;

public class ImportValidationUtils {

    private static final Logger log = LoggerFactory.getLogger(ImportValidationUtils.class);

    private ImportValidationUtils() {
    }

    /**
     * True when there is something to import from: the settings carry an existing base directory.
     * Otherwise the import of {@code entityName} is skipped (only logged).
     */
    public static boolean shouldImport(ImportSettings settings, String entityName) {
        if (settings == null) {
            log.debug("No import settings, skipping import of {}", entityName);
            return false;
        }
        File baseDir = settings.getBaseDir();
        if (baseDir == null || !baseDir.isDirectory()) {
            log.debug("Import base directory '{}' does not exist, skipping import of {}", baseDir, entityName);
            return false;
        }
        return true;
    }
}
