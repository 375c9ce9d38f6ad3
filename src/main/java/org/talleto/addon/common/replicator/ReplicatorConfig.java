/*
 * Holds the base URL and access token that are written out as the replicator's YAML config; the
 * builder fills both fields, and equality compares both.
 */
package org.talleto.addon.common.replicator;

import lombok.Builder;
import lombok.EqualsAndHashCode;

import java.beans.ConstructorProperties;

@EqualsAndHashCode
@Builder
public class ReplicatorConfig {

    public String baseUrl;
    public String accessToken;

    @ConstructorProperties({"baseUrl", "accessToken"})
    ReplicatorConfig(final String baseUrl, final String accessToken) {
        this.baseUrl = baseUrl;
        this.accessToken = accessToken;
    }

}
