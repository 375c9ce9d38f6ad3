// Stand-in for the host server's metadata service index handler: records what it was asked to index.
package org.talleto.metadata.service.indexer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import org.springframework.stereotype.Component;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;

@Component
public class InMemoryMetadataServiceIndexHandler implements MetadataServiceIndexHandler {

    public record Indexed(ItemInfo itemInfo, Properties properties) {
    }

    /** Every indexing request, in order. */
    @Getter
    private final List<Indexed> indexed = new CopyOnWriteArrayList<>();

    @Override
    public void indexPackageAsync(ItemInfo itemInfo, Properties properties) {
        indexed.add(new Indexed(itemInfo, properties));
    }
}
