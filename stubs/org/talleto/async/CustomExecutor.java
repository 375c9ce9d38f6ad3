// Stand-in for the host server's per-thread custom executor holder: only the members this library calls.
package org.talleto.async;

public final class CustomExecutor {

    private static final ThreadLocal<AsyncCustomExecutorInfo> CURRENT = new ThreadLocal<>();

    private CustomExecutor() {
    }

    public static void set(AsyncCustomExecutorInfo info) {
        CURRENT.set(info);
    }

    /**
     * The info bound to the calling thread, or null.
     */
    public static AsyncCustomExecutorInfo get() {
        return CURRENT.get();
    }

    public static void clear() {
        CURRENT.remove();
    }
}
