package org.solvonex.recognizer;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Creates the Apache HttpClient (4.5) instances used for network requests.
 */
public class HttpClients {

    private HttpClients() {
    }

    /**
     * The timeout (milliseconds) applies to connecting, to waiting for a pooled connection and to
     * each socket read.
     */
    public static HttpClient createHttpClient(int timeoutMs) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setConnectionRequestTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .build();
        return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    }
}
