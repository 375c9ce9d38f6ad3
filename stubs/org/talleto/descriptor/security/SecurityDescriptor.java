// Stand-in for the host server's security config section: only the members this library calls.
package org.talleto.descriptor.security;

import lombok.Data;

import org.talleto.descriptor.security.signingkeys.SigningKeysSettings;

@Data
public class SecurityDescriptor {

    private boolean hideUnauthorizedResources;
    private SigningKeysSettings signingKeysSettings;
}
