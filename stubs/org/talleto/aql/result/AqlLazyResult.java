// Stand-in for the host server's streamed query result: rows are read one by one until closed.
package org.talleto.aql.result;

import java.util.Iterator;

public class AqlLazyResult<T> implements AutoCloseable {

    private final Iterator<? extends T> rows;
    private boolean closed;

    public AqlLazyResult(Iterable<? extends T> rows) {
        this.rows = rows.iterator();
    }

    /** The next row, or null when there are no more rows. */
    public T nextRow() {
        if (closed) {
            throw new IllegalStateException("Result is closed");
        }
        return rows.hasNext() ? rows.next() : null;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
