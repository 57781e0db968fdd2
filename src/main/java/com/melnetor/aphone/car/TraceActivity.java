/*
 * Hosts a web page in a WebView, loaded once in onCreate from a URL built from the device id and
 * the stored login token. If either value is null, a toast is shown and nothing is loaded. The
 * WebViewClient keeps link navigation inside the same view, and the chrome client drives the
 * progress bar. onBackPressed steps back through the WebView's history before leaving the
 * activity.
 */
package com.melnetor.aphone.car;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.BuildConfig;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.utils.CommonUtil;

public class TraceActivity extends BaseActivity {
	public static final String TAG = "TraceActivity";
	private WebView mWebView;
	private TextView mTitle;
	private ProgressBar mProgressBar;
	private View mBackBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trace_view_activity);
		mWebView = (WebView) findViewById(R.id.trace_web_view);
		mTitle = (TextView) findViewById(R.id.title_bar);
		mProgressBar = (ProgressBar) findViewById(R.id.trace_progress_bar);
		mBackBtn = findViewById(R.id.back_image);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This calls the superclass handler directly, so the title-bar back button closes
				// the activity without stepping back through WebView history as the overridden
				// onBackPressed does.
				TraceActivity.super.onBackPressed();
			}
		});
		mTitle.setText("行车轨迹");
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView the app handled the URL; the explicit loadUrl
				// then opens it in this same view.
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides at 100, and any lower value shows it again, so each new navigation
				// brings it back.
				if (newProgress == 100) {
					mProgressBar.setVisibility(View.GONE);
				} else {
					mProgressBar.setVisibility(View.VISIBLE);
					mProgressBar.setProgress(newProgress);
				}
			}
		});
		String did = CommonUtil.getDeviceId(this);
		if (BuildConfig.DEBUG) {
			Log.d(TAG, "did = " + did);
		}
		// The token is only read once a device id exists; a null id ends here with a toast.
		if (did == null) {
			Toast.makeText(TraceActivity.this, "请使用手机登录", Toast.LENGTH_SHORT).show();
		} else {
			String token = UserModel.getToken(this);
			if (BuildConfig.DEBUG) {
				Log.d(TAG, "token = " + (token == null ? "null" : "***"));
			}
			if (token == null) {
				Toast.makeText(TraceActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
			} else {
				if (BuildConfig.DEBUG) {
					// The debug log masks the token but prints the device id in full.
					Log.d(TAG, "url = " + "https://www.carapp.example/u/wx-track-point?token=***" + "&did=" + did + "&type=aphone");
				}
				mWebView.loadUrl("https://www.carapp.example/u/wx-track-point?token=" + token + "&did=" + did + "&type=aphone");
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onBackPressed() {
		// Back first walks the WebView history; only when there is none does default activity
		// handling run.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
