// Stand-in for the host server's access token specification base: only the members this library calls.
package org.talleto.api.security.access;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * What a token to be created should carry. Setters return the spec so calls can be chained.
 */
@Getter
@ToString
@EqualsAndHashCode
public abstract class TokenSpec {

    private List<String> scope = new ArrayList<>();
    /** Lifetime in seconds; 0 means the token never expires, null means the default lifetime. */
    private Long expiresIn;

    public TokenSpec scope(List<String> scope) {
        this.scope = scope == null ? new ArrayList<>() : new ArrayList<>(scope);
        return this;
    }

    public TokenSpec expiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
        return this;
    }
}
