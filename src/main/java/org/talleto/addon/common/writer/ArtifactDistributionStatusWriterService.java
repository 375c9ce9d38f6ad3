/*
 * Callers register an output stream and get back a wrapper whose id they use to report byte
 * progress and to remove it later. A periodic call streams in-progress lines, and two methods
 * build the final success or error JSON.
 */
package org.talleto.addon.common.writer;

import java.io.IOException;
import java.io.OutputStream;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.spring.ReloadableBean;

public interface ArtifactDistributionStatusWriterService extends ReloadableBean {

    WriterWrapper createAndAddWriter( OutputStream outputStream);

    void removeWriter(WriterWrapper writer);

    void updateProgress(String writerId, long bytesWritten );

    void writeInProgressResponses();

    String generateErrorResponse(BasicStatusHolder statusHolder, String fileTransactionId) throws IOException;

    String generateSuccessResponse(BasicStatusHolder statusHolder, Long bytesTransferred) throws IOException;

}
