// Stand-in for the host server's repository-metadata collection helper: only the members this library calls.
package org.jalrenor.repomd.util;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** True when the collection is neither null nor empty. */
    public static boolean isNotNullOrEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
