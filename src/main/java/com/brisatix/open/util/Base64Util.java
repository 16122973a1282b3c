/*
 * Converts between Base64 text and raw bytes, and between files on disk and Base64 text. The file
 * helpers work in opposite directions. FileBASE64Encode turns a local file into a Base64 string
 * for upload. FileBASE64Decode takes a JSON response, pulls the Base64 content out of it and
 * writes the bytes to a given path.
 */
package com.brisatix.open.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brisatix.open.SDKException;

import it.sauronsoftware.base64.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc Base64编码解码
 *
 */
public class Base64Util {
	private static final Logger log = LoggerFactory.getLogger(Base64Util.class);

	public static byte[] decode(String base64) throws Exception {
		return Base64.decode(base64.getBytes());
	}

	public static String encode(byte[] bytes) throws Exception {
		return new String(Base64.encode(bytes));
	}

	/**
	 * Reads the whole file into an array sized by available() with a single read call, then
	 * Base64-encodes it. A blank path throws SDKException before any file is opened.
	 */
	public static String FileBASE64Encode(String val) {
		if (StringUtils.isBlank(val)) {
			throw new SDKException("未获取到需要上传的文件，请检查报文是否正确...");
		}
		byte[] data = null;
		try (InputStream inputStream = new FileInputStream(val)) {
			data = new byte[inputStream.available()];
			inputStream.read(data);
		} catch (IOException e) {
			throw new SDKException("文件Base64转码异常：", e.getCause());
		}
		return new String(Base64.encode(data));
	}

	/**
	 * Does nothing, and returns silently, unless the response's "code" is exactly the string
	 * "000000". Only the first element of the "result" array is used, and its "base64" entry is
	 * decoded. The bytes are written to the path, replacing any existing file.
	 */
	public static void FileBASE64Decode(String respData, String path) {
		JSONObject ojson = JSONObject.parseObject(respData);
		if ("000000".equals(ojson.get("code"))) {
			if (log.isInfoEnabled()) {
				log.info("获取文件下载路径:" + path);
			}
			JSONArray array = ojson.getJSONArray("result");
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) array.get(0);
			String base64 = (String) map.get("base64");
			// A blank payload throws here, before any output file is created.
			if (StringUtils.isBlank(base64)) {
				throw new SDKException("未获取到文件，请检查报文是否存入文件流...");
			}
			try {
				byte[] b = Base64.decode(base64.getBytes());
				File file = new File(path);
				try (OutputStream outputStream = new FileOutputStream(file)) {
					outputStream.write(b);
				}
			} catch (Exception e) {
				throw new SDKException("文件下载失败:", e.getCause());
			}
			if (log.isInfoEnabled()) {
				log.info("文件下载完毕...:");
			}
		}
	}
}
