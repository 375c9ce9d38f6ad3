// Stand-in for the host server's add-ons registry service: only the members this library calls.
package org.talleto.addon;

public interface AddonsManager {

    /** The add-on implementation registered for the given add-on type. */
    <T> T addonByType(Class<T> type);
}
