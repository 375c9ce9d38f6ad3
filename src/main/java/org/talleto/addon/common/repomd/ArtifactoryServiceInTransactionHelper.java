package org.talleto.addon.common.repomd;

import jakarta.ws.rs.core.Response;

import org.talleto.sapi.common.Lock;
import org.jalrenor.repomd.UploadContext;
import org.springframework.stereotype.Component;

/**
 * The callback and context pass straight through, and the returned Response comes back unchanged.
 */
@Component
public class ArtifactoryServiceInTransactionHelper {

    /**
     * Executing the provided callback in {@link Lock} (@Lock - new transaction)
     *
     * @param uploadTransactionCallback will probably execute the upload code
     * @return Response from the callback.
     */
    @Lock
    public Response uploadInTransaction(UploadTransactionCallback uploadTransactionCallback, UploadContext context) {
        return uploadTransactionCallback.uploadInTransaction(context);
    }
}
