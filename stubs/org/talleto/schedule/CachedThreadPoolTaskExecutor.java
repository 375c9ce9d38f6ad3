// Stand-in for the host server's cached thread pool executor: only the members this library calls.
package org.talleto.schedule;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Creates threads as needed and reuses idle ones; threads idle for 60 seconds end.
 */
@Component
public class CachedThreadPoolTaskExecutor extends ThreadPoolExecutor {

    public CachedThreadPoolTaskExecutor() {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }
}
