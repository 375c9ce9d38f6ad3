// Stand-in for the host server's stream helpers: only the members this library calls.
package org.jalrenor.common;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class StreamSupportUtils {

    private StreamSupportUtils() {
    }

    /**
     * A sequential stream over the iterable; a null iterable gives an empty stream.
     */
    public static <T> Stream<T> stream(Iterable<T> iterable) {
        if (iterable == null) {
            return Stream.empty();
        }
        return StreamSupport.stream(iterable.spliterator(), false);
    }
}
