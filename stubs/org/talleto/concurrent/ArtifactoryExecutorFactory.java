// Stand-in for the host server's thread pool factory: only the members this library calls.
package org.talleto.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.talleto.api.context.ArtifactoryContext;

public final class ArtifactoryExecutorFactory {

    private static final AtomicInteger POOL_COUNTER = new AtomicInteger();

    private ArtifactoryExecutorFactory() {
    }

    /**
     * A fixed-shape pool built from the config; a missing queue becomes an unbounded one and a
     * missing time unit means milliseconds.
     */
    public static ArtifactoryExecutor newClassicThreadPool(ThreadPoolConfig config, ArtifactoryContext context,
            boolean propagateContext) {
        String prefix = "pool-" + POOL_COUNTER.incrementAndGet() + "-thread-";
        AtomicInteger threadCounter = new AtomicInteger();
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, prefix + threadCounter.incrementAndGet());
            thread.setDaemon(config.isDaemon());
            return thread;
        };
        ArtifactoryExecutor executor = new ArtifactoryExecutor(config.getCorePoolSize(), config.getMaxThreads(),
                config.getKeepAliveTimeout(),
                config.getKeepAliveTimeoutTimeUnit() == null ? TimeUnit.MILLISECONDS : config.getKeepAliveTimeoutTimeUnit(),
                config.getQueue() == null ? new LinkedBlockingQueue<>() : config.getQueue(),
                threadFactory, context, propagateContext);
        if (config.isAllowCoreThreadTimeOut() && config.getKeepAliveTimeout() > 0) {
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }
}
