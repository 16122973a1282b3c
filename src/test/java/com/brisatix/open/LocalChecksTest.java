package com.brisatix.open;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.brisatix.open.common.Config;
import com.brisatix.open.common.Context;
import com.brisatix.open.util.Base64Util;
import com.brisatix.open.util.CipherUtil;
import com.brisatix.open.util.DecrytAndSignCheckUtil;
import com.brisatix.open.util.SM2DecryAndEncryUtil;
import com.security.gm.Utils;
import com.security.gm.sm2.SM2Util;
import com.security.gm.sm4.SM4Utils;

import gateway.GatewayStub;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 无需网关的检查：init参数、Base64、字段加解密、返回报文验签、文件下载报文 */
class LocalChecksTest {
    private static Properties settings;

    @BeforeAll
    static void loadKeys() throws Exception {
        settings = GatewayStub.settings();
    }

    @Test
    void initRefusesBlankArgumentOrNullKey() {
        SDK sdk = new SDK();
        String priKey = settings.getProperty("callerPrivateKey");
        String pubKey = settings.getProperty("gatewayPublicKey");
        SDKException blank = assertThrows(SDKException.class, () -> sdk.init("app", " ", priKey, pubKey, "http://localhost"));
        assertEquals("必传参数不能为空", blank.getMessage());
        SDKException nullKey = assertThrows(SDKException.class, () -> sdk.init("app", "secret", (PrivateKey) null, (PublicKey) null, "http://localhost"));
        assertEquals("必传参数不能为空", nullKey.getMessage());
    }

    @Test
    void base64RoundTrip() throws Exception {
        byte[] bytes = "Base64 往返 \u0000\u00ff".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(bytes, Base64Util.decode(Base64Util.encode(bytes)));
    }

    @Test
    void fieldEncryptThenDecryptGivesTextBack() {
        String cipher = SM2DecryAndEncryUtil.FieldEncrypt("身份证号110101", settings.getProperty("callerPublicKey"));
        assertEquals("身份证号110101", SM2DecryAndEncryUtil.FieldDecrypt(cipher, settings.getProperty("callerPrivateKey")));
        String blank = SM2DecryAndEncryUtil.FieldEncrypt(" ", settings.getProperty("callerPublicKey"));
        assertEquals("", blank);
        assertEquals("", SM2DecryAndEncryUtil.FieldDecrypt(blank, settings.getProperty("callerPrivateKey")));
        assertEquals("", SM2DecryAndEncryUtil.FieldDecrypt(null, settings.getProperty("callerPrivateKey")));
    }

    @Test
    void replySignedWithAnotherKeyIsRefused() throws Exception {
        Context ctx = new Context();
        ctx.setAeskey(CipherUtil.getRandom());
        ctx.setIv(CipherUtil.getRandom());
        SM4Utils sm4 = new SM4Utils();
        sm4.secretKey = ctx.getAeskey();
        sm4.iv = ctx.getIv();
        sm4.hexString = true;
        String sign = SM2Util.getInstance().sign(Utils.hexStringToBytes(settings.getProperty("callerPrivateKey")),
            "{\"amount\":\"100\"}".getBytes(StandardCharsets.UTF_8)).getSm2_signForSoft();
        JSONObject reply = new JSONObject();
        reply.put("code", "000000");
        reply.put("result", sm4.encryptData_CBC("{\"amount\":\"100\",\"sign\":\"" + sign + "\"}"));
        ctx.setResponseData(reply);
        Config conf = new Config().setSMZBPubKey(settings.getProperty("gatewayPublicKey"));
        SDKException e = assertThrows(SDKException.class, () -> DecrytAndSignCheckUtil.process(ctx, conf));
        assertEquals("SM2验签异常！", e.getMessage());
    }

    @Test
    void downloadReplyWithoutBase64IsRefused() {
        SDKException e = assertThrows(SDKException.class,
            () -> Base64Util.FileBASE64Decode("{\"code\":\"000000\",\"result\":[{\"fileId\":\"f1\"}]}", "unused.bin"));
        assertEquals("未获取到文件，请检查报文是否存入文件流...", e.getMessage());
    }
}
