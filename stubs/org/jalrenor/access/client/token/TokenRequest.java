// Stand-in for the host server's access token request: only the members this library calls.
package org.jalrenor.access.client.token;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * What a new access token should carry: subject, scopes, audience, expiry (seconds) and whether it
 * may be refreshed.
 */
@Getter
public class TokenRequest {

    private final String subject;
    private final List<String> scopes;
    private final String audience;
    private final Long expiresIn;
    private final boolean refreshable;

    private TokenRequest(Builder builder) {
        this.subject = builder.subject;
        this.scopes = Collections.unmodifiableList(builder.scopes);
        this.audience = builder.audience;
        this.expiresIn = builder.expiresIn;
        this.refreshable = builder.refreshable;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String subject;
        private List<String> scopes = Collections.emptyList();
        private String audience;
        private Long expiresIn;
        private boolean refreshable = true;

        public Builder nonRefreshable() {
            this.refreshable = false;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder scopes(String... scopes) {
            this.scopes = Arrays.asList(scopes);
            return this;
        }

        public Builder audience(String audience) {
            this.audience = audience;
            return this;
        }

        public Builder expiresIn(long expiresInSeconds) {
            this.expiresIn = expiresInSeconds;
            return this;
        }

        public TokenRequest build() {
            return new TokenRequest(this);
        }
    }
}
