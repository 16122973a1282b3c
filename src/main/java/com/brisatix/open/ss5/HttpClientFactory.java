/*
 * Keeps one JVM-wide pooled HttpClient whose http and https sockets all open through a SOCKS
 * proxy. Both socket factories are overridden so that createSocket returns an unconnected Socket
 * tied to a SOCKS Proxy. The connection manager then connects that socket and, for https, adds TLS
 * using the system default SSLContext. The client is built only once, so a new proxy address
 * affects only connections opened afterwards; connections already in the pool keep their old
 * route.
 */
package com.brisatix.open.ss5;

import com.brisatix.open.util.Constants;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/**
 * @desc 共享的HTTP/HTTPS客户端，连接经 Constants.SOCKS_IP:SOCKS_PORT 的SOCKS5代理建立
 *
 */
public class HttpClientFactory {
    /**
     * Created eagerly when the class loads. The pooled client is never closed in this class.
     */
    private static final HttpClientFactory INSTANCE = new HttpClientFactory();

    private final CloseableHttpClient httpClient;

    private HttpClientFactory() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
            RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new PlainConnectionSocketFactory() {
                    @Override
                    public Socket createSocket(HttpContext context) {
                        return socksSocket();
                    }
                })
                .register("https", new SSLConnectionSocketFactory(SSLContexts.createSystemDefault()) {
                    @Override
                    public Socket createSocket(HttpContext context) {
                        return socksSocket();
                    }
                })
                .build());
        httpClient = HttpClients.custom().setConnectionManager(manager).build();
    }

    /** 代理地址在建立连接时读取 */
    private static Socket socksSocket() {
        return new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(Constants.SOCKS_IP, Constants.SOCKS_PORT)));
    }

    public static HttpClientFactory getInstance() {
        return INSTANCE;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }
}
