/*
 * Turns a raw service response in the context into a decrypted, signature-checked JSON object. It
 * decrypts the "result" field with SM4-CBC, using the key and IV the context carries (the same
 * pair SignAndEncryptUtil.process uses to encrypt the request). It then verifies the SM2 signature
 * against the configured public key. On success the context's response data is replaced and
 * returned as text.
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

import org.bouncycastle.math.ec.ECPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @desc brisatix 返回数据解密验签
 *
 */

public class DecrytAndSignCheckUtil
{

  private static final Logger log = LoggerFactory.getLogger(DecrytAndSignCheckUtil.class);

  public static String process(Context ctx, Config conf)
  {
    if (log.isDebugEnabled())
    {
      log.debug("DecrytAndSignCheckUtil is invoked!");
    }
    JSONObject json = ctx.getResponseData();
    if (log.isDebugEnabled())
    {
      log.info("解密前报文：" + json);
    }
    // When JDEncryStatus is "Y", the JDEncry text becomes the response as-is. Decryption and
    // signature checking are skipped.
    if(json.getString("JDEncryStatus") != null){
      if("Y".equals(json.getString("JDEncryStatus"))){
        JSONObject jdjson = JSONObject.parseObject(json.getString("JDEncry"));
		ctx.setResponseData(jdjson);  
        return json.getString("JDEncry");
      }
    }

    // 获取返回的报文
    String dataKey = "result";
    SM4Utils sm4 = new SM4Utils();
    sm4.secretKey = ctx.getAeskey();
    sm4.hexString = true;
    sm4.iv = ctx.getIv();
    String decryResult = sm4.decryptData_CBC(json.getString(dataKey));

    json.put(dataKey, JSON.parseObject(decryResult));
	  
    if (log.isDebugEnabled())
    {
      log.debug("解密后报文：" + json);
    }   
    // 提取验签数据
    String sign = (String) json.getJSONObject(dataKey).remove("sign");
    // 对报文按字典排序然后进行验签
    String jsonSort = JSON.toJSONString(json.getJSONObject(dataKey), SerializerFeature.MapSortField);

    ECPoint publicKey = SM2Util.getInstance().decodePubKey(Utils.hexStringToBytes(conf.getSMZBPubKey()));
    // A false verification throws inside this try, so it is caught below and replaced by the
    // generic "SM2验签异常" exception, like any other error here.
    try
    {
      SM2SignVO verify = SM2Util.getInstance().signVerify(publicKey.getEncoded(true), jsonSort.getBytes("utf-8"), Utils.hexStringToBytes(sign));
      if (!verify.isVerify())
      {
        throw new SDKException("SM2验签失败！");
      }
      if(log.isDebugEnabled()){
        log.debug("SM2验签成功！");
      }
    }
    catch (Exception e)
    {
      log.info("SDK国密验签异常:" + e);
      throw new SDKException("SM2验签异常！");
    }
    ctx.setResponseData(json);
    return json.toJSONString();
  }
}
