/*
 * Blocking HTTP client built on HttpURLConnection. Both public methods go through request(), which
 * sets 10-second connect and read timeouts and writes an optional UTF-8 form body. It returns the
 * UTF-8 response text only for status 200. Any other status or any exception gives null, and the
 * finally block disconnects whenever a connection was opened.
 */
package com.melnetor.aphone.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步网络请求, 须在后台线程调用. 任何失败都返回null.
 */
public class Http {
	
	/**
	 * POST请求, body为空时不带请求体.
	 */
	public static String sendMsgToServer(String url, String body) {
		return request(url, "POST", body);
	}
	
	public static String getStringFromServer(String url) {
		return request(url, "GET", null);
	}
	
	private static String request(String url, String method, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (body != null) {
				// setDoOutput has to come before getOutputStream. The body is fully written before
				// the status is read.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("utf-8"));
				out.close();
			}
			// Any answer other than 200, including other 2xx codes, returns null without reading
			// the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// Copies the response in 4 KB chunks until read returns -1 at end of stream.
			while ((len = in.read(buf)) != -1) {
				data.write(buf, 0, len);
			}
			in.close();
			return data.toString("utf-8");
		} catch (Exception e) {
			LogUtil.e("http " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
