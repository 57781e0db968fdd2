/*
 * Login screen. When both fields are filled, it sends the URL-encoded phone and password to the
 * login endpoint through request(). On success the reply is stored with UserModel.storeLogin,
 * MainActivity is started and this screen finishes.
 */
package com.melnetor.aphone.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.MainActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.utils.CommonUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 登录页, 未登录的用户被带到这里.
 */
public class LandPageActivity extends BaseActivity {
	
	@ViewInject(R.id.phone_edit)
	private EditText mPhone;
	@ViewInject(R.id.password_edit)
	private EditText mPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.land_page_activity);
		ViewUtils.inject(this);
	}
	
	@OnClick(R.id.login_button)
	private void login(View view) {
		String phone = mPhone.getText().toString();
		String password = mPassword.getText().toString();
		// Only empty text is rejected. Nothing is trimmed, so whitespace is sent as typed.
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
			return;
		}
		String params = "phone=" + URLEncoder.encode(phone) + "&password="
				+ URLEncoder.encode(password) + CommonUtil.getCommonParams(this);
		request("https://passport.carapp.example/user/login.api?" + params, "登录失败", new OnResult() {
			@Override
			public void onResult(JSONObject result) {
				// The token and user data are written before the next screen starts.
				UserModel.storeLogin(LandPageActivity.this, result);
				startActivity(new Intent(LandPageActivity.this, MainActivity.class));
				finish();
			}
		});
	}
}
