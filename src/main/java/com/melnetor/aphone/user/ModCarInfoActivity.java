/*
 * Edits the bound car's nickname, plate, engine number and chassis number. The fields start from
 * values cached in UserModel.CarInfo. On save it builds a CarInfo from the fields, requires a
 * plate, and sends all four with the token and cid. Only after the server accepts does it write
 * the CarInfo back to preferences and close.
 */
package com.melnetor.aphone.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.utils.CommonUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 修改绑定车辆的昵称, 车牌号, 发动机号和车架号.
 */
public class ModCarInfoActivity extends BaseActivity {
	
	@ViewInject(R.id.title_bar)
	private TextView mTitle;
	@ViewInject(R.id.car_nickname_edit)
	private EditText mNickname;
	@ViewInject(R.id.licence_edit)
	private EditText mLicence;
	@ViewInject(R.id.engine_edit)
	private EditText mEngine;
	@ViewInject(R.id.chassis_edit)
	private EditText mChassis;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mod_car_info_activity);
		ViewUtils.inject(this);
		mTitle.setText("修改车辆信息");
		// The getters return null when nothing is cached, and setText(null) shows an empty field.
		mNickname.setText(UserModel.CarInfo.getCarName(this));
		mLicence.setText(UserModel.CarInfo.getLicence(this));
		mEngine.setText(UserModel.CarInfo.getEngine(this));
		mChassis.setText(UserModel.CarInfo.getShell(this));
	}
	
	@OnClick(R.id.save_button)
	private void save(View view) {
		// Declared final so the success callback can save it once the reply arrives.
		final UserModel.CarInfo info = new UserModel.CarInfo();
		info.carname = mNickname.getText().toString();
		info.licence = mLicence.getText().toString();
		info.engine = mEngine.getText().toString();
		info.shell = mChassis.getText().toString();
		// Only the plate is required; the other three may be empty.
		if (TextUtils.isEmpty(info.licence)) {
			Toast.makeText(this, "请输入车牌号", Toast.LENGTH_SHORT).show();
			return;
		}
		// Placeholder order is token, cid, nickname, engine, chassis (shell), plate. The format
		// arguments below follow the same order.
		String format = "token=%s&cid=%s&nickname=%s&engine_num=%s&chassis_num=%s&licence_plate=%s";
		String params = String.format(format, UserModel.getToken(this), UserModel.getCid(this),
				URLEncoder.encode(info.carname), URLEncoder.encode(info.engine),
				URLEncoder.encode(info.shell), URLEncoder.encode(info.licence))
				+ CommonUtil.getCommonParams(this);
		request("https://passport.service.example/user/mod_car_info.api?" + params, "修改失败",
				new OnResult() {
					@Override
					public void onResult(JSONObject result) {
						// The local cache changes only on success, so a failed request keeps the
						// old values.
						info.save(ModCarInfoActivity.this);
						finish();
					}
				});
	}
}
