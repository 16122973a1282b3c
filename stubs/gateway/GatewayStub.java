package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.brisatix.open.util.SM2DecryAndEncryUtil;
import com.security.gm.Utils;
import com.security.gm.sm2.SM2Util;
import com.security.gm.sm4.SM4Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Gateway stand-in, for tests and tries only: the open-platform gateway can't be had here, so this
 * small working one speaks the wire format that the SDK sends and reads (see README). It unwraps
 * the SM2-encrypted key and IV, decrypts the SM4 request, checks the caller's SM2 signature and the
 * token, answers approveDev, echoes other services' requests back as their result, and serves
 * FileService; replies are signed with the gateway's key and SM4-encrypted, or plain for errors and
 * downloads. Settings: stubs/gateway.properties.
 */
public class GatewayStub {
    private final Properties        settings;
    private final HttpServer        server;
    /** token -> time it was given out; the JDK server handles one request at a time */
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public GatewayStub(Properties settings, int port) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(settings.getProperty("host"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/gateway.properties"))) {
            settings.load(in);
        }
        return settings;
    }

    public static void main(String[] args) throws IOException {
        Properties settings = settings();
        System.out.println(new GatewayStub(settings, Integer.parseInt(settings.getProperty("port"))).getUrl());
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(exchange.getRequestURI().getPath(), JSON.parseObject(body));
        } catch (Exception e) {
            reply = plain("999999", "网关处理异常:" + e);
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject answer(String path, JSONObject body) throws Exception {
        boolean fileService = "/fileapi/SMEncry/FileService".equals(path);
        if (!fileService && !path.startsWith("/api/SMEncry/")) {
            return plain("404", "未知服务:" + path);
        }
        String gatewayKey = settings.getProperty("gatewayPrivateKey");
        SM4Utils sm4 = new SM4Utils();
        sm4.secretKey = SM2DecryAndEncryUtil.FieldDecrypt(body.getString("aeskey"), gatewayKey);
        sm4.iv = SM2DecryAndEncryUtil.FieldDecrypt(body.getString("iv"), gatewayKey);
        sm4.hexString = true;
        JSONObject req = JSON.parseObject(sm4.decryptData_CBC(body.getString("request")));
        String sign = (String) req.remove("sign");
        if (sign == null || !SM2Util.getInstance().signVerify(Utils.hexStringToBytes(settings.getProperty("callerPublicKey")),
            sorted(req), Utils.hexStringToBytes(sign)).isVerify()) {
            return plain("PAAS-E-Sign-000001", "请求验签失败");
        }
        if (path.endsWith("/approveDev")) {
            if (!settings.getProperty("appId").equals(req.getString("appID"))
                || !settings.getProperty("appSecretKey").equals(req.getString("appScrtKey"))) {
                return plain("PAAS-E-OAuth-100001", "appID或appScrtKey错误");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, System.currentTimeMillis());
            JSONObject result = new JSONObject();
            result.put("appAccessToken", token);
            return encrypted(sm4, "获取token成功", result);
        }
        Long issued = tokens.get(req.getString("appAccessToken"));
        if (issued == null || System.currentTimeMillis() - issued > Long.parseLong(settings.getProperty("tokenSeconds")) * 1000) {
            return plain("PAAS-E-OAuth-100004", "appAccessToken无效或已过期");
        }
        req.remove("appID");
        req.remove("appScrtKey");
        req.remove("appAccessToken");
        if (!fileService) {
            return encrypted(sm4, "成功", req);
        }
        if ("666666".equals(req.getString("tranCode"))) {
            String limit = settings.getProperty("fileLimitMB." + req.getString("checkCode"));
            return limit == null ? plain("FILE-E-000001", "该交易码未配置文件大小限制") : encrypted(sm4, limit, new JSONObject());
        }
        if (req.containsKey("base64")) {
            byte[] file = Base64.getDecoder().decode(req.getString("base64"));
            String fileId = UUID.randomUUID().toString().replace("-", "");
            files.put(fileId, file);
            JSONObject result = new JSONObject();
            result.put("fileId", fileId);
            result.put("size", file.length);
            return encrypted(sm4, "上传成功", result);
        }
        byte[] file = files.get(req.getString("fileId"));
        if (file == null) {
            return plain("FILE-E-000002", "文件不存在");
        }
        JSONObject item = new JSONObject();
        item.put("fileId", req.getString("fileId"));
        item.put("base64", Base64.getEncoder().encodeToString(file));
        JSONObject reply = new JSONObject();
        reply.put("code", "000000");
        reply.put("msg", "下载成功");
        reply.put("result", new JSONArray().fluentAdd(item));
        return plain(reply);
    }

    /** 签名后用请求的SM4密钥加密result */
    private JSONObject encrypted(SM4Utils sm4, String msg, JSONObject result) throws Exception {
        String sign = SM2Util.getInstance().sign(Utils.hexStringToBytes(settings.getProperty("gatewayPrivateKey")), sorted(result)).getSm2_signForSoft();
        result.put("sign", sign);
        JSONObject reply = new JSONObject();
        reply.put("code", "000000");
        reply.put("msg", msg);
        reply.put("result", sm4.encryptData_CBC(result.toJSONString()));
        return reply;
    }

    private static JSONObject plain(String code, String msg) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        return plain(reply);
    }

    private static JSONObject plain(JSONObject reply) {
        JSONObject wrapped = new JSONObject();
        wrapped.put("JDEncryStatus", "Y");
        wrapped.put("JDEncry", reply.toJSONString());
        return wrapped;
    }

    private static byte[] sorted(JSONObject data) {
        return JSON.toJSONString(data, SerializerFeature.MapSortField).getBytes(StandardCharsets.UTF_8);
    }
}
