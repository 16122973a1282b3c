/*
 * Carries one service call through ContextService. The request JSON goes in, the SM4 key and IV
 * for this call are stored next to it, and the gateway's reply is set as responseData for the
 * decrypt-and-verify step. The setters overwrite and nothing clears, so a reused instance keeps
 * the previous call's key, IV and reply until each is set again.
 */
package com.brisatix.open.common;

import com.alibaba.fastjson.JSONObject;

/**
 * 单次服务调用的上下文
 *
 */
public class Context {
    private String     serviceId;
    /** SM4随机密钥（32位16进制） */
    private String     aeskey;
    /** SM4向量（32位16进制） */
    private String     iv;
    private JSONObject requestData;
    private JSONObject responseData;
    private boolean    fileService;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getAeskey() {
        return aeskey;
    }

    public void setAeskey(String aeskey) {
        this.aeskey = aeskey;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public JSONObject getRequestData() {
        return requestData;
    }

    public void setRequestData(JSONObject requestData) {
        this.requestData = requestData;
    }

    public JSONObject getResponseData() {
        return responseData;
    }

    public void setResponseData(JSONObject responseData) {
        this.responseData = responseData;
    }

    public boolean isFileService() {
        return fileService;
    }

    public void setFileService(boolean fileService) {
        this.fileService = fileService;
    }
}
