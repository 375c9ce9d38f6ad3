// Stand-in for the host server's system folder layout: only the members this library calls.
package org.talleto.common.home;

import java.io.File;

/**
 * Folders shared by the services of one installation, under its home folder.
 */
public class SysLayout {

    private final File homeDir;

    public SysLayout(File homeDir) {
        this.homeDir = homeDir;
    }

    /** The backup folder of the named service, backup/&lt;service&gt;. */
    public File getServiceBackup(String serviceName) {
        return new File(new File(homeDir, "backup"), serviceName);
    }
}
