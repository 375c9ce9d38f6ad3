// Stand-in for the host server's static accessor of the internal application context.
package org.talleto.spring;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;

/**
 * The context held by {@link ContextHelper}, seen through its internal interface.
 */
public final class InternalContextHelper {

    private InternalContextHelper() {
    }

    /**
     * The current internal context, or null before one was set.
     *
     * @throws IllegalStateException if the current context is not an internal one
     */
    public static InternalArtifactoryContext get() {
        ArtifactoryContext context = ContextHelper.get();
        if (context == null || context instanceof InternalArtifactoryContext) {
            return (InternalArtifactoryContext) context;
        }
        throw new IllegalStateException("Current context is not an internal context: " + context.getClass());
    }
}
