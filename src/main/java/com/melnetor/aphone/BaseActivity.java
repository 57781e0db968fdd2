/*
 * Base class for screens that keeps one progress dialog and runs GET requests through it.
 * request() shows the dialog, sends an asynchronous GET with the xUtils HttpUtils and hides the
 * dialog on either outcome. It passes the parsed JSON to the OnResult callback only when the
 * reply's "result" field is true. Any other reply, or a network failure, shows a toast with the
 * server's "msg" or the caller's fallback text.
 */
package com.melnetor.aphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.melnetor.aphone.utils.CommonUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

/**
 * 所有界面的基类, 提供加载框.
 */
public class BaseActivity extends Activity {
	
	/**
	 * Created on the first showLoading() and reused afterwards, so repeated calls show the same
	 * dialog.
	 */
	private ProgressDialog mLoading;
	
	/**
	 * 服务器返回成功时的处理.
	 */
	public interface OnResult {
		void onResult(JSONObject result);
	}
	
	public void showLoading() {
		if (mLoading == null) {
			mLoading = new ProgressDialog(this);
			mLoading.setMessage("加载中...");
		}
		mLoading.show();
	}
	
	public void hideLoading() {
		if (mLoading != null) {
			mLoading.dismiss();
		}
	}
	
	/**
	 * 关闭加载框并结束当前界面.
	 */
	public void clear() {
		hideLoading();
		finish();
	}
	
	/**
	 * GET请求, 请求时显示加载框; 服务器返回成功时交给done, 否则提示服务器的信息或fail.
	 */
	protected void request(String url, final String fail, final OnResult done) {
		showLoading();
		new HttpUtils().send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				hideLoading();
				JSONObject obj = null;
				// A body that isn't valid JSON leaves obj null, and a null obj takes the toast
				// branch below.
				try {
					obj = new JSONObject(responseInfo.result);
				} catch (Exception e) {
				}
				if (obj != null && obj.optBoolean("result")) {
					done.onResult(obj);
				} else {
					// getError gives null for a null object or a missing "msg", so a reply of
					// {"result":false} toasts the caller's fail text.
					String msg = CommonUtil.getError(obj);
					Toast.makeText(BaseActivity.this, msg == null ? fail : msg, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// Transport or HTTP errors ignore any server text and always show fail.
				hideLoading();
				Toast.makeText(BaseActivity.this, fail, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
