/*
 * Holds one shared string constant whose value equals its own name.
 */
package org.talleto.addon.common.retention;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RetentionArchiveMarker {

    public static final String RETENTION_ARCHIVE_MARKER = "RETENTION_ARCHIVE_MARKER";
}
