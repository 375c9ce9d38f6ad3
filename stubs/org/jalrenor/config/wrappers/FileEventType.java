// Stand-in for the host server's config file event kind: only the constants this library uses.
package org.jalrenor.config.wrappers;

public enum FileEventType {
    CREATE, MODIFY, DELETE
}
