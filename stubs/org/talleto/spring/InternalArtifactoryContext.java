// Stand-in for the host server's internal application context: only the members this library calls.
package org.talleto.spring;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.security.SecurityService;

public interface InternalArtifactoryContext extends ArtifactoryContext {

    SecurityService getSecurityService();
}
