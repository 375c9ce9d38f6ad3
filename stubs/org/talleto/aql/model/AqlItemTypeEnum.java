// Stand-in for the host server's query item type enum: the value of the "type" field of an item.
package org.talleto.aql.model;

public enum AqlItemTypeEnum {
    file("file"),
    folder("folder"),
    any("any");

    public final String signature;

    AqlItemTypeEnum(String signature) {
        this.signature = signature;
    }
}
