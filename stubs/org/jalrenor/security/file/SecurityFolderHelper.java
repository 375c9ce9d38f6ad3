// Stand-in for the host server's security folder permissions helper: only the members this library calls.
package org.jalrenor.security.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Keeps the security folder private to the owner (700, files 600). On file systems without POSIX
 * permissions nothing is changed.
 */
public final class SecurityFolderHelper {

    public static final Set<PosixFilePermission> PERMISSIONS_MODE_600 = PosixFilePermissions.fromString("rw-------");
    public static final Set<PosixFilePermission> PERMISSIONS_MODE_644 = PosixFilePermissions.fromString("rw-r--r--");
    public static final Set<PosixFilePermission> PERMISSIONS_MODE_700 = PosixFilePermissions.fromString("rwx------");

    private SecurityFolderHelper() {
    }

    /**
     * Creates the folder if missing and restricts it to 700 and the files directly in it to 600.
     */
    public static void checkPermissionsOnSecurityFolder(File securityFolder) throws IOException {
        Path folder = securityFolder.toPath();
        Files.createDirectories(folder);
        if (!isPosix()) {
            return;
        }
        if (!PERMISSIONS_MODE_700.equals(Files.getPosixFilePermissions(folder))) {
            Files.setPosixFilePermissions(folder, PERMISSIONS_MODE_700);
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    setPermissionsOnSecurityFile(file, PERMISSIONS_MODE_600);
                }
            }
        }
    }

    /**
     * Sets the given permissions on the file when they differ from its current ones.
     */
    public static void setPermissionsOnSecurityFile(Path file, Set<PosixFilePermission> permissions)
            throws IOException {
        if (isPosix() && !permissions.equals(Files.getPosixFilePermissions(file))) {
            Files.setPosixFilePermissions(file, permissions);
        }
    }

    private static boolean isPosix() {
        return FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    }
}
