// Stand-in for the host server's per-thread traffic log context.
package org.talleto.traffic.context;

public final class TrafficContextThreadLocal {

    /** The repository and path the current thread's traffic is logged against. */
    public record TrafficContext(String repoKey, String path) {
    }

    private static final ThreadLocal<TrafficContext> CONTEXT = new ThreadLocal<>();

    private TrafficContextThreadLocal() {
    }

    public static void setTrafficLogV3Context(String repoKey, String path) {
        CONTEXT.set(new TrafficContext(repoKey, path));
    }

    /** The current thread's context, or null when none was set. */
    public static TrafficContext get() {
        return CONTEXT.get();
    }
}
