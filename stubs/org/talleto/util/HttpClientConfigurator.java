// Stand-in for the host server's HTTP client builder: only the members this library calls.
package org.talleto.util;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds HTTP clients that share one default request config.
 */
public class HttpClientConfigurator {

    private static final int DEFAULT_TIMEOUT_MILLIS = 15000;

    private final RequestConfig defaultRequestConfig = RequestConfig.custom()
            .setConnectTimeout(DEFAULT_TIMEOUT_MILLIS)
            .setSocketTimeout(DEFAULT_TIMEOUT_MILLIS)
            .build();

    public RequestConfig getDefaultRequestConfig() {
        return defaultRequestConfig;
    }

    public CloseableHttpClient build() {
        return HttpClients.custom()
                .setDefaultRequestConfig(defaultRequestConfig)
                .build();
    }
}
