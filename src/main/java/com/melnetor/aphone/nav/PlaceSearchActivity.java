package com.melnetor.aphone.nav;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.MainActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.utils.CommonUtil;

import org.json.JSONObject;

/**
 * 在默认城市中搜索地点的界面基类, 选中搜索结果后交给子类处理.
 */
public abstract class PlaceSearchActivity extends BaseActivity implements OnGetGeoCoderResultListener {
	
	private EditText mQuery;
	private View mResultView;
	private GeoCoder mSearch;
	private String mCity;
	private String mName;
	private GeoCodeResult mResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_search_activity);
		mQuery = (EditText) findViewById(R.id.search_edit);
		mResultView = findViewById(R.id.result_view);
		mCity = getIntent().getStringExtra(MainActivity.DEFAULT_CITY);
		if (mCity == null) {
			mCity = UserModel.getCity(this);
		}
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mName = mQuery.getText().toString().trim();
				if (TextUtils.isEmpty(mName)) {
					Toast.makeText(PlaceSearchActivity.this, "请输入地址", Toast.LENGTH_SHORT).show();
					return;
				}
				mSearch.geocode(new GeoCodeOption().city(mCity).address(mName));
			}
		});
		mResultView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onChoose(((TextView) findViewById(R.id.result_name)).getText().toString(),
						mResult.getAddress(), mResult.getLocation());
			}
		});
	}
	
	/**
	 * 选中了搜索到的地点.
	 */
	protected abstract void onChoose(String name, String addr, LatLng location);
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			mResultView.setVisibility(View.GONE);
			Toast.makeText(this, "抱歉，未找到该地址", Toast.LENGTH_SHORT).show();
			return;
		}
		mResult = result;
		((TextView) findViewById(R.id.result_name)).setText(mName);
		((TextView) findViewById(R.id.result_addr)).setText(result.getAddress());
		mResultView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	}
	
	/**
	 * GET请求, 服务器返回成功时执行done, 否则提示服务器的信息或fail.
	 */
	protected void send(String url, final String fail, final Runnable done) {
		showLoading();
		new HttpUtils().send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				hideLoading();
				JSONObject obj = null;
				try {
					obj = new JSONObject(responseInfo.result);
				} catch (Exception e) {
				}
				if (obj != null && obj.optBoolean("result")) {
					done.run();
				} else {
					String msg = CommonUtil.getError(obj);
					Toast.makeText(PlaceSearchActivity.this, msg == null ? fail : msg, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				hideLoading();
				Toast.makeText(PlaceSearchActivity.this, fail, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		mSearch.destroy();
		super.onDestroy();
	}
}
