// Stand-in for the host server's repository-metadata work context: only the members this library calls.
package org.jalrenor.repomd;

import java.util.Map;

/**
 * Per-operation state shared between a layout and the repository it works on.
 */
public interface WorkContext {

    Map<String, Object> getContextMap();
}
