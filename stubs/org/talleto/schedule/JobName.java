// Stand-in for the host server's job names: only the members this library uses.
package org.talleto.schedule;

public enum JobName {
    ARTIFACT_DISTRIBUTION_STATUS
}
