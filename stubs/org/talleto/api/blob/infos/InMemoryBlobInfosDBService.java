// Stand-in for the host server's blob info cache service: blob infos kept in memory by checksum.
package org.talleto.api.blob.infos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Setter;

import org.jalrenor.storage.StorageException;
import org.springframework.stereotype.Component;
import org.talleto.api.rest.blob.BlobInfo;

/**
 * With failWrites set, every write fails as a broken database would.
 */
@Component
public class InMemoryBlobInfosDBService implements BlobInfosDBService {

    private final Map<String, BlobInfo> blobInfos = new ConcurrentHashMap<>();
    @Setter
    private volatile boolean failWrites;

    @Override
    public BlobInfo getBlobInfo(String checksum) {
        return blobInfos.get(checksum);
    }

    @Override
    public void putBlobInfo(String checksum, BlobInfo blobInfo) {
        if (failWrites) {
            throw new StorageException("Could not write the blob info of " + checksum);
        }
        blobInfos.put(checksum, blobInfo);
    }

    @Override
    public void deleteBlobInfo(String checksum) {
        blobInfos.remove(checksum);
    }
}
