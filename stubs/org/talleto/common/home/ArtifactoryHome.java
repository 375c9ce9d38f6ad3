// Stand-in for the host server's home folder layout: only the members this library calls.
package org.talleto.common.home;

import java.io.File;

import com.jfrog.sysconf.SysConfig;

/**
 * The server's home folder and the folders under it. The current home is bound once with
 * {@link #bind(ArtifactoryHome)}; without a binding, {@link #get()} uses the folder named by the
 * system property {@value #HOME_PROPERTY}.
 */
public class ArtifactoryHome {

    public static final String HOME_PROPERTY = "talleto.home";

    private static volatile ArtifactoryHome current;

    private final File homeDir;
    private final SysLayout sysLayout;
    private volatile SysConfig sysConfig;

    public ArtifactoryHome(File homeDir) {
        this(homeDir, null);
    }

    public ArtifactoryHome(File homeDir, SysConfig sysConfig) {
        this.homeDir = homeDir.getAbsoluteFile();
        this.sysLayout = new SysLayout(this.homeDir);
        this.sysConfig = sysConfig != null ? sysConfig : new PropertiesSysConfig(new File(getEtcDir(), "system.properties"));
    }

    public static ArtifactoryHome get() {
        ArtifactoryHome home = current;
        if (home == null) {
            synchronized (ArtifactoryHome.class) {
                if (current == null) {
                    String path = System.getProperty(HOME_PROPERTY);
                    if (path == null || path.isBlank()) {
                        throw new IllegalStateException("No home is bound and the system property '"
                                + HOME_PROPERTY + "' is not set");
                    }
                    current = new ArtifactoryHome(new File(path));
                }
                home = current;
            }
        }
        return home;
    }

    public static void bind(ArtifactoryHome home) {
        current = home;
    }

    public static void unbind() {
        current = null;
    }

    public File getHomeDir() {
        return homeDir;
    }

    public File getEtcDir() {
        return new File(homeDir, "etc");
    }

    /** The security folder, etc/security. */
    public File getSecurityDir() {
        return new File(getEtcDir(), "security");
    }

    public File getDataDir() {
        return new File(homeDir, "data");
    }

    /** Scratch folder for work files, data/tmp/work. */
    public File getTempWorkDir() {
        return new File(new File(getDataDir(), "tmp"), "work");
    }

    /** Home folder of the bundled replicator. */
    public File getBundledReplicatorHomeDir() {
        return new File(homeDir, "replicator");
    }

    public SysLayout getSysLayout() {
        return sysLayout;
    }

    public SysConfig getSysConfig() {
        return sysConfig;
    }

    public void setSysConfig(SysConfig sysConfig) {
        this.sysConfig = sysConfig;
    }
}
