// Stand-in for the host server's HA addon: only the members this library calls.
package org.talleto.addon;

import org.talleto.addon.ha.HaCommonAddon;

public interface HaAddon extends HaCommonAddon {
}
