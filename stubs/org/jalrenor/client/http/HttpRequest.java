// Stand-in for the host server's HTTP request factory: only the members this library calls.
package org.jalrenor.client.http;

import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;

public final class HttpRequest {

    private HttpRequest() {
    }

    /**
     * Resolves the request path against baseUrl (one slash between them) and applies the request's
     * headers and socket timeout on top of defaultConfig.
     */
    public static HttpUriRequest fromRestRequest(RestRequest restRequest, String baseUrl, RequestConfig defaultConfig) {
        RequestConfig.Builder config = defaultConfig == null ? RequestConfig.custom() : RequestConfig.copy(defaultConfig);
        if (restRequest.getSocketTimeout() > 0) {
            config.setSocketTimeout(restRequest.getSocketTimeout());
        }
        RequestBuilder builder = RequestBuilder.create(restRequest.getMethod())
                .setUri(join(baseUrl, restRequest.getPath()))
                .setConfig(config.build());
        for (Map.Entry<String, String> header : restRequest.getHeaders().entrySet()) {
            builder.setHeader(header.getKey(), header.getValue());
        }
        return builder.build();
    }

    private static String join(String baseUrl, String path) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            return path;
        }
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        String rel = path.startsWith("/") ? path.substring(1) : path;
        return base + "/" + rel;
    }
}
