/*
 * Launch screen that decides where the user starts. When UserModel holds a token, it sends a login
 * request on a background AsyncTask and parses the JSON reply back on the main thread. mHandler
 * then opens MainActivity on success or LandPageActivity on failure. With no token, it goes
 * straight to LandPageActivity.
 */
package com.melnetor.aphone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melnetor.aphone.user.LandPageActivity;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.utils.CommonUtil;
import com.melnetor.aphone.utils.Http;
import com.melnetor.aphone.utils.LogUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LogoActivity extends BaseActivity {
	
	private static final int LOADING = 100;
	
	static final int FAIL = 101;
	
	static final int LOGIN = 102;
	
	/**
	 * Each handled code starts the next screen and then finishes this one, so Back does not return
	 * to the launch screen.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAIL:
				startActivity(new Intent(LogoActivity.this, LandPageActivity.class));
				finish();
				break;
			case LOGIN:
				startActivity(new Intent(LogoActivity.this, MainActivity.class));
				finish();
				break;
			default:
				break;
			}
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo_activity);
		
		if(UserModel.getToken(this) != null) {
		    login();
		}else{
		    startActivity(new Intent(this, LandPageActivity.class));
			finish();
		}
	}
	
	private void login() {
		String token = UserModel.getToken(this);
		if(token == null) {
			startActivity(new Intent(this, LandPageActivity.class));
			finish();
		} else {
			mHandler.sendEmptyMessage(LOADING);
			// The query string is the token followed by whatever CommonUtil.getCommonParams
			// appends.
			String param = String.format("token=%s", token);
			param += CommonUtil.getCommonParams(this);
			new LogInTask(this).execute(
    				"https://passport.carapp.example/user/login.api?" + param);
		}
	}
	

	private static class LogInTask extends AsyncTask<String, Void, 
	String> {
		
		/**
		 * Held weakly so a pending request does not keep a closed activity alive; if the activity
		 * has been collected, the result is dropped and no screen opens.
		 */
		private WeakReference<LogoActivity> mActivity;
		
		LogInTask(LogoActivity activity) {
			mActivity = new WeakReference<LogoActivity>(activity);
		}

		@Override
		protected String doInBackground(String... url) {
			return Http.sendMsgToServer(url[0], null);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			boolean fail = false;
			LogoActivity activity = mActivity.get();
			if (activity != null) {
				try {
					// A missing or non-JSON reply throws here and is treated as a failed login.
					JSONObject obj = new JSONObject(result);
					boolean ret = obj.optBoolean("result");
					if(ret) {
						// The message is handled only after this method returns, so storeLogin
						// runs before MainActivity starts; a storeLogin error is only logged and
						// does not turn the login into a failure.
						activity.mHandler.sendEmptyMessage(LOGIN);
						try {
							UserModel.storeLogin(activity, obj);
						}catch(Exception e) {
							LogUtil.e(e.toString());
						}
					}else {
						fail = true;
					}
				}catch(Exception e) {
					fail = true;
				}finally {
					if(fail)
						activity.mHandler.sendEmptyMessage(FAIL);
				}	
			}
		}
		
	}

}
