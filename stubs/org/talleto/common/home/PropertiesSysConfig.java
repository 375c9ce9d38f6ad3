// Stand-in for the host server's system settings file: the home folder's etc/system.properties.
package org.talleto.common.home;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.Properties;

import com.jfrog.sysconf.SysConfig;
import com.jfrog.sysconf.SysConfigHelper;

/**
 * Reads the settings file on every call, so edits apply at once; a missing file has no keys.
 * Keys: mc.enabled, security.masterKey.
 */
public class PropertiesSysConfig implements SysConfig {

    private final File file;

    public PropertiesSysConfig(File file) {
        this.file = file;
    }

    private String get(String key) {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (FileReader reader = new FileReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties.getProperty(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    @Override
    public SysConfigHelper helper() {
        return () -> Optional.ofNullable(get("security.masterKey"));
    }
}
