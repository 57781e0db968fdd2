// Stand-in for xUtils 2's HttpUtils: one HTTP request per send, made with HttpURLConnection.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests on a background thread; the callback runs on the main thread.
 */
public class HttpUtils {

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Calls onStart, then onSuccess with the body of a 2xx reply or onFailure.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url,
			final RequestCallBack<String> callBack) {
		mHandler.post(callBack::onStart);
		new Thread(() -> {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod(method.name());
				if (method == HttpRequest.HttpMethod.POST) {
					conn.setDoOutput(true);
					conn.getOutputStream().close();
				}
				int code = conn.getResponseCode();
				if (code / 100 != 2) {
					fail(callBack, "HTTP " + code);
					return;
				}
				try (InputStream in = conn.getInputStream()) {
					ResponseInfo<String> info = new ResponseInfo<String>(
							new String(in.readAllBytes(), StandardCharsets.UTF_8));
					mHandler.post(() -> callBack.onSuccess(info));
				}
			} catch (IOException e) {
				fail(callBack, e.toString());
			}
		}).start();
	}

	private void fail(final RequestCallBack<String> callBack, final String msg) {
		mHandler.post(() -> callBack.onFailure(new HttpException(msg), msg));
	}
}
