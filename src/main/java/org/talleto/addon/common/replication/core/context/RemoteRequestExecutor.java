/*
 * Passes HTTP requests to a wrapped executor and is itself an executor, so subclasses can stand in
 * wherever that interface is expected. The wrapped client is fixed at construction, and both entry
 * points end in the same delegation.
 */
package org.talleto.addon.common.replication.core.context;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.repo.http.CloseableHttpExecute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes remote requests through the wrapped http client
 *
 */
public abstract class RemoteRequestExecutor implements CloseableHttpExecute, Closeable {

    private final CloseableHttpExecute httpClient;

    private static final Logger log = LoggerFactory.getLogger(RemoteRequestExecutor.class);

    public RemoteRequestExecutor(CloseableHttpExecute httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public CloseableHttpResponse executeMethod(HttpRequestBase method) throws IOException {
        // With no client the request is skipped and null is returned instead of an exception, so
        // callers must check the response for null.
        if (httpClient == null) {
            log.warn("Provided with null client - ignore execute method (return null).");
            return null;
        }
        return httpClient.executeMethod(method);
    }

    /**
     * Alias for executeMethod, so any override of executeMethod also changes this path.
     */
    public CloseableHttpResponse execute(HttpRequestBase method) throws IOException {
        return executeMethod(method);
    }
}
