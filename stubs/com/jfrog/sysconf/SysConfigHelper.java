// Stand-in for the host server's system configuration helper: only the members this library calls.
package com.jfrog.sysconf;

import java.util.Optional;

public interface SysConfigHelper {

    /**
     * The master key, or empty when none is configured.
     */
    Optional<String> getMasterKey();
}
