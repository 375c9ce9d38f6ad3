// Stand-in for the host server's path matcher: Ant-style patterns ('?', '*', '**') over '/'-separated paths.
package org.talleto.util;

import org.springframework.util.AntPathMatcher;

public class PathMatcher {

    private static final AntPathMatcher ANT_MATCHER = new AntPathMatcher();

    private PathMatcher() {
    }

    /** True if {@code path} matches the Ant-style {@code pattern}; a null pattern or path never matches. */
    public static boolean matches(String pattern, String path) {
        if (pattern == null || path == null) {
            return false;
        }
        return ANT_MATCHER.match(pattern, path);
    }
}
