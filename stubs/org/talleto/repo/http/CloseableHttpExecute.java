// Stand-in for the host server's executor of HTTP requests that return closeable responses.
package org.talleto.repo.http;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface CloseableHttpExecute {

    CloseableHttpResponse executeMethod(HttpRequestBase method) throws IOException;
}
