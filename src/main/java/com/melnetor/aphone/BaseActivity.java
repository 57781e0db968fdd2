package com.melnetor.aphone;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 所有界面的基类, 提供加载框.
 */
public class BaseActivity extends Activity {
	
	private ProgressDialog mLoading;
	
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
}
