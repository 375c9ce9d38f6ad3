/*
 * Declares two-way conversion between the REST API's blob metadata and the replicator's copy of
 * it, registered with Spring for injection.
 */
package org.talleto.addon.common.blobinfo;

import org.talleto.addon.common.replicator.dtos.ReplicatorBlobInfo;
import org.talleto.api.rest.blob.BlobInfo;
import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface BlobInfoMapper {

    ReplicatorBlobInfo blobInfoToReplicatorBlobInfo(BlobInfo blobInfo);

    BlobInfo replicatorBlobInfoToBlobInfo(ReplicatorBlobInfo replicatorBlobInfo);
}
