// Stand-in for the host server's access service: mints tokens and keeps their claims in memory.
package org.talleto.security.access;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.client.vaults.AccessVaultClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.api.security.access.UserTokenSpec;

/**
 * Every minted token records its claims: sub, scp, aud, exp (epoch seconds, 0 = never) and iss (this
 * server's service id). A lifetime of null means one hour, 0 never expiring.
 */
@Component
public class InMemoryAccessService implements AccessService {

    private final ServiceId serviceId = new ServiceId("rt", UUID.randomUUID().toString());
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();
    private final ObjectProvider<AccessVaultClient> vaultClient;

    public InMemoryAccessService(ObjectProvider<AccessVaultClient> vaultClient) {
        this.vaultClient = vaultClient;
    }

    @Override
    public ServiceId getArtifactoryServiceId() {
        return serviceId;
    }

    @Override
    public AccessClient getAccessClient() {
        return new AccessClient() {
            public AccessTokenClient token() {
                return (TokenRequest r) -> new TokenResponse(
                        mint(r.getSubject(), r.getScopes(), r.getAudience(), r.getExpiresIn()));
            }

            public AccessVaultClient vaults() {
                return vaultClient.getObject();
            }
        };
    }

    @Override
    public CreatedTokenInfo createToken(TokenSpec spec) {
        String subject = spec instanceof UserTokenSpec user ? user.getUsername() : null;
        return new CreatedTokenInfo(mint(subject, spec.getScope(), null, spec.getExpiresIn()));
    }

    /**
     * The claims of a token minted here that has not expired, else null.
     */
    public Map<String, Object> claims(String token) {
        Map<String, Object> claims = token == null ? null : tokens.get(token);
        long exp = claims == null ? 0 : (Long) claims.get("exp");
        return exp != 0 && exp < Instant.now().getEpochSecond() ? null : claims;
    }

    private String mint(String subject, List<String> scopes, String audience, Long expiresIn) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("sub", subject);
        claims.put("scp", List.copyOf(scopes));
        claims.put("aud", audience);
        claims.put("iss", serviceId.getFormattedName());
        long lifetime = expiresIn == null ? 3600 : expiresIn;
        claims.put("exp", lifetime == 0 ? 0L : Instant.now().getEpochSecond() + lifetime);
        String token = UUID.randomUUID().toString();
        tokens.put(token, claims);
        return token;
    }
}
