/*
 * Builds a new Apache HttpClient from a Config. The per-route and total connection limits are
 * passed to the builder only when they differ from -1, so unset limits keep the builder's
 * defaults. The caller uses the client through getHttpClient and must call release afterwards. If
 * closing fails, release only logs a warning and does not throw the IOException.
 */
package com.brisatix.open.https;

import com.brisatix.open.common.Config;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 单次请求使用的HTTP/HTTPS客户端，用完由release关闭
 *
 */
public class MyHttpClient {
    private static final Logger log = LoggerFactory.getLogger(MyHttpClient.class);

    private final CloseableHttpClient httpClient;

    public MyHttpClient(Config conf) {
        HttpClientBuilder builder = HttpClients.custom();
        if (conf.getMaxConnPerRoute() != -1) {
            builder.setMaxConnPerRoute(conf.getMaxConnPerRoute());
        }
        if (conf.getMaxConnTotal() != -1) {
            builder.setMaxConnTotal(conf.getMaxConnTotal());
        }
        httpClient = builder.build();
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public void release() {
        try {
            httpClient.close();
        } catch (IOException e) {
            log.warn("关闭HTTP客户端异常:" + e);
        }
    }
}
