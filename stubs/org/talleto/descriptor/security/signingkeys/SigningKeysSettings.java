// Stand-in for the host server's signing keys settings: only the members this library calls.
package org.talleto.descriptor.security.signingkeys;

import lombok.Data;

@Data
public class SigningKeysSettings {

    private String passphrase;
}
