/*
 * Runs the SDK end to end against a gateway started once per class on a free port, using the
 * caller's own init and invoke calls. Each test builds its own SDK. File tests write their bytes
 * under a per-test temp directory. The SOCKS test clears the global proxy setting at the end so
 * that later tests post directly.
 */
package com.brisatix.open;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brisatix.open.util.Base64Util;
import com.brisatix.open.util.Constants;

import gateway.GatewayStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.util.Properties;

import javax.net.ServerSocketFactory;

import org.bbottema.javasocksproxyserver.SocksServer;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 每个任务经网关替身走一遍，调用方式与调用方相同 */
class GatewayJobsTest {
    /**
     * BUSINESS mixes non-ASCII text, a nested object, a number and a mixed array, so the echo
     * check covers all these shapes after encryption and back.
     */
    private static final String BUSINESS = "{\"name\":\"张三\",\"address\":{\"city\":\"北京\",\"zip\":100000},\"items\":[1,{\"id\":\"a\"}]}";
    private static final String REQUEST  = "{\"request\":" + BUSINESS + "}";

    private static Properties  settings;
    private static GatewayStub gateway;

    @TempDir
    Path dir;

    @BeforeAll
    static void startGateway() throws Exception {
        settings = GatewayStub.settings();
        // Port 0 lets the system choose a free port; getUrl reports the one actually bound.
        gateway = new GatewayStub(settings, 0);
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    private static SDK sdk(String url, String appSecretKey) throws Exception {
        SDK sdk = new SDK();
        sdk.init(settings.getProperty("appId"), appSecretKey, settings.getProperty("callerPrivateKey"), settings.getProperty("gatewayPublicKey"), url);
        return sdk;
    }

    private static SDK sdk(String url) throws Exception {
        return sdk(url, settings.getProperty("appSecretKey"));
    }

    /**
     * Compares parsed JSON, so key order and spacing in the reply don't matter. The raw reply is
     * used as the failure message.
     */
    private static void assertEchoed(String reply) {
        JSONObject json = JSON.parseObject(reply);
        assertEquals("000000", json.getString("code"), reply);
        assertEquals(JSON.parseObject(BUSINESS), json.getJSONObject("result"));
    }

    private static JSONObject fileRequest(String tranCode, String key, String value) {
        JSONObject req = new JSONObject();
        req.put("tranCode", tranCode);
        req.put(key, value);
        JSONObject reqData = new JSONObject();
        reqData.put("request", req);
        return reqData;
    }

    /**
     * The file name includes the trancode and the length, so uploads of different sizes in one
     * test don't overwrite each other.
     */
    private JSONObject upload(SDK sdk, String tranCode, byte[] content) throws Exception {
        Path file = Files.write(dir.resolve(tranCode + "-" + content.length + ".bin"), content);
        String reqData = fileRequest(tranCode, "base64", Base64Util.FileBASE64Encode(file.toString())).toJSONString();
        return JSON.parseObject(sdk.invoke(reqData, "FileService"));
    }

    @Test
    void callServiceEchoesRequest() throws Exception {
        // System.out is restored in finally, so a failing call cannot leave it redirected for
        // other tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEchoed(sdk(gateway.getUrl()).invoke(REQUEST, "queryCustomer"));
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString().contains(settings.getProperty("appSecretKey")), "请求明文不应打印到标准输出");
    }

    @Test
    void initWithKeyObjects() throws Exception {
        // Builds key objects from the same hex values: the private scalar is parsed in base 16 and
        // the public point is decoded on sm2p256v1. This path must give the same echo as the init
        // that takes strings.
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        KeyFactory factory = KeyFactory.getInstance("EC", new BouncyCastleProvider());
        SDK sdk = new SDK();
        sdk.init(settings.getProperty("appId"), settings.getProperty("appSecretKey"),
            factory.generatePrivate(new ECPrivateKeySpec(new BigInteger(settings.getProperty("callerPrivateKey"), 16), spec)),
            factory.generatePublic(new ECPublicKeySpec(spec.getCurve().decodePoint(Hex.decode(settings.getProperty("gatewayPublicKey"))), spec)),
            gateway.getUrl());
        assertEchoed(sdk.invoke(REQUEST, "queryCustomer"));
    }

    @Test
    void tokenRefusedOrRenewed() throws Exception {
        SDK wrongSecret = sdk(gateway.getUrl(), "wrong-secret");
        assertEquals("获取token失败", assertThrows(SDKException.class, () -> wrongSecret.invoke(REQUEST, "queryCustomer")).getMessage());

        // The second gateway's tokens expire after one second, while the SDK's own window is 30
        // minutes. After the 1500 ms sleep, the second call succeeds only if the SDK gets a new
        // token once the stale one is refused.
        Properties shortLived = (Properties) settings.clone();
        shortLived.setProperty("tokenSeconds", "1");
        GatewayStub strict = new GatewayStub(shortLived, 0);
        try {
            SDK sdk = sdk(strict.getUrl());
            assertEchoed(sdk.invoke(REQUEST, "queryCustomer"));
            Thread.sleep(1500);
            assertEchoed(sdk.invoke(REQUEST, "queryCustomer"));
        } finally {
            strict.stop();
        }
    }

    @Test
    void requestChecks() throws Exception {
        SDK sdk = sdk(gateway.getUrl());
        // startsWith allows any text the message adds after the part that names the field.
        assertTrue(assertThrows(SDKException.class, () -> sdk.invoke("{\"request\":{\"name\":null}}", "queryCustomer"))
            .getMessage().startsWith("字段[name]值在报文中为null"));
        assertTrue(assertThrows(SDKException.class, () -> sdk.invoke("{\"request\":{\"items\":[{\"id\":\"a\"},null]}}", "queryCustomer"))
            .getMessage().startsWith("数组字段[items]存在null对象或者null字符串"));
        assertEquals("请求JSON数据缺少request节点！",
            assertThrows(SDKException.class, () -> sdk.invoke("{\"name\":\"张三\"}", "queryCustomer")).getMessage());
    }

    @Test
    void uploadWithinAndOverLimit() throws Exception {
        SDK sdk = sdk(gateway.getUrl());
        // 报表内容 is four CJK characters at three UTF-8 bytes each, which gives size 12.
        JSONObject reply = upload(sdk, "2001", "报表内容".getBytes("UTF-8"));
        assertEquals("000000", reply.getString("code"), reply.toJSONString());
        assertNotNull(reply.getJSONObject("result").getString("fileId"));
        assertEquals(12, reply.getJSONObject("result").getIntValue("size"));

        // 1,049,600 bytes is 1 MiB plus 1 KiB, just over the limit.
        SDKException over = assertThrows(SDKException.class, () -> upload(sdk, "2001", new byte[1024 * 1024 + 1024]));
        assertTrue(over.getMessage().startsWith("上传文件超出大小限制1M"), over.getMessage());

        // The gateway answers FILE-E-000001 when a trancode has no size limit configured. The test
        // expects that reply back as data, not as an exception.
        assertEquals("FILE-E-000001", upload(sdk, "2003", new byte[10]).getString("code"));
    }

    @Test
    void downloadWritesUploadedFile() throws Exception {
        SDK sdk = sdk(gateway.getUrl());
        byte[] content = "下载的文件".getBytes("UTF-8");
        String fileId = upload(sdk, "2001", content).getJSONObject("result").getString("fileId");
        String reply = sdk.invoke(fileRequest("2002", "fileId", fileId).toJSONString(), "FileService");
        Path out = dir.resolve("downloaded.bin");
        Base64Util.FileBASE64Decode(reply, out.toString());
        assertArrayEquals(content, Files.readAllBytes(out));
    }

    @Test
    void socks5Proxy() throws Exception {
        // The listener is bound before the SOCKS server is built, and the factory returns it for
        // every port, so the proxy port is known before start.
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        SocksServer socks = new SocksServer(listener.getLocalPort()).setFactory(new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket(int port) {
                return listener;
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog) {
                return listener;
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                return listener;
            }
        });
        // Closing the socket right after binding leaves a loopback port with nothing listening on
        // it.
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        SDK sdk = sdk(gateway.getUrl());
        socks.start();
        try {
            assertThrows(SDKException.class, () -> sdk.initSocksIpAndPort(null, listener.getLocalPort()));
            sdk.initSocksIpAndPort("127.0.0.1", closedPort);
            assertEquals("网络通讯异常", assertThrows(SDKException.class, () -> sdk.invoke(REQUEST, "queryCustomer")).getMessage());
            sdk.initSocksIpAndPort("127.0.0.1", listener.getLocalPort());
            assertEchoed(sdk.invoke(REQUEST, "queryCustomer"));
        } finally {
            socks.stop();
            // Clearing the static proxy here keeps later tests from posting through the stopped
            // server.
            Constants.setSocksIPAndPort(null, 0);
        }
    }

    @Test
    void httpProxy() throws Exception {
        // Names under .invalid never resolve, so the echo succeeds only if the request goes to the
        // configured HTTP proxy, which here is the gateway itself.
        SDK sdk = sdk("http://gateway.invalid");
        URI proxy = URI.create(gateway.getUrl());
        sdk.getConfig().setProxyHost(proxy.getHost()).setProxyPort(proxy.getPort());
        assertEchoed(sdk.invoke(REQUEST, "queryCustomer"));
    }
}
