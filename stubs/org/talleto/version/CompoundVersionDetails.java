// Stand-in for the host server's version details: only the members this library uses.
package org.talleto.version;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A version name with its revision and release timestamp.
 */
@Getter
@ToString
@EqualsAndHashCode
public class CompoundVersionDetails {

    private final String version;
    private final String revision;
    private final long timestamp;

    public CompoundVersionDetails(String version, String revision, long timestamp) {
        this.version = version;
        this.revision = revision;
        this.timestamp = timestamp;
    }
}
