package org.solvonex.recognizer;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Creates the Apache HttpClient (4.5) instances used for network requests.
 */
public class HttpClients {

    private HttpClients() {
    }

    /**
     * The timeout (milliseconds) applies to connecting, to waiting for a pooled connection and to
     * each socket read. Only http is registered: the platform's own org.apache.http.conn.ssl
     * classes hide the ones httpclient's default SSL factory needs.
     */
    public static HttpClient createHttpClient(int timeoutMs) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setConnectionRequestTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .build();
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        return HttpClientBuilder.create().setConnectionManager(connections).setDefaultRequestConfig(config).build();
    }
}
