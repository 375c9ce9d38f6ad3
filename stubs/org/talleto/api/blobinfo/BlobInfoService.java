// Stand-in for the host server's blob info service: only the members this library calls.
package org.talleto.api.blobinfo;

import org.talleto.api.rest.blob.BlobInfo;

public interface BlobInfoService {

    BlobInfo getBlobInfo(String checksum, String mimeType, String auth);
}
