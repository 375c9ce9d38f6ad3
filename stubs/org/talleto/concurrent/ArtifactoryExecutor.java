// Stand-in for the host server's context-aware thread pool: only the members this library calls.
package org.talleto.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.talleto.api.context.ArtifactoryContext;

/**
 * A plain thread pool that stores the context and the propagation flag but runs tasks without
 * using either.
 */
public class ArtifactoryExecutor extends ThreadPoolExecutor {

    private final ArtifactoryContext context;
    private final boolean propagateContext;

    public ArtifactoryExecutor(int corePoolSize, int maxThreads, long keepAlive, TimeUnit unit,
            BlockingQueue<Runnable> queue, ThreadFactory threadFactory, ArtifactoryContext context,
            boolean propagateContext) {
        super(corePoolSize, maxThreads, keepAlive, unit, queue, threadFactory);
        this.context = context;
        this.propagateContext = propagateContext;
    }

    public ArtifactoryContext getContext() {
        return context;
    }

    public boolean isPropagateContext() {
        return propagateContext;
    }
}
