// Stand-in for the host server's REST request description: only the members this library calls.
package org.jalrenor.client.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP method, a path relative to a base URL, headers and an optional socket timeout in ms
 * (0 keeps the client default).
 */
public class RestRequest {

    private final String method;
    private final String path;
    private final Map<String, String> headers;
    private final int socketTimeout;

    private RestRequest(Builder builder) {
        this.method = builder.method;
        this.path = builder.path;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.socketTimeout = builder.socketTimeout;
    }

    public static Builder put(String path) {
        return new Builder("PUT", path);
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public static class Builder {
        private final String method;
        private final String path;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private int socketTimeout;

        private Builder(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public Builder socketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public RestRequest build() {
            return new RestRequest(this);
        }
    }
}
