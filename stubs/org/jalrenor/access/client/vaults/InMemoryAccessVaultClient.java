// Stand-in for the host server's Access vault client: secrets kept in memory, by vault URI.
package org.jalrenor.access.client.vaults;

import io.grpc.Status;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Serves secrets stored with {@link #putSecret} under {@code vault://<vault key>/<path>}. A vault
 * key under which nothing was ever stored counts as an unreachable vault.
 */
@Component
public class InMemoryAccessVaultClient implements AccessVaultClient {

    private final Map<String, Map<String, String>> vaults = new ConcurrentHashMap<>();

    public void putSecret(URI uri, String secret) {
        vaults.computeIfAbsent(uri.getHost(), k -> new ConcurrentHashMap<>()).put(uri.getPath(), secret);
    }

    @Override
    public Optional<String> getSecret(URI uri) {
        Map<String, String> vault = vaults.get(uri.getHost());
        if (!"vault".equals(uri.getScheme()) || vault == null) {
            throw Status.UNAVAILABLE.withDescription("Vault '" + uri.getHost() + "' is unreachable").asRuntimeException();
        }
        return Optional.ofNullable(vault.get(uri.getPath()));
    }
}
