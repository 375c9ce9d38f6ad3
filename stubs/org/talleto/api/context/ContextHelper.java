// Stand-in for the host server's static holder of the application context.
package org.talleto.api.context;

/**
 * Holds the current application context; the hosting server sets it once it is ready.
 */
public final class ContextHelper {

    private static volatile ArtifactoryContext context;

    private ContextHelper() {
    }

    /** The current context, or null before one was set. */
    public static ArtifactoryContext get() {
        return context;
    }

    public static void set(ArtifactoryContext artifactoryContext) {
        context = artifactoryContext;
    }
}
