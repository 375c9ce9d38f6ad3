// Stand-in for the host server's configuration file manager: only the members this library calls.
package org.jalrenor.config;

import java.io.File;

import org.jalrenor.config.wrappers.FileEventType;

public interface ConfigurationManager {

    /**
     * Announces a change of a config file (under the given config prefix) to the other nodes.
     */
    void forceFileChanged(File file, String configPrefix, FileEventType eventType);
}
