/*
 * Prepares the context's request for sending. It signs the sorted "request" object with the
 * configured SM2 private key and puts the signature inside it. It then SM4-CBC-encrypts that
 * object with the context's key and IV, and adds the key and IV themselves, SM2-encrypted under
 * the configured public key. The context's request data is replaced, ready for HttpPostUtil.
 */
package com.brisatix.open.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.security.gm.Utils;
import com.security.gm.sm2.SM2SignVO;
import com.security.gm.sm2.SM2Util;
import com.security.gm.sm4.SM4Utils;
import com.brisatix.open.SDKException;
import com.brisatix.open.common.Config;
import com.brisatix.open.common.Context;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 签名并加密
 *
 */
public class SignAndEncryptUtil {
  private static final Logger log = LoggerFactory.getLogger(SignAndEncryptUtil.class);

  public static String process(Context ctx, Config conf) {
    if (log.isDebugEnabled()) {
      log.debug("SignAndEncryptUtil is invoked!");
    }

    JSONObject json = ctx.getRequestData();

    log.debug("{}", json);

    // 获取请求的报文
    String dataKey = "request";
    JSONObject data = json.getJSONObject(dataKey);
    if (log.isDebugEnabled()) {
      log.info("加密前报文：" + json.toJSONString());
    }
    // 对报文按字典排序然后进行签名
    String jsonSort = JSON.toJSONString(data, SerializerFeature.MapSortField);

    BigInteger SMPriKey = new BigInteger(Utils.hexStringToBytes(conf.getSMPriKey()));
    log.debug("加签报文为:{}", jsonSort);
    try {

      SM2SignVO signObj = SM2Util.getInstance().sign(SMPriKey.toByteArray(), jsonSort.getBytes("utf-8"));
      // The signature goes inside the request object, so it is encrypted along with the payload.
      // The response checker removes its own "sign" the same way before verifying.
      data.put("sign", signObj.getSm2_signForSoft());

    } catch (Exception e) {
      log.info("SDK国密加签失败:" + e);
      throw new SDKException("SDK国密加签失败");
    }

    // 加密报文
    SM4Utils sm4 = new SM4Utils();
    sm4.secretKey = ctx.getAeskey();
    sm4.hexString = true;
    sm4.iv = ctx.getIv();
    // The whole request object, including the sign, is serialized and encrypted. It replaces the
    // object as a ciphertext string.
    String encrypted = sm4.encryptData_CBC(json.getString(dataKey));

    json.put(dataKey, encrypted);

    try {
      // The SM4 key and IV travel SM2-encrypted under the configured public key so the receiver
      // can decrypt the request. Any failure becomes SDKException.
      json.put("aeskey", SM2Util.getInstance().encrypt(ctx.getAeskey(),
          SM2Util.getInstance().decodePubKey(Utils.hexStringToBytes(conf.getSMZBPubKey()))));
      json.put("iv", SM2Util.getInstance().encrypt(sm4.iv,
          SM2Util.getInstance().decodePubKey(Utils.hexStringToBytes(conf.getSMZBPubKey()))));
    } catch (Exception e) {
      log.info("SDK国密加密失败:" + e);
      throw new SDKException("国密SDK加密随机秘钥或向量失败");
    }

    if (log.isDebugEnabled()) {
      log.debug("加密后报文：" + json.toJSONString());
    }

    ctx.setRequestData(json);

    return json.toJSONString();
  }
}
