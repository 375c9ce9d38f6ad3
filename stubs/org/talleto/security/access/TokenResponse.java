// Stand-in for the host server's token creation response: a value object with the members this library calls.
package org.talleto.security.access;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString(exclude = "tokenValue")
public class TokenResponse {

    private final String tokenValue;

    public TokenResponse(String tokenValue) {
        this.tokenValue = tokenValue;
    }
}
