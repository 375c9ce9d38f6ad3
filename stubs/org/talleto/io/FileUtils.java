// Stand-in for the host server's file helpers: only the members this library calls.
package org.talleto.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class FileUtils {

    private FileUtils() {
    }

    /** Creates the folder and any missing parents; an existing folder is left as is. */
    public static void createDirectory(File dir) {
        try {
            Files.createDirectories(dir.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create directory " + dir.getAbsolutePath(), e);
        }
    }
}
