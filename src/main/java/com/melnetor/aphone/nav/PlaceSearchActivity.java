/*
 * Abstract screen that geocodes a typed place name within one city. The search button trims the
 * query and sends it to the GeoCoder, using the DEFAULT_CITY extra or else the stored city. A
 * successful answer is kept and shown in the result view. Tapping that view hands the query text,
 * the result's address and its location to the subclass's onChoose. The GeoCoder lives from
 * onCreate until onDestroy.
 */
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
import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.MainActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.UserModel;

/**
 * 在默认城市中搜索地点的界面基类, 选中搜索结果后交给子类处理.
 */
public abstract class PlaceSearchActivity extends BaseActivity implements OnGetGeoCoderResultListener {
	
	private EditText mQuery;
	private View mResultView;
	private GeoCoder mSearch;
	/**
	 * City given to every geocode request. It stays null when neither the extra nor a stored city
	 * exists.
	 */
	private String mCity;
	/**
	 * Query of the latest search, shown as the result name once the answer arrives.
	 */
	private String mName;
	/**
	 * Last successful result. It is set before the result view is made visible, and a failed
	 * search hides the view but keeps the old value.
	 */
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
				// The answer arrives through onGetGeoCodeResult, because this activity was
				// registered as the listener.
				mSearch.geocode(new GeoCodeOption().city(mCity).address(mName));
			}
		});
		mResultView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is read from the displayed text, which holds the query that produced
				// mResult.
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
		// A null result or any error code hides the result view, so an earlier result can't be
		// chosen.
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
	
	@Override
	public void onDestroy() {
		// The searcher is released before the activity finishes its own teardown.
		mSearch.destroy();
		super.onDestroy();
	}
}
