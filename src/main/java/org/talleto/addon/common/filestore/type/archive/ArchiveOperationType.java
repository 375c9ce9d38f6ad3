/*
 * Names two archive operations, each with the lowercase string that getValue returns.
 */
package org.talleto.addon.common.filestore.type.archive;

public enum ArchiveOperationType {
    IS_OBJECT_WARM("is_object_warm"),
    INITIATE_RESTORE("initiate_restore");

    private final String value;

    ArchiveOperationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
