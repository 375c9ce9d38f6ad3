// Stand-in for the host server's created-token info: a value object with the members this library calls.
package org.talleto.api.security.access;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString(exclude = "tokenValue")
public class CreatedTokenInfo {

    private final String tokenValue;

    public CreatedTokenInfo(String tokenValue) {
        this.tokenValue = tokenValue;
    }
}
