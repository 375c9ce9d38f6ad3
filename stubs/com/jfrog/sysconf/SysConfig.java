// Stand-in for the host server's system configuration: only the members this library calls.
package com.jfrog.sysconf;

public interface SysConfig {

    /**
     * The boolean value of the key, or defaultValue when the key is missing.
     */
    boolean getBoolean(String key, boolean defaultValue);

    SysConfigHelper helper();
}
