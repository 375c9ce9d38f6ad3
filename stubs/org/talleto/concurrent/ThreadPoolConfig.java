// Stand-in for the host server's thread pool settings: only the members this library calls.
package org.talleto.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ThreadPoolConfig {

    private final int corePoolSize;
    private final int maxThreads;
    private final long keepAliveTimeout;
    private final TimeUnit keepAliveTimeoutTimeUnit;
    private final BlockingQueue<Runnable> queue;
    private final boolean daemon;
    private final boolean allowCoreThreadTimeOut;
}
