/*
 * Search screen subclass that saves the chosen place as a favourite address. It reads the command
 * and position extras that FavouriteActivity passes and sends an add or modify request with the
 * coordinates, title and address. On success it toasts, sets RESULT_OK and closes.
 */
package com.melnetor.aphone.fav;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.melnetor.aphone.R;
import com.melnetor.aphone.nav.PlaceSearchActivity;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.utils.CommonUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 选择常用地址: 修改家(位置0)或公司(位置1), 或添加其它地址, 保存成功后返回RESULT_OK.
 */
public class SelectAddrActivity extends PlaceSearchActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title_bar)).setText("选择地址");
	}
	
	@Override
	protected void onChoose(String name, String addr, LatLng location) {
		boolean mod = getIntent().getIntExtra(FavouriteActivity.CMD, FavouriteActivity.CMD_ADD) == FavouriteActivity.CMD_MOD;
		// When modifying, position 0 (home) maps to addr_type 1 and position 1 (work) maps to 2.
		// Adding always uses 3.
		int type = mod ? getIntent().getIntExtra(FavouriteActivity.POSITION, 0) + 1 : 3;
		// ts is whole seconds (milliseconds / 1000). Name and address are URL-encoded because they
		// can hold spaces or non-ASCII text.
		String url = "https://passport.service.example/user/set_addr.api?token=" + UserModel.getToken(this)
				+ "&addr_type=" + type + "&action=" + (mod ? "modify" : "add")
				+ "&lng=" + location.longitude + "&lat=" + location.latitude
				+ "&title=" + URLEncoder.encode(name) + "&addr=" + URLEncoder.encode(addr)
				+ "&ts=" + System.currentTimeMillis() / 1000 + CommonUtil.getCommonParams(this);
		request(url, "操作失败", new OnResult() {
			@Override
			public void onResult(JSONObject result) {
				Toast.makeText(SelectAddrActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
