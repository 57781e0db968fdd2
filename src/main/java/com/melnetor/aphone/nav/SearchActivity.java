/*
 * Search screen subclass that sends the chosen place to the car as a navigation destination. The
 * request carries longitude, latitude and the URL-encoded address and name.
 */
package com.melnetor.aphone.nav;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.utils.CommonUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 搜索目的地并发送到车上.
 */
public class SearchActivity extends PlaceSearchActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title_bar)).setText("搜索目的地");
	}
	
	@Override
	protected void onChoose(String name, String addr, LatLng location) {
		String url = "https://cloud.service.example/cloud/start_nav.api?token=" + UserModel.getToken(this)
				+ "&lng=" + location.longitude + "&lat=" + location.latitude
				+ "&addr=" + URLEncoder.encode(addr) + "&addrname=" + URLEncoder.encode(name)
				+ CommonUtil.getCommonParams(this);
		// Success only shows a toast and leaves the screen open, so another destination can be
		// searched and sent.
		request(url, "发送位置失败，请稍后重试", new OnResult() {
			@Override
			public void onResult(JSONObject result) {
				Toast.makeText(SearchActivity.this, "发送位置信息成功", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
