/*
 * Shows a single record's location on a Baidu map. init reads the LAT, LNG and ACT extras, then
 * centres the map and adds a marker only when both coordinates are non-negative. It also registers
 * listeners: tapping the marker opens an info window with ACT wrapped every 20 characters, and
 * tapping the map or a POI closes it. The lifecycle overrides forward pause, resume and destroy to
 * the MapView, keeping it in step with the activity.
 */
package com.melnetor.aphone.car;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.R;

public class ViolateMapActivity extends BaseActivity {

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private TextView mTitle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.violate_map_activity);
		mMapView = (MapView) findViewById(R.id.mapView);
		mBaiduMap = mMapView.getMap();
		mTitle = (TextView) findViewById(R.id.title_bar);
		mTitle.setText("违章详情");
		init();
	}
	
	private void init() {
		Intent intent = getIntent();
		// -1 is the default for a missing extra; the >= 0 check then skips centring and the
		// marker, and it also rejects any negative coordinate.
		double lat = intent.getDoubleExtra("LAT", -1);
		double lng = intent.getDoubleExtra("LNG", -1);
		final String act = intent.getStringExtra("ACT");
		if (lat >= 0 && lng >= 0) {
			LatLng point = new LatLng(lat, lng);
			MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(point); 
			mBaiduMap.animateMapStatus(status);
			MarkerOptions options = new MarkerOptions()
									.position(point)
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.find_car));
			mBaiduMap.addOverlay(options);
		}
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				View view = LayoutInflater.from(ViolateMapActivity.this).inflate(R.layout.vio_pop_view, null);
				view.setPadding(10, 10, 10, 10);
				TextView name = (TextView) view.findViewById(R.id.car_licence);
				String actBrk = "";
				if (!TextUtils.isEmpty(act)) {
					// wrap the description into lines of 20 characters
					int len = act.length();
					// count is the ceiling of len/20, so 45 characters give 3. The loop appends
					// characters 0-19 and 20-39, each followed by a newline, and the tail 40-44 is
					// appended without one; 20 characters give count 1, so the text is kept whole.
					int count = (len + 19) / 20;
					StringBuffer sb = new StringBuffer();
					int i = 1;
					for (; i < count; i++) {
						sb.append(act.substring((i - 1) * 20, i * 20));
						sb.append("\n");
					}
					sb.append(act.substring((i - 1) * 20));
					actBrk = sb.toString();
				}
				name.setText(actBrk);
				LatLng point = marker.getPosition();
				// The window is anchored at the tapped marker's position with a fixed vertical
				// offset, and returning true consumes the click.
				InfoWindow mInfoWindow = new InfoWindow(view, point, -141);
				mBaiduMap.showInfoWindow(mInfoWindow);
				return true;
			}
		});
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				mBaiduMap.hideInfoWindow();
			}

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				mBaiduMap.hideInfoWindow();
				return false;
			}
		});
	}
	@Override
	public void onPause() {
		// Each lifecycle call is forwarded to the MapView before the superclass runs, and only
		// when the view was found.
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}
	@Override
	public void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}
	@Override
	public void onDestroy() {
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		super.onDestroy();
	}
	
}
