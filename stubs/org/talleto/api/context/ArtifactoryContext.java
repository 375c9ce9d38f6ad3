// Stand-in for the host server's application context: only the members this library calls.
package org.talleto.api.context;

import org.jalrenor.config.ConfigurationManager;
import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.service.InternalRepositoryService;

public interface ArtifactoryContext {

    /** The single bean of the given type. */
    <T> T beanForType(Class<T> type);

    AuthorizationService getAuthorizationService();

    InternalRepositoryService getRepositoryService();

    ConfigurationManager getConfigurationManager();
}
