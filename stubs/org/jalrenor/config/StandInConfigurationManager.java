// Stand-in for the host server's configuration file manager: records the file changes it is told of.
package org.jalrenor.config;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.jalrenor.config.wrappers.FileEventType;
import org.springframework.stereotype.Component;

@Component
public class StandInConfigurationManager implements ConfigurationManager {

    /** Each forceFileChanged call, in order. */
    @Getter
    private final List<FileChange> changes = new CopyOnWriteArrayList<>();

    @Override
    public void forceFileChanged(File file, String configPrefix, FileEventType eventType) {
        changes.add(new FileChange(file, configPrefix, eventType));
    }

    public record FileChange(File file, String configPrefix, FileEventType eventType) {
    }
}
