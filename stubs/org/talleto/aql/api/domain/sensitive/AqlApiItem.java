// Stand-in for the host server's query builder over the "items" domain.
package org.talleto.aql.api.domain.sensitive;

import org.talleto.aql.api.internal.AqlBase;

public class AqlApiItem extends AqlBase<AqlApiItem> {

    private AqlApiItem(boolean includeDefaultFields) {
        super("items", includeDefaultFields);
    }

    /** A query whose rows carry the default item fields. */
    public static AqlApiItem create() {
        return new AqlApiItem(true);
    }

    /** A query whose rows carry only the fields given to {@link #include}. */
    public static AqlApiItem createWithEmptyResults() {
        return new AqlApiItem(false);
    }

    public static Field<AqlApiItem> repo() {
        return new Field<>("repo");
    }

    public static Field<AqlApiItem> path() {
        return new Field<>("path");
    }

    public static Field<AqlApiItem> name() {
        return new Field<>("name");
    }

    public static Field<AqlApiItem> type() {
        return new Field<>("type");
    }

    public static Field<AqlApiItem> depth() {
        return new Field<>("depth");
    }

    public static Field<AqlApiItem> itemId() {
        return new Field<>("id");
    }

    public static PropertyField<AqlApiItem> property() {
        return new PropertyField<>();
    }
}
