// Stand-in for the host server's repository-metadata path helper: only the members this library calls.
package org.jalrenor.repomd.util;

import java.util.Arrays;

public final class PathUtils {

    private PathUtils() {
    }

    /**
     * The non-empty elements of a '/' separated path; null or blank gives an empty array. For example
     * "a/b/" gives [a, b] and "/" gives [].
     */
    public static String[] getPathElements(String path) {
        if (path == null || path.isBlank()) {
            return new String[0];
        }
        return Arrays.stream(path.split("/"))
                .filter(element -> !element.isEmpty())
                .toArray(String[]::new);
    }
}
