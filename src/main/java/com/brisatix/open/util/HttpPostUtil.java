/*
 * Sends the context's request JSON as an HTTP POST to the configured service and stores the parsed
 * JSON reply as the context's response data. post builds its own MyHttpClient and releases it
 * afterwards. postSockts takes its client from HttpClientFactory instead. Any signing and
 * encryption of the request must happen before either call, and DecrytAndSignCheckUtil reads the
 * response data these methods set.
 */
package com.brisatix.open.util;

import com.alibaba.fastjson.JSON;
import com.brisatix.open.SDKException;
import com.brisatix.open.common.Config;
import com.brisatix.open.common.Context;
import com.brisatix.open.https.MyHttpClient;
import com.brisatix.open.ss5.HttpClientFactory;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 发起服务请求
 *
 */
public class HttpPostUtil {
  private static final Logger log = LoggerFactory.getLogger(HttpPostUtil.class);

  /**
   * 构造HTTP post请求，并从远程HTTP服务上获取响应数据
   * 
   * @param ctx
   * @param conf
   */
  public static void post(Context ctx, Config conf) {
    log.debug("invoking service..." + ctx.getServiceId());
    HttpPost post = null;
	// File services use a different path prefix. For base URL "U" and service id "X", this gives
	// "U/api/SMEncry/X", or "U/fileapi/SMEncry/X" for a file service.
	if(ctx.isFileService()){
		post = new HttpPost(conf.getUrl() + "/fileapi/SMEncry" + "/" + ctx.getServiceId());
	}else{
		post = new HttpPost(conf.getUrl() + "/api/SMEncry" + "/" + ctx.getServiceId());
	}
    
    
    RequestConfig.Builder builder = RequestConfig.custom();
    // A value of -1 means unset, and the HttpClient default stays in effect.
    if (conf.getConnRequestTimeout() != -1) {
      builder.setConnectionRequestTimeout(conf.getConnRequestTimeout());
    }

    if (conf.getConnTimeout() != -1) {
      builder.setConnectTimeout(conf.getConnTimeout());
    }

    if (conf.getSocketTimeout() != -1) {
      builder.setSocketTimeout(conf.getSocketTimeout());
    }

    // A proxy is used only when the host is non-blank and the port is not -1.
    if (StringUtils.isNotBlank(conf.getProxyHost()) && -1 != conf.getProxyPort()) {
      HttpHost host = new HttpHost(conf.getProxyHost(), conf.getProxyPort());
      builder.setProxy(host);
    }

    post.setConfig(builder.build());

    post.setEntity(new StringEntity(ctx.getRequestData().toJSONString(), Consts.UTF_8));

    MyHttpClient client = new MyHttpClient(conf);

    CloseableHttpResponse resp = null;
    try {
      log.info("正在发送请求:" + ctx.getRequestData().toJSONString());
      // Any failure, including a reply that does not parse as JSON, is wrapped in
      // SDKException("网络通讯异常").
      resp = client.getHttpClient().execute(post);
      String data = EntityUtils.toString(resp.getEntity(), Consts.UTF_8);
      log.info("获取响应成功:" + data);
      ctx.setResponseData(JSON.parseObject(data));
    } catch (Exception e) {
      throw new SDKException("网络通讯异常", e);
    } finally {
      if (null != resp) {
        try {
          resp.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (null != client) {
        client.release();
      }
    }
  }

  /**
   * Works like post, but with a client obtained from HttpClientFactory.getInstance(). That client
   * is not released here, and only the response is closed.
   */
  public static void postSockts(Context ctx, Config conf) {
    log.info("invoking SS5 service..." + ctx.getServiceId());
    HttpPost httpPost=null;
    String data = null;
    CloseableHttpResponse response=null;
    CloseableHttpClient httpClient=null;
    try {
        httpClient = HttpClientFactory.getInstance().getHttpClient();
      if(ctx.isFileService()){
        httpPost = new HttpPost(conf.getUrl() + "/fileapi/SMEncry" + "/" + ctx.getServiceId());
      }else{
        httpPost = new HttpPost(conf.getUrl() + "/api/SMEncry" + "/" + ctx.getServiceId());
      }
    RequestConfig.Builder builder = RequestConfig.custom();
      if (conf.getConnRequestTimeout() != -1) {
          builder.setConnectionRequestTimeout(conf.getConnRequestTimeout());
        }

        if (conf.getConnTimeout() != -1) {
          builder.setConnectTimeout(conf.getConnTimeout());
        }

        if (conf.getSocketTimeout() != -1) {
          builder.setSocketTimeout(conf.getSocketTimeout());
        }

        if (StringUtils.isNotBlank(conf.getProxyHost()) && -1 != conf.getProxyPort()) {
          HttpHost host = new HttpHost(conf.getProxyHost(), conf.getProxyPort());
          builder.setProxy(host);
        }

       httpPost.setConfig(builder.build());
      httpPost.setEntity(new StringEntity(ctx.getRequestData().toJSONString(), Consts.UTF_8));
      log.info("正在发送请求ss5:" + ctx.getRequestData().toJSONString());
      response = httpClient.execute(httpPost);
      HttpEntity resEntity = response.getEntity();
      // Without an entity, data stays null and is passed to the JSON parser as null.
      if (resEntity != null) {
        data = EntityUtils.toString(resEntity, Consts.UTF_8);
      }
      log.info("获取响应成功ss5:" + data);
      ctx.setResponseData(JSON.parseObject(data));
    } catch (Exception e) {
      throw new SDKException("网络通讯异常", e);
    } finally {
      try {
        if (null != response) {
          response.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
