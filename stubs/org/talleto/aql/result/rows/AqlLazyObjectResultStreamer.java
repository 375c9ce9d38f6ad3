// Stand-in for the host server's streamer turning lazy query rows into row objects of a given class.
package org.talleto.aql.result.rows;

import org.springframework.beans.BeanUtils;
import org.talleto.aql.result.AqlLazyResult;

public class AqlLazyObjectResultStreamer<T> {

    private final AqlLazyResult<?> result;
    private final Class<T> rowClass;

    public AqlLazyObjectResultStreamer(AqlLazyResult<?> result, Class<T> rowClass) {
        this.result = result;
        this.rowClass = rowClass;
    }

    /**
     * Next row as a {@code T}, or null when the result is exhausted. A row of another type is
     * copied into a new {@code T} property by property.
     */
    public T getRow() {
        Object row = result.nextRow();
        if (row == null) {
            return null;
        }
        if (rowClass.isInstance(row)) {
            return rowClass.cast(row);
        }
        T target = BeanUtils.instantiateClass(rowClass);
        BeanUtils.copyProperties(row, target);
        return target;
    }
}
