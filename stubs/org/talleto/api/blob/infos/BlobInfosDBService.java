// Stand-in for the host server's blob info cache service: only the members this library calls.
package org.talleto.api.blob.infos;

import org.talleto.api.rest.blob.BlobInfo;
import org.jalrenor.storage.StorageException;

public interface BlobInfosDBService {

    /**
     * The cached blob info for the checksum, or null when none is cached.
     */
    BlobInfo getBlobInfo(String checksum);

    void putBlobInfo(String checksum, BlobInfo blobInfo) throws StorageException;

    void deleteBlobInfo(String checksum);
}
