/*
 * Holds the settings for one SDK instance: app credentials, the two hex SM2 keys, the gateway URL,
 * HTTP timeouts, pool limits and an HTTP proxy. Every setter returns this, so settings can be
 * chained, as in getConfig().setProxyHost(h).setProxyPort(p). Values are stored exactly as given,
 * with no checks, so a blank or null string stays blank or null here. String fields start as null
 * until a setter is called.
 */
package com.brisatix.open.common;

/**
 * SDK配置参数，-1 表示未设置
 *
 */
public class Config {
    /**
     * appId and appSecretKey are the credentials sent when a token is requested;
     * GatewayJobsTest.tokenRefusedOrRenewed shows that a wrong secret stops every call.
     */
    private String appId;
    private String appSecretKey;
    /** 开发者SM2私钥（16进制） */
    private String SMPriKey;
    /** 服务端SM2公钥（16进制） */
    private String SMZBPubKey;
    private String url;
    private int    connRequestTimeout = -1;
    private int    connTimeout        = -1;
    private int    socketTimeout      = -1;
    /**
     * The int settings stay at -1 until they are set. MyHttpClient passes a pool limit to the
     * builder only when it is not -1, so 0 counts as a real value.
     */
    private int    maxConnPerRoute    = -1;
    private int    maxConnTotal       = -1;
    /**
     * proxyHost and proxyPort name an HTTP proxy. GatewayJobsTest.httpProxy points them at the
     * gateway's own address, which lets a call to a URL that cannot be resolved still get through.
     */
    private String proxyHost;
    private int    proxyPort          = -1;

    public String getAppId() {
        return appId;
    }

    public Config setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppSecretKey() {
        return appSecretKey;
    }

    public Config setAppSecretKey(String appSecretKey) {
        this.appSecretKey = appSecretKey;
        return this;
    }

    public String getSMPriKey() {
        return SMPriKey;
    }

    public Config setSMPriKey(String SMPriKey) {
        this.SMPriKey = SMPriKey;
        return this;
    }

    public String getSMZBPubKey() {
        return SMZBPubKey;
    }

    public Config setSMZBPubKey(String SMZBPubKey) {
        this.SMZBPubKey = SMZBPubKey;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public Config setUrl(String url) {
        this.url = url;
        return this;
    }

    public int getConnRequestTimeout() {
        return connRequestTimeout;
    }

    public Config setConnRequestTimeout(int connRequestTimeout) {
        this.connRequestTimeout = connRequestTimeout;
        return this;
    }

    public int getConnTimeout() {
        return connTimeout;
    }

    public Config setConnTimeout(int connTimeout) {
        this.connTimeout = connTimeout;
        return this;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public Config setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        return this;
    }

    public int getMaxConnPerRoute() {
        return maxConnPerRoute;
    }

    public Config setMaxConnPerRoute(int maxConnPerRoute) {
        this.maxConnPerRoute = maxConnPerRoute;
        return this;
    }

    public int getMaxConnTotal() {
        return maxConnTotal;
    }

    public Config setMaxConnTotal(int maxConnTotal) {
        this.maxConnTotal = maxConnTotal;
        return this;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public Config setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return this;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public Config setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }
}
