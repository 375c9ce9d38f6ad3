// Stand-in for the host server's metadata service indexing handler: only the members this library calls.
package org.talleto.metadata.service.indexer;

import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;

public interface MetadataServiceIndexHandler {

    /** Queues indexing of the package item with the given properties. */
    void indexPackageAsync(ItemInfo itemInfo, Properties properties);
}
