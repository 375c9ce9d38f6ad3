// Stand-in for the host server's custom executor info: only the members this library calls.
package org.talleto.async;

import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.function.IntSupplier;

import lombok.Builder;
import lombok.Getter;

/**
 * Which executor runs a work unit, under which key, and how many workers a key may use at once.
 */
@Getter
@Builder
public class AsyncCustomExecutorInfo {

    private final Function<Object, String> customKey;
    private final IntSupplier workQueueWorkers;
    private final ExecutorService executor;

    public String keyFor(Object input) {
        return customKey.apply(input);
    }

    public int getMaxWorkers() {
        return workQueueWorkers.getAsInt();
    }
}
