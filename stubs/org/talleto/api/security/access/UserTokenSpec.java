// Stand-in for the host server's user token specification: only the members this library calls.
package org.talleto.api.security.access;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A token specification whose subject is a user name.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UserTokenSpec extends TokenSpec {

    private final String username;

    private UserTokenSpec(String username) {
        this.username = username;
    }

    public static UserTokenSpec create(String username) {
        return new UserTokenSpec(username);
    }

    @Override
    public UserTokenSpec scope(List<String> scope) {
        super.scope(scope);
        return this;
    }
}
