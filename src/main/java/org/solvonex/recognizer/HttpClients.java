/*
 * Builds Apache HttpClients that use one timeout and send https through a socket factory of their
 * own. createHttpClient puts the timeout into a request config, registers the plain factory for
 * http and TlsSocketFactory for https in a pooling connection manager, and gives both to the
 * builder. For https, the pool first takes a bare socket from the factory. connectSocket then
 * connects it and wraps it in TLS through createLayeredSocket, which runs the handshake and checks
 * the host name.
 */
package org.solvonex.recognizer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Creates the Apache HttpClient (4.5) instances used for network requests. Android's own
 * org.apache.http classes clash with HttpClient's SSLConnectionSocketFactory (its static init
 * fails), so https goes through TlsSocketFactory instead.
 */
public class HttpClients {

    /**
     * Only static methods are used; no instances are made.
     */
    private HttpClients() {
    }

    /**
     * The timeout (milliseconds) applies to connecting, to waiting for a pooled connection and to
     * each socket read.
     */
    public static HttpClient createHttpClient(int timeoutMs) {
        // Each phase gets the full timeout, so with 10000 ms a request can exceed 10 s in total.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setConnectionRequestTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .build();
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory())
                        .build());
        return HttpClientBuilder.create().setConnectionManager(connections)
                .setDefaultRequestConfig(config).build();
    }

    /** TLS over the platform's default SSL socket factory, with the host name checked. */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            // A plain socket that is not yet connected; TLS is added only after connectSocket has
            // connected it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            if (localAddress != null) {
                // The socket is bound to a local address only when one is requested, and always
                // before it connects.
                socket.bind(localAddress);
            }
            // A connectTimeout of 0 makes Socket.connect wait without limit.
            socket.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on, so the certificate is checked
            // against the name that was requested.
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            // autoClose true: closing the SSL socket also closes the connected plain socket under
            // it.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            // The handshake runs now, so a failure surfaces here as an IOException and the session
            // holds the peer certificates before they are checked.
            ssl.startHandshake();
            if (!new DefaultHostnameVerifier().verify(target, ssl.getSession())) {
                // The socket is closed before throwing, so a rejected connection does not stay
                // open.
                ssl.close();
                throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
            }
            return ssl;
        }
    }
}
