// Stand-in for the host server's access token client: only the members this library calls.
package org.talleto.security.access;

import org.jalrenor.access.client.token.TokenRequest;

public interface AccessTokenClient {

    TokenResponse create(TokenRequest request);
}
