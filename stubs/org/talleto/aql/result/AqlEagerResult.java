// Stand-in for the host server's fully loaded query result.
package org.talleto.aql.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AqlEagerResult<T> {

    private final List<T> results;

    public AqlEagerResult(List<? extends T> results) {
        this.results = Collections.unmodifiableList(new ArrayList<>(results));
    }

    public List<T> getResults() {
        return results;
    }

    public int getSize() {
        return results.size();
    }
}
