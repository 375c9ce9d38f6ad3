package org.talleto.addon.common.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Groups the real repos of a virtual repo by priority. The first four values apply to non-static
 * virtuals and the _REAL pair to static repo lists.
 */
public enum RepoPriority {
    //Repo Prioritisation in Non-Static Virtuals
    PRIORITISED_LOCAL,
    PRIORITISED_REMOTE,
    NON_PRIORITISED_LOCAL,
    NON_PRIORITISED_REMOTE,

    //Repo Prioritisation in Virtuals with Static reposList
    PRIORITISED_REAL,
    NON_PRIORITISED_REAL;

    /**
     * This method assumes Non-Static Virtual configuration, and will not return an accurate value if that is not the case
     */
    public static RepoPriority valueOf(boolean isPrioritised, boolean isLocal) {
        // Example: prioritised and not local gives PRIORITISED_REMOTE.
        return isPrioritised ?
                (isLocal ? PRIORITISED_LOCAL : PRIORITISED_REMOTE) :
                (isLocal ? NON_PRIORITISED_LOCAL : NON_PRIORITISED_REMOTE);
    }

    /**
     * This method assumes Static Virtual configuration, and will not return an accurate value if that is not the case
     */
    public static RepoPriority valueOf(boolean isPrioritised) {
        return isPrioritised ? PRIORITISED_REAL : NON_PRIORITISED_REAL;
    }

    /**
     * This method assumes Non-Static Virtual configuration, and will not return an accurate value if that is not the case
     */
    public static RepoPriority getRemote(boolean isPrioritised) {
        return isPrioritised ? PRIORITISED_REMOTE : NON_PRIORITISED_REMOTE;
    }

    /**
     * This method assumes Non-Static Virtual configuration, and will not return an accurate value if that is not the case
     */
    public static RepoPriority getLocal(boolean isPrioritised) {
        return isPrioritised ? PRIORITISED_LOCAL : NON_PRIORITISED_LOCAL;
    }

    /**
     * Priority is important, however within in each type it is impossible to tell. Hence define the default order here
     */
    public static List<RepoPriority> valuesOrdered() {
        // Only the four non-static values are listed. PRIORITISED_REAL and NON_PRIORITISED_REAL
        // are not included.
        return Arrays.asList(PRIORITISED_LOCAL, PRIORITISED_REMOTE, NON_PRIORITISED_LOCAL, NON_PRIORITISED_REMOTE);
    }
}
