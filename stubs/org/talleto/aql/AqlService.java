// Stand-in for the host server's query service: only the members this library calls.
package org.talleto.aql;

import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;

public interface AqlService {

    AqlEagerResult<AqlItem> executeQueryEager(AqlBase<?> query);

    AqlLazyResult<AqlItem> executeQueryLazy(AqlBase<?> query);
}
