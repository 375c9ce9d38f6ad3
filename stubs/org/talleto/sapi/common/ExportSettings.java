// Stand-in for the host server's export settings: only the members this library calls.
package org.talleto.sapi.common;

import java.io.File;

import org.talleto.common.MutableStatusHolder;

/**
 * The base folder of the export and the status holder that collects its messages and errors.
 */
public class ExportSettings {

    private final File baseDir;
    private final MutableStatusHolder statusHolder;

    public ExportSettings(File baseDir, MutableStatusHolder statusHolder) {
        this.baseDir = baseDir;
        this.statusHolder = statusHolder;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public MutableStatusHolder getStatusHolder() {
        return statusHolder;
    }
}
