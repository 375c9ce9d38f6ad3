// Stand-in for the host server's writable properties view: only the members this library calls.
package org.talleto.md;

public interface MutablePropertiesInfo {

    /** Adds one value to the key; false if the key already had that value. */
    boolean put(String key, String value);
}
