/*
 * Callback for upload code that the transaction helper runs inside a transaction.
 */
package org.talleto.addon.common.repomd;

import jakarta.ws.rs.core.Response;

import org.jalrenor.repomd.UploadContext;

public interface UploadTransactionCallback {

    Response uploadInTransaction(UploadContext context );
}
