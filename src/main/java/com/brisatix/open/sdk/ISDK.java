/*
 * Declares the SDK's entry points. The init overloads set credentials, SM2 keys (as hex strings or
 * key objects) and the gateway URL, with optional timeouts, pool limits and a SOCKS flag. invoke
 * sends one JSON request to a named service and returns the reply text. The tests always call init
 * before invoke. They also show initSocksIpAndPort refusing a null host and sending later invoke
 * calls through the given SOCKS5 proxy.
 */
package com.brisatix.open.sdk;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * SDK对外接口
 *
 */
public interface ISDK {

    void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url) throws Exception;

    /**
     * LocalChecksTest expects null key objects to be refused with SDKException and the message
     * 必传参数不能为空.
     */
    void init(String appId, String appSecretKey, PrivateKey privateKey, PublicKey serverPubKey, String url) throws Exception;

    void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, boolean isSockts) throws Exception;

    void init(String appId, String appSecretKey, PrivateKey privateKey, PublicKey serverPubKey, String url, boolean isSockts) throws Exception;

    void initSocksIpAndPort(String socks, int port) throws Exception;

    void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connTimeout, int socketTimeout) throws Exception;

    void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connTimeout, int socketTimeout, boolean isSockts) throws Exception;

    void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connRequestTimeout, int connTimeout, int socketTimeout) throws Exception;

    void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connRequestTimeout, int connTimeout, int socketTimeout, boolean isSockts) throws Exception;

    void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connRequestTimeout, int connTimeout, int socketTimeout, int maxConnPerRoute, int maxConnTotal) throws Exception;

    void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connRequestTimeout, int connTimeout, int socketTimeout, int maxConnPerRoute, int maxConnTotal, boolean isSockts) throws Exception;

    /**
     * reqData must have a request node. The tests expect an SDKException when that node is missing
     * or when a field or array element is null. Uploads and downloads go through serviceId
     * FileService.
     */
    String invoke(String reqData, String serviceId) throws Exception;
}
