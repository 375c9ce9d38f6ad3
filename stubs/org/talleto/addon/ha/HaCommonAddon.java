// Stand-in for the host server's common HA addon: only the members this library calls.
package org.talleto.addon.ha;

import org.jalrenor.common.concurrency.ConflictsGuard;

public interface HaCommonAddon {

    /**
     * The cluster-wide guard named mapName, handing out one lock per key.
     */
    <T> ConflictsGuard<T> getConflictsGuard(String mapName);
}
