/*
 * Resolves blob info for a checksum by checking a database-backed cache first and asking the
 * replicator service to compute it on a miss. Cache entries carry a version tag. An entry whose
 * version differs from VERSION is deleted and recomputed. A replicator result is mapped to the API
 * type and cached only when its own version matches, and a storage failure while caching is logged
 * without affecting the returned value.
 */
package org.talleto.addon.common.blobinfo;

import org.talleto.addon.common.replicator.ReplicatorService;
import org.talleto.addon.common.replicator.dtos.ReplicatorBlobInfo;
import org.talleto.api.blob.infos.BlobInfosDBService;
import org.talleto.api.blobinfo.BlobInfoService;
import org.talleto.api.rest.blob.BlobInfo;
import org.jalrenor.storage.StorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlobInfoServiceImpl implements BlobInfoService {
    /**
     * Compared against both cached and freshly computed entries; changing it makes every existing
     * cache entry stale, so each next lookup deletes and recomputes it.
     */
    private static final String VERSION = "1";
    private static final Logger log = LoggerFactory.getLogger(BlobInfoServiceImpl.class);

    @Autowired
    BlobInfosDBService blobInfosDbService;

    @Autowired
    ReplicatorService replicatorService;

    @Autowired
    BlobInfoMapper blobInfoMapper;

    public BlobInfo getBlobInfo(String checksum, String mimeType, String auth) {
        BlobInfo cached = blobInfosDbService.getBlobInfo(checksum);
        if (cached != null) {
            if (VERSION.equals(cached.getVersion())) {
                return cached;
            } else {
                log.info("Cached blobInfo is in older version, deleting {}", checksum);
                // The stale entry is removed before recomputing, so it is not left behind when the
                // new result turns out not to be cacheable, for example when the replicator also
                // returns a non-matching version.
                blobInfosDbService.deleteBlobInfo(checksum);
            }
        }
        ReplicatorBlobInfo replicatorBlobInfo = replicatorService.calcBlobInfo(checksum, mimeType, auth);
        BlobInfo translated = blobInfoMapper.replicatorBlobInfoToBlobInfo(replicatorBlobInfo);
        // Only results in the current version are cached
        if (VERSION.equals(replicatorBlobInfo.getVersion())) {
            // Only StorageException is caught here; the caller still gets the computed value even
            // though it was not stored.
            try {
                blobInfosDbService.putBlobInfo(checksum, translated);
            } catch (StorageException e) {
                log.warn("Storage exception during cache insertion: ", e);
            }
        } else {
            log.warn("BlobInfo from replicator is in older version");
        }
        // Returned whether it was cached, skipped or failed to store, so callers always receive
        // the replicator's mapped result.
        return translated;
    }
}
