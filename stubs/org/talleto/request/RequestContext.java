// Stand-in for the host server's request context handed to repositories: only the members this library calls.
package org.talleto.request;

import org.talleto.api.request.ArtifactoryRequest;

public interface RequestContext {

    ArtifactoryRequest getRequest();
}
