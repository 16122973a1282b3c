/*
 * Client entry point that stores connection settings and key material in a Config, obtains an
 * access token through the approveDev service, checks request JSON and sends it through
 * ContextService with a fresh random key and IV per call. One of the init overloads must run
 * before invoke, or checkConfig rejects the call. invoke first checks the request text, then the
 * configuration, then the token. For FileService it also looks up a size limit for the request's
 * tranCode before sending. When the server reports an expired token, a new token is fetched and
 * the request is re-sent once. The instance keeps mutable shared state in the token and in the
 * file-limit failure flag and message, which are set and read across these methods.
 */
package com.brisatix.open;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brisatix.open.common.Config;
import com.brisatix.open.common.Context;
import com.brisatix.open.common.Token;
import com.brisatix.open.sdk.ISDK;
import com.brisatix.open.service.ContextService;
import com.brisatix.open.util.CipherUtil;
import com.brisatix.open.util.Constants;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.Args;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对外接口类
 * 
 */
public class SDK implements ISDK {
    private static final Logger   log                  = LoggerFactory.getLogger(SDK.class);

    /**
     * Filled in by init and read by checkConfig and _invoke; getConfig hands out this same object,
     * so changes made through it affect later calls.
     */
    private Config                conf                 = new Config();
    /**
     * Stays null until an approveDev response carries a result node; later calls update the same
     * Token object in place.
     */
    private Token                 tok                  = null;
    /**
     * Set by checkSize when the size-limit lookup returns a code other than 000000, and cleared by
     * invoke as soon as it is read, so one failed lookup only affects the call that caused it.
     */
    private boolean               fileLimitLookupFailed = false;
    /**
     * Raw JSON of the failed limit lookup, which invoke returns in place of a real response while
     * the flag is set.
     */
    private String                fileExcepMessage;

    /**
     *
     * 初始化SDK
     * @param appId 服务提供商分配的appID
     * @param appSecretKey  服务提供商分配的appScrtKey
     * @param privateKey 开发者生成的私钥（加签使用）
     * @param serverPubKey 服务端公钥（验签使用）
     * @param url 服务器地址
     */
    @Override
    public void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url) throws Exception {
        // isAnyBlank treats null, empty and whitespace-only values alike, so a missing key and a
        // key of spaces are both rejected here.
        if (StringUtils.isAnyBlank(appId, appSecretKey, privateKey, serverPubKey, url)) {
            throw new SDKException("必传参数不能为空");
        }
        conf.setAppId(appId).setAppSecretKey(appSecretKey).setSMPriKey(privateKey);
        conf.setSMZBPubKey(serverPubKey).setUrl(url);
    }

    @Override
    public void init(String appId, String appSecretKey, PrivateKey privateKey, PublicKey serverPubKey, String url) throws Exception {
        // A null key becomes a null hex string, which the String overload then rejects as blank.
        init(appId, appSecretKey, toHex(privateKey), toHex(serverPubKey), url);
    }

    @Override
    public void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, boolean isSockts) throws Exception {
        if (StringUtils.isAnyBlank(appId, appSecretKey, privateKey, serverPubKey, url)) {
            throw new SDKException("必传参数不能为空");
        }
        conf.setAppId(appId).setAppSecretKey(appSecretKey).setSMPriKey(privateKey);
        conf.setSMZBPubKey(serverPubKey).setUrl(url);
    }

    @Override
    public void init(String appId, String appSecretKey, PrivateKey privateKey, PublicKey serverPubKey, String url,boolean isSockts) throws Exception {
        init(appId, appSecretKey, toHex(privateKey), toHex(serverPubKey), url, isSockts);
    }

    /** SM2私钥转为64位16进制，空则为null */
    private static String toHex(PrivateKey key) {
        // Writes the private scalar as exactly 64 lower-case hex digits, zero-padded, so a D of
        // 0x1f becomes 62 zeros followed by 1f. A key that is not a Bouncy Castle ECPrivateKey
        // fails the cast with ClassCastException.
        return key == null ? null : String.format("%064x", ((ECPrivateKey) key).getD());
    }

    /** SM2公钥转为未压缩点的16进制，空则为null */
    private static String toHex(PublicKey key) {
        // getEncoded(false) yields the uncompressed point 04||X||Y, which is 65 bytes and 130 hex
        // characters for a 256-bit curve such as SM2.
        return key == null ? null : Hex.toHexString(((ECPublicKey) key).getQ().getEncoded(false));
    }

    @Override
    public void initSocksIpAndPort(String socks, int port) throws Exception {
        // Only null is rejected, so an empty host string is passed on as is.
        if (null == socks) {
            throw new SDKException("必传参数不能为空");
        }
        // This is a static call, so the proxy setting is not kept in this instance's conf.
        Constants.setSocksIPAndPort(socks, port);
    }

    @Override
    public void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connTimeout, int socketTimeout) throws Exception {
        // The parameters are checked before any timeout is written, so a rejected call leaves the
        // existing timeouts unchanged. The delegated init then repeats the same check.
        if (StringUtils.isAnyBlank(appId, appSecretKey, privateKey, serverPubKey, url)) {
            throw new SDKException("必传参数不能为空");
        }
        conf.setConnTimeout(connTimeout);
        conf.setSocketTimeout(socketTimeout);
        init(appId, appSecretKey,privateKey, serverPubKey, url);
    }

    @Override
    public void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connTimeout, int socketTimeout, boolean isSockts) throws Exception {
        if (StringUtils.isAnyBlank(appId, appSecretKey, privateKey, serverPubKey, url)) {
            throw new SDKException("必传参数不能为空");
        }
        conf.setConnTimeout(connTimeout);
        conf.setSocketTimeout(socketTimeout);
        init(appId, appSecretKey, privateKey, serverPubKey, url,isSockts);
    }

    @Override
    public void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connRequestTimeout, int connTimeout, int socketTimeout) throws Exception {
        if (StringUtils.isAnyBlank(appId, appSecretKey, privateKey, serverPubKey, url)) {
            throw new SDKException("必传参数不能为空");
        }
        conf.setConnRequestTimeout(connRequestTimeout);
        conf.setConnTimeout(connTimeout);
        conf.setSocketTimeout(socketTimeout);
        init(appId, appSecretKey, privateKey, serverPubKey, url);
    }

    @Override
    @Deprecated
    public void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connRequestTimeout, int connTimeout, int socketTimeout,boolean isSockts) throws Exception {
        if (StringUtils.isAnyBlank(appId, appSecretKey, privateKey, serverPubKey, url)) {
            throw new SDKException("必传参数不能为空");
        }
        conf.setConnRequestTimeout(connRequestTimeout);
        conf.setConnTimeout(connTimeout);
        conf.setSocketTimeout(socketTimeout);
        init(appId, appSecretKey, privateKey, serverPubKey, url,isSockts);
    }

    @Override
    @Deprecated
    public void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connRequestTimeout, int connTimeout, int socketTimeout, int maxConnPerRoute, int maxConnTotal) throws Exception {
        if (StringUtils.isAnyBlank(appId, appSecretKey, privateKey, serverPubKey, url)) {
            throw new SDKException("必传参数不能为空");
        }
        conf.setConnRequestTimeout(connRequestTimeout);
        conf.setConnTimeout(connTimeout);
        conf.setSocketTimeout(socketTimeout);
        conf.setMaxConnPerRoute(maxConnPerRoute);
        conf.setMaxConnTotal(maxConnTotal);
        init(appId, appSecretKey, privateKey, serverPubKey, url);
    }

    @Override
    @Deprecated
    public void init(String appId, String appSecretKey, String privateKey, String serverPubKey, String url, int connRequestTimeout, int connTimeout, int socketTimeout, int maxConnPerRoute, int maxConnTotal, boolean isSockts) throws Exception {
        if (StringUtils.isAnyBlank(appId, appSecretKey, privateKey, serverPubKey, url)) {
            throw new SDKException("必传参数不能为空");
        }
        conf.setConnRequestTimeout(connRequestTimeout);
        conf.setConnTimeout(connTimeout);
        conf.setSocketTimeout(socketTimeout);
        conf.setMaxConnPerRoute(maxConnPerRoute);
        conf.setMaxConnTotal(maxConnTotal);
        init(appId, appSecretKey, privateKey, serverPubKey, url, isSockts);
    }


    /**
     * Asks FileService for the upload limit of a transaction code, using the fixed query code
     * 666666 and sending the real code as checkCode. The call goes straight to _invoke, so it
     * skips request checking, format conversion and the token retry.
     */
    private JSONObject fileSize(final String trancode) {
        JSONObject reqData = new JSONObject();
        reqData.put("request", new JSONObject(){{
            put("tranCode","666666");
            put("checkCode",trancode);
        }});
        return _invoke(reqData, "FileService");
    }
    /**
     * Sends the credentials to approveDev; _invoke adds them again along with the current token,
     * or null when there is none. The whole response is returned so callers can check its code.
     */
    private JSONObject approveDev() {
        JSONObject reqData = new JSONObject();
        reqData.put("request", new JSONObject(){{
            put("appID",conf.getAppId());
            put("appScrtKey",conf.getAppSecretKey());
        }});
        JSONObject respJson = _invoke(reqData, "approveDev");
        // When there is no result node the token is left as it was, and checkToken then decides
        // from the code alone.
        if (respJson.getJSONObject("result") != null) {
            String token = respJson.getJSONObject("result").getString("appAccessToken");
            // A Token object whose string is still null is replaced with a new one rather than
            // updated.
            if (tok != null && tok.getTokenStr() != null) {
                tok.setTokenStr(token);
            } else {
                tok = new Token(token);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("获取Token:" + (tok != null && tok.getTokenStr() != null ? "******" : null));
        }
        return respJson;
    }

    /**
     * 请求数据具体校验
     * @param reqData
     * @return
     * @throws SDKException
     */
    private String validateReqData(String reqData) throws SDKException {
        // A parse failure escapes as the parser's exception before any network call is made.
        Object object = JSON.parseObject(reqData);
        if (object instanceof JSONObject) {
            validateReqData((JSONObject) object);
        } else if (object instanceof JSONArray) {
            validateReqData((JSONArray) object,"");
        }
        // The original text is returned unchanged, so these checks only reject input and never
        // rewrite it.
        return reqData;
    }

    /**
     * Walks the object tree depth-first and stops at the first bad value. For example,
     * {"a":{"b":"null"}} fails on key b.
     */
    private void validateReqData(JSONObject jsonObject) throws SDKException {
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            Object val = entry.getValue();
            if (val == null) {
                throw new SDKException("字段[" + entry.getKey() + "]值在报文中为null，请检查!!" + entry.toString());
            }
            if (val instanceof String) {
                String value = String.valueOf(val);
                // The characters &, < and > only produce an error log line; the request is still
                // sent.
                if (value.contains("&") || value.contains(">") || value.contains("<")) {
                    log.error("报文字段 ："+entry.getKey() + "存在转义字符, 请检查!!"+entry.toString());
                }
                // The literal string "null" is treated the same as a JSON null.
                if ("null".equals(val)) {
                    throw new SDKException("字段[" + entry.getKey() + "]值在报文中为null，请检查!!" + entry.toString());
                }
            }
            // Arrays are checked under their own key so that errors name the field they belong to.
            if (val instanceof JSONArray) {
                validateReqData((JSONArray)val, entry.getKey());
            }
            if (val instanceof JSONObject) {
                validateReqData((JSONObject)val);
            }
        }
    }

    /**
     * Nested arrays reuse the outer key, so an error in [[1,null]] under key x is reported as x.
     */
    private void validateReqData(JSONArray jsonArray, String key) throws SDKException {
        for (int i = 0; i < jsonArray.size(); i++) {
            if (jsonArray.get(i) == null || "null".equals(jsonArray.get(i))) {
                throw new SDKException("数组字段[" + key + "]存在null对象或者null字符串，请检查!!"+jsonArray.toJSONString());
            }
            // getString turns nested objects into their JSON text, so a special character deep
            // inside an element is logged at this level and again when the element is checked on
            // its own.
            if(jsonArray.getString(i).contains("<")||jsonArray.getString(i).contains("&")||jsonArray.getString(i).contains(">")){
                log.error("数组字段[ " + key + " ]存在转义字符，请检查！！！" +jsonArray.toJSONString());
            }
            if (jsonArray.get(i) instanceof JSONObject) {
                validateReqData((JSONObject)jsonArray.get(i));
            }else if(jsonArray.get(i) instanceof JSONArray){
                validateReqData((JSONArray)jsonArray.get(i),key);
            }
        }
    }

    /**
     * 普通接口：调用指定服务号约定的服务方法
     * @param reqData 请求业务数据
     * @param serviceId
     * @return 响应业务数据
     * @throws Exception
     */
    @Override
    public String invoke(String reqData, String serviceId) throws Exception {
        // The order is fixed: check the input, then the config, then the token, then the file-size
        // limit, and only then send.
        if (StringUtils.isAnyBlank(reqData, serviceId)) {
            throw new SDKException("必传参数不能为空");
        }
        reqData = validateReqData(reqData);
        log.info("服务调用入参reqData:" + reqData);
        checkConfig();
        checkToken();
        // Only the exact service id FileService triggers the size check; any other spelling skips
        // it.
        if ("FileService".equals(serviceId)) {
            //判断报文大小
            checkReqFile(reqData);
            // A failed limit lookup ends the call here. The lookup's own response is returned
            // through convertFromJson, and the request is not sent.
            if (fileLimitLookupFailed) {
                fileLimitLookupFailed = false;
                return convertFromJson(fileExcepMessage);
            }
        }
        reqData = convert2Json(reqData);
        String respJsonData = invokeJson(reqData, serviceId);
        if (log.isInfoEnabled()) {
            log.info("获取返回报文:" + respJsonData);
        }
        return convertFromJson(respJsonData);
    }

    /**
     * 校验文件是否过大
     */
    protected void checkReqFile(String reqData) {
        // Compares the approximate decoded payload size of a file request with the server limit in
        // megabytes and throws when it is over the limit or measures zero.
        if (log.isInfoEnabled()) {
            log.info("获取上传的文件大小...");
        }
        JSONObject ojson = JSONObject.parseObject(reqData);
        JSONObject req = ojson.getJSONObject("request");
        if (log.isInfoEnabled()) {
            log.info("进行文件大小验证...");
        }
        // Every file request must carry a tranCode, because the limit is looked up by that code.
        if (req.containsKey("tranCode")) {
            if (!(req.get("tranCode").equals("2001")||req.get("tranCode").equals("2004"))) {
                log.info("进行文件大小限制校验");
                String msg = checkSize(req.getString("tranCode"));
                // In this branch a limit of -1 means no size check, and error means the lookup
                // failed and invoke will return its response.
                if ("-1".equals(msg)) {
                    log.info("无需进行文件大小校验...");
                } else if ("error".equals(msg)) {
                    log.warn("文件大小限制获取异常 -> " + msg);
                    return;
                } else {
                    int len = getMsglen((String) req.get("tranCode"), req);
                    Integer limit = Integer.parseInt(msg);
                    // The limit is converted from megabytes to bytes in int arithmetic, which
                    // stays exact only for limits up to 2047. Example: a limit of 10 gives
                    // 10485760, so 10485761 bytes is rejected.
                    if (len > limit * 1024 * 1024 || len == 0) {
                        throw new SDKException("上传文件超出大小限制" + limit + "M 或 请求报文Base64字段异常！请检查文件大小或报文内容...");
                    }
                    if (log.isInfoEnabled()) {
                        log.info("文件未超出大小限制...");
                    }
                }
            }else{
                // For 2001 and 2004 the length is measured before the lookup, and -1 has no
                // special meaning here; only error returns early.
                int len=getMsglen((String) req.get("tranCode"), req);
                String checkSizeReturn = checkSize(req.getString("tranCode"));
                if ("error".equals(checkSizeReturn)) {
                    log.error("文件大小限制获取异常 -> " + checkSizeReturn);
                    return;
                }else{
                    Integer limit = Integer.parseInt(checkSizeReturn);
                    if (len > limit * 1024 * 1024 || len == 0) {
                        throw new SDKException("上传文件超出大小限制" + limit + "M 或 请求报文Base64字段异常！请检查文件大小或报文内容...");
                    }
                    if (log.isInfoEnabled()) {
                        log.info("文件未超出大小限制...");
                    }
                }
            }
        } else {
            throw new SDKException("文件传输请求报文未提取到tranCode字段,请检查报文是否正确...");
        }
    }

    /**
     * Estimates the decoded byte count of base64 text as length minus a quarter of it. For
     * example, 400 characters give 400 - 100 = 300.
     */
    protected int getMsglen(String code, JSONObject reqData) {
        String base = "";
        // For 2001 and L2006 only the base64 field is measured, and a missing field counts as 0,
        // which checkReqFile rejects. For every other code the whole request node's JSON text is
        // measured.
        if (code.equals("2001") || code.equals("L2006")) {
            base = (String) reqData.get("base64");
        } else if (code.equals("2004")) {
            base = reqData.toString();
        }else{
            base = reqData.toString();
        }
        return base == null ? 0 : (base.length() - base.length() / 4);
    }

    /**
     * Returns the limit text from the msg field when the code is 000000, or error after recording
     * the failure for invoke.
     */
    protected String checkSize(String tranCode) {
        JSONObject rsp = fileSize(tranCode);
        log.info("获取文件大小校验返回报文: "+JSONObject.toJSON(rsp));
        // The id FileServiceId is not approveDev, so an expired-token code here leads to one token
        // refresh and one repeat of the lookup.
        if (retryApproveDev(rsp, "FileServiceId")) {
            log.warn("检测到Token失效，重新获取Token ");
            approveDev();
            rsp = fileSize(tranCode);
        }
        if ("000000".equals(rsp.getString("code"))) {
            return rsp.getString("msg");
        }
        fileLimitLookupFailed = true;
        fileExcepMessage = rsp.toJSONString();
        return "error";
    }

    /**
     * 将响应的json报文转为相应的格式报文
     * @param respJsonData 返回的json类型报文
     * @return
     */
    protected String convertFromJson(String respJsonData) throws Exception {
        // Returns the response unchanged; subclasses can override this to convert the JSON into
        // another format. It is also applied to a failed limit lookup's response.
        return respJsonData;
    }

    /**
     * 将待发送的json报文转为相应的格式报文
     * @param reqData 待发送的json类型报文
     * @return 返回的json类型报文
     */
    protected String convert2Json(String reqData) throws Exception {
        // Returns the request unchanged; this is the outgoing counterpart of convertFromJson.
        return reqData;
    }

    /**
     * 约定的json类型的报文交互
     * @param reqJsonData
     * @param serviceId
     * @return
     */
    private String invokeJson(String reqJsonData, String serviceId) {
        JSONObject jsonObj = JSON.parseObject(reqJsonData);
        JSONObject req = jsonObj.getJSONObject("request");
        // _invoke writes credentials into the request node, so a request without that node is
        // rejected here.
        if (null == req) {
            throw new SDKException("请求JSON数据缺少request节点！");
        }

        // _invoke writes credentials and the token into jsonObj itself.
        JSONObject jsonResp = _invoke(jsonObj, serviceId);
        if (retryApproveDev(jsonResp, serviceId)) {
            approveDev();
            // The original text is parsed again so the single retry starts from an unmodified
            // request and picks up the refreshed token.
            jsonResp = _invoke(JSON.parseObject(reqJsonData), serviceId);
        }
        return jsonResp.toJSONString();
    }

    /**
     * 检查配置的参数是否正常
     */
    private void checkConfig() {
        // Args.notEmpty rejects null or empty values with IllegalArgumentException, so invoke
        // fails before any network call until one of the init overloads has run.
        Args.notEmpty(conf.getAppId(), "appID");
        Args.notEmpty(conf.getAppSecretKey(), "appSecretKey");
        // The keys are only checked for null here; init has already rejected blank keys.
        Args.notNull(conf.getSMPriKey(), "privateKey");
        Args.notNull(conf.getSMZBPubKey(), "serverPubKey");
        Args.notEmpty(conf.getUrl(), "url");
    }

    /**
     * Reuses a valid token and refreshes its creation time, so a token in steady use keeps being
     * reused. Otherwise it fetches a new one and throws unless approveDev answers 000000.
     */
    protected void checkToken() {
        if (tok != null && tok.isValid()) {
            tok.updateCreateTime();
            return;
        }
        if (!"000000".equals(approveDev().getString("code"))) {
            throw new SDKException("获取token失败");
        }
    }

    private boolean retryApproveDev(JSONObject jsonResp, String serviceId) {
        String code = jsonResp.getString("code");
        // The token service itself never asks for a retry, which keeps approveDev from calling
        // itself in a loop.
        if ("approveDev".equals(serviceId)) {
            return false;
        } else if (StringUtils.isNotBlank(code) && code.equalsIgnoreCase("PAAS-E-OAuth-100004")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 处理json报文交互
     * @param jsonData 请求的json类型报文
     * @param serviceId
     * @return
     */
    private JSONObject _invoke(JSONObject jsonData, String serviceId) {
        // Adds credentials to the caller's request node, logs a masked copy, and then hands a
        // fresh Context to ContextService, which fills in the response.
        Context ctx = new Context();
        JSONObject req = jsonData.getJSONObject("request");
        // 赋值AppId和AppSecretKey
        req.put("appID", conf.getAppId());
        // These puts change the caller's JSON object, not a copy.
        req.put("appScrtKey", conf.getAppSecretKey());
        if (log.isInfoEnabled()) {
            log.info("获取Appid:[" + conf.getAppId() + "], appScrtKet:[******]");
        }

        // Without a token the field is still written, with a null value.
        if (tok == null) {
            req.put("appAccessToken", null);
        } else {
            req.put("appAccessToken", tok.getTokenStr());
        }
        if (log.isInfoEnabled()) {
            // 日志中屏蔽密钥和token
            JSONObject logData = JSON.parseObject(jsonData.toJSONString());
            JSONObject logReq = logData.getJSONObject("request");
            logReq.remove("appScrtKey");
            logReq.remove("appAccessToken");
            // The random value in this log line comes from its own getRandom call, separate from
            // the key stored on the context below.
            log.info("获取服务名称:" + serviceId + "; Aes加密数为:" + CipherUtil.getRandom() + "; 传输数据为:" + logData);
        }

        ctx.setServiceId(serviceId);
        // Each call gets a new key and a 32-character hex IV, which is a UUID with its dashes
        // removed.
        ctx.setAeskey(CipherUtil.getRandom());
        ctx.setIv(UUID.randomUUID().toString().replace("-", ""));
        ctx.setRequestData(jsonData);
        // The size-limit lookup also goes through FileService, so it carries this flag as well.
        ctx.setFileService(serviceId.equals("FileService"));

        // The response is read back from the same Context object once ContextService returns.
        new ContextService().invoke(ctx, conf);

        return ctx.getResponseData();
    }

    /**
     * This returns the live Config rather than a copy.
     */
    public Config getConfig() {
        return conf;
    }
}
