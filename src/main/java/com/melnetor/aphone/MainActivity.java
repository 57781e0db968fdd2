/*
 * Runs the home screen, which has a Baidu map and car, nearby-search and user-center pages that
 * the bottom tabs swap by changing view visibility. mCurrentPage, mCurrentTab and mCurrentText
 * record the page that is shown, the tab that is selected and the label that is highlighted. On
 * create it registers an SDK broadcast receiver, wires the views, starts location updates once a
 * second and quietly queries the car binding. The first location fix centres the map and
 * reverse-geocodes the city, and that city's code is then looked up in a downloaded or bundled
 * province/city JSON file. HTTP callbacks post message codes to mHandler, which chains the steps:
 * bind query, then car info, then car position, then drawing the car marker, a circle and a zoom
 * that covers both the car and the user.
 */
package com.melnetor.aphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.GroundOverlayOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.igexin.sdk.PushManager;
import com.melnetor.aphone.car.TraceActivity;
import com.melnetor.aphone.car.ViolateActivity;
import com.melnetor.aphone.car.WarningSettingActivity;
import com.melnetor.aphone.car.lock_machine.view.LockMachineActivity;
import com.melnetor.aphone.fav.FavouriteActivity;
import com.melnetor.aphone.nav.LocalOverlayManager;
import com.melnetor.aphone.nav.SearchActivity;
import com.melnetor.aphone.user.LandPageActivity;
import com.melnetor.aphone.user.ModCarInfoActivity;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.user.id.view.IdActivity;
import com.melnetor.aphone.utils.CommonUtil;
import com.melnetor.aphone.utils.LogUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页主界面.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, OnGetGeoCoderResultListener {
	/**
	 * Intent extra key that carries mCurrentCity to SearchActivity and FavouriteActivity; the
	 * value is null until reverse geocoding has succeeded.
	 */
	public static final String DEFAULT_CITY = "default_city";
	/**
	 * Message codes handled by mHandler; they only need to be distinct from each other.
	 */
	private static final int QUERY_BIND_OK = 1005;
	private static final int QUERY_BIND_FAIL = 1006;
	private static final int LOADING = 1007;
	private static final int CAR_INFO_FAIL = 1008;
	private static final int CAR_POS = 1009;
	private static final int CAR_POS_FAIL = 1010;
	private static final int AUTO_QUERY_BIND_OK = 1011;
	private static final int CAR_INFO_OK = 1012;
	private static final int LOGOUT_FAIL = 1013;
	/**
	 * Registered in initSdk and unregistered as the last step of onDestroy.
	 */
	private SDKReceiver mReceiver; // 注册网路广播监听
	private MapView mMapView;// 地图
	private BaiduMap mBaiduMap;// 百度地图
	/**
	 * Replaced by a new GeoCoder on each getCity call, and destroyed once a city is resolved or
	 * when the activity is destroyed.
	 */
	private GeoCoder mSearch = null;
	/**
	 * 最后定位的城市.
	 */
	private String mCurrentCity = null;
	/**
	 * 所在省份.
	 */
	private String mCurrentProvince = null;
	// 底部页签
	// 车载信息查询
	private View mTabCar;
	private View mCarPage;
	private TextView mTabCarText;
	// 用户中心
	private View mTabUser;
	private TextView mTabUserText;
	private View mUserPage;
	// 周边查询
	private View mTabFind;
	private TextView mTabFindText;
	private View mFindPage;
	private View mTabNav;
	private TextView mTabNavText;
	/**
	 * Label of the selected tab; each tab switch turns it grey before the new label turns red.
	 */
	private TextView mCurrentText;

	private View mCarModInfo;
	private View mCarSetting;
	private View mLockMachine;// 远程操作
	// 信息查询
	private View mCarQuery;
	private View mCarTrace;

	/**
	 * The one content view now visible; each tab switch hides it and shows the new page, but the
	 * map is kept when moving between the nav and find tabs.
	 */
	private View mCurrentPage;
	private View mCurrentTab;
	private View mSearchBar;
	private Button mFavouriteButton;// 收藏夹入口
	// cars
	private TextView mCarName;
	private TextView mCarLicence;

	/**
	 * 当前百度定位客户端.
	 */
	private LocationClient mLocClient;
	/**
	 * 当前是第几次定位.
	 */
	private int isFirstLoc = 0;
	/**
	 * 自动百度定位监听器.
	 */
	private MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * Car position from the last successful getCarPos; showPos and span read it.
	 */
	private LatLng mLatLng;
	/**
	 * Server last_time string; the marker click handler parses it as yyyy-MM-dd HH:mm:ss to work
	 * out elapsed time.
	 */
	private String carTime;
	/**
	 * Car marker drawn by showPos; it is removed before a new one is drawn and when returning to
	 * the nav tab.
	 */
	private Marker mLstMarker;
	/**
	 * User position, set only on the first location fix.
	 */
	private LatLng mPosited;// 当前定位坐标
	/**
	 * Holds the invisible markers that span uses only to fit the camera around the car and the
	 * user.
	 */
	private LocalOverlayManager manager;
	/**
	 * 圆形
	 */
	private OverlayOptions circle;

	/**
	 * Order matters: initMap must set mBaiduMap before locateUser configures the location layer,
	 * and the views must exist before getBindInfo's callbacks reach them. getBindInfo(true) runs
	 * silently, with no loading indicator and no failure prompt.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		initSdk();
		initMap();
		initFind();
		initUser();
		initCar();
		locateUser();
		getBindInfo(true);
		PushManager.getInstance().initialize(this.getApplicationContext());
		CommonUtil.setTag(this, UserModel.getUid(this));
	}

	/**
	 * Makes the map the default page and nav the selected tab; getProCode at the end downloads the
	 * city file only if it is not already on disk.
	 */
	private void initMap() {
		mMapView = (MapView) findViewById(R.id.mapView);
		mBaiduMap = mMapView.getMap();
		mCurrentPage = mMapView;
		mTabNav = findViewById(R.id.tab_nav);
		mTabNav.setOnClickListener(this);
		mTabNavText = (TextView) findViewById(R.id.tab_nav_text);
		mSearchBar = findViewById(R.id.search_bar_view);
		mSearchBar.setOnClickListener(this);
		mFavouriteButton = (Button) findViewById(R.id.favourite_float_button);
		mFavouriteButton.setOnClickListener(this);
		mTabNav.setSelected(true);
		mCurrentTab = mTabNav;
		mCurrentText = mTabNavText;
		// Tapping the car marker builds a popup with the stored licence and how long ago the car
		// last reported.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				View viewCache = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.pop_view, null);
				viewCache.setPadding(10, 10, 10, 10);
				TextView licence = (TextView) viewCache
						.findViewById(R.id.car_licence);
				licence.setText(UserModel.CarInfo.getLicence(MainActivity.this));
				TextView time = (TextView) viewCache.findViewById(R.id.car_time);
				// Stays 0 if carTime cannot be parsed (for example before any position arrives),
				// so the popup then shows 0 seconds.
				long showtime = 0;
				try {
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date last = format.parse(carTime);
					showtime = (System.currentTimeMillis() - last.getTime()) / 1000;
				} catch (Exception e) {
					LogUtil.e("parse " + e);
				}
				String timestr = showtime + "秒前";
				// Chooses the unit by elapsed seconds: 45 s stays seconds, 4000 s becomes
				// 4000/3600 = 1 hour, and exactly 86400 s fails the strict < test and shows 1 day.
				if (showtime <= 60) {
					timestr = showtime + "秒前";
				} else if (showtime > 60 && showtime <= 3600) {
					timestr = showtime / 60 + "分前";
				} else if (showtime > 3600 && showtime < 86400) {
					timestr = showtime / 3600 + "小时前";
				} else {
					timestr = showtime / 86400 + "天前";
				}
				time.setText(timestr);
				LatLng ll = marker.getPosition();
				LogUtil.v("########### lat = " + ll.latitude + " lon = "
						+ ll.longitude);
				// The -141 y offset lifts the window above the marker icon.
				InfoWindow mInfoWindow = new InfoWindow(viewCache, ll, -141);
				mBaiduMap.showInfoWindow(mInfoWindow);
				// Returning true consumes the click, so the map does no default marker handling.
				return true;
			}

		});
		// Any tap on the map or on a POI closes the car popup; the POI handler returns false so
		// the map still handles the POI itself.
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				mBaiduMap.hideInfoWindow();
				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				mBaiduMap.hideInfoWindow();
			}
		});
		getProCode();
	}

	private void initFind() {

		mTabFind = findViewById(R.id.tab_find);
		mTabFind.setOnClickListener(this);
		mTabFindText = (TextView) findViewById(R.id.tab_find_text);
		mFindPage = findViewById(R.id.find_page);
	}

	private void initUser() {
		mTabUser = findViewById(R.id.tab_user);
		mTabUser.setOnClickListener(this);
		mTabUserText = (TextView) findViewById(R.id.tab_user_text);
		mUserPage = findViewById(R.id.user_page);
		// Both user-page buttons are dispatched by onClick through their ids.
		findViewById(R.id.id_check_view).setOnClickListener(this);
		findViewById(R.id.logout_button).setOnClickListener(this);
	}

	private void initCar() {
		mTabCar = findViewById(R.id.tab_car);
		mTabCar.setOnClickListener(this);
		mCarPage = findViewById(R.id.car_page);
		mTabCarText = (TextView) findViewById(R.id.tab_car_text);
		mCarModInfo = findViewById(R.id.modify);
		mCarModInfo.setOnClickListener(this);
		mCarSetting = findViewById(R.id.warning_view);
		mCarSetting.setOnClickListener(this);
		mCarQuery = findViewById(R.id.violate_view);
		mCarQuery.setOnClickListener(this);
		mCarTrace = findViewById(R.id.trace_view);
		mCarTrace.setOnClickListener(this);
		mLockMachine = findViewById(R.id.lock_machine_view);
		mLockMachine.setOnClickListener(this);
		mCarName = (TextView) findViewById(R.id.car_nick_name);
		// Name and licence start from the stored car info; showCarPage and onResume later replace
		// the name with fixed text.
		mCarName.setText(UserModel.CarInfo.getCarName(this));
		mCarLicence = (TextView) findViewById(R.id.car_licence);
		mCarLicence.setText(UserModel.CarInfo.getLicence(this));
	}

	/**
	 * 车辆控制.
	 */
	private void showCarPage() {
		// The identity check makes a tap on the already selected tab do nothing; otherwise the old
		// page is hidden, selection moves, and the labels are recoloured (#969696 for inactive,
		// #df3132 for active).
		if (mCurrentTab != mTabCar) {
			mSearchBar.setVisibility(View.GONE);
			mFavouriteButton.setVisibility(View.GONE);
			mCarPage.setVisibility(View.VISIBLE);
			mCurrentPage.setVisibility(View.GONE);
			mCurrentPage = mCarPage;
			mCurrentTab.setSelected(false);
			mTabCar.setSelected(true);
			mCurrentTab = mTabCar;
			mCurrentText.setTextColor(Color.parseColor("#969696"));
			mTabCarText.setTextColor(Color.parseColor("#df3132"));
			mCurrentText = mTabCarText;
			mCarName.setText("您的爱车");
			// Re-reads the licence because getCarInfo may have saved new car info since startup.
			mCarLicence.setText(UserModel.CarInfo.getLicence(this));
		}
	}

	/**
	 * 用户中心.
	 * 
	 * @param v
	 */
	private void showUserPage(View v) {
		// Same swap pattern as showCarPage, for the user-center page.
		if (mCurrentTab != mTabUser) {
			mSearchBar.setVisibility(View.GONE);
			mFavouriteButton.setVisibility(View.GONE);
			mUserPage.setVisibility(View.VISIBLE);
			mCurrentPage.setVisibility(View.GONE);
			mCurrentPage = mUserPage;
			mCurrentTab.setSelected(false);
			mTabUser.setSelected(true);
			mCurrentTab = mTabUser;
			mCurrentText.setTextColor(Color.parseColor("#969696"));
			mTabUserText.setTextColor(Color.parseColor("#df3132"));
			mCurrentText = mTabUserText;
		}
	}

	/**
	 * 获取当前城市.
	 * 
	 * @param ptCenter
	 */
	private void getCity(LatLng ptCenter) {
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		// The result arrives asynchronously in onGetReverseGeoCodeResult; getCity is only called
		// for the first location fix.
		mSearch.setOnGetGeoCodeResultListener(this);
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
	}

	/**
	 * Nav and find both use the map, so views are swapped only when coming from the car or user
	 * page. Leaving the find tab also removes the car marker, the circle and the span markers
	 * drawn there.
	 */
	private void showNavPage(View v) {
		if (mCurrentTab != mTabNav) {
			mSearchBar.setVisibility(View.VISIBLE);
			mFavouriteButton.setVisibility(View.VISIBLE);
			if (mCurrentPage != mMapView) {
				mMapView.setVisibility(View.VISIBLE);
				mCurrentPage.setVisibility(View.GONE);
				mCurrentPage = mMapView;
			}
			mCurrentTab.setSelected(false);
			mTabNav.setSelected(true);
			mCurrentTab = mTabNav;
			mCurrentText.setTextColor(Color.parseColor("#969696"));
			mTabNavText.setTextColor(Color.parseColor("#df3132"));
			mCurrentText = mTabNavText;
			if (mLstMarker != null) {
				mLstMarker.remove();
			}
			if (circle != null) {
				// Once a circle has been drawn this clears every overlay on the map; circle is
				// never reset to null, so every later switch to nav clears the map again.
				mBaiduMap.clear();
			}
			if (manager != null) {
				manager.removeFromMap();
			}
		}
	}

	/**
	 * Shows the map without the search bar or favourites button; the car overlays are drawn later
	 * by showPos when the position query succeeds.
	 */
	private void showFindPage() {
		if (mCurrentTab != mTabFind) {
			mSearchBar.setVisibility(View.GONE);
			mFavouriteButton.setVisibility(View.GONE);
			if (mCurrentPage != mMapView) {
				mMapView.setVisibility(View.VISIBLE);
				mCurrentPage.setVisibility(View.GONE);
				mCurrentPage = mMapView;
			}
			mCurrentTab.setSelected(false);
			mTabFind.setSelected(true);
			mCurrentTab = mTabFind;
			mCurrentText.setTextColor(Color.parseColor("#969696"));
			mTabFindText.setTextColor(Color.parseColor("#df3132"));
			mCurrentText = mTabFindText;
		}
	}

	/**
	 * 百度地图相关功能.
	 */
	private void initSdk() {
		// Listens for two SDK action strings; SDKReceiver only logs them.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		mReceiver = new SDKReceiver();
		registerReceiver(mReceiver, iFilter);
	}

	/**
	 * 声明百度定位SDK的定位核心程序类
	 */
	private void locateUser() {
		// A 1000 ms scan span asks for a fix every second; bd09ll coordinates match the map's own
		// system, so fixes plot without conversion.
		mBaiduMap
				.setMyLocationConfigeration(new MyLocationConfiguration( // 设置定位图层配置信息
						MyLocationConfiguration.LocationMode.NORMAL, true, null));
		mBaiduMap.setMyLocationEnabled(true); // 开启定位图层
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * 添加一个图标.
	 * 
	 * @param id
	 *            - 图标文件ID
	 */
	private void addMark(int id) {
		LatLng point = new LatLng(39.963175, 116.400244);
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.red_button);
		OverlayOptions option = new MarkerOptions().position(point).icon(
				bitmap);
		mBaiduMap.addOverlay(option);
	}

	/**
	 * 添加覆盖物.
	 */
	private void addPop() {
		LatLng southwest = new LatLng(39.92235, 116.380338);
		LatLng northeast = new LatLng(39.947246, 116.414977);
		LatLngBounds bounds = new LatLngBounds.Builder().include(northeast)
				.include(southwest).build();
		BitmapDescriptor bdGround = BitmapDescriptorFactory
				.fromResource(R.drawable.red_button);
		OverlayOptions ooGround = new GroundOverlayOptions()
				.positionFromBounds(bounds).image(bdGround).transparency(0.8f);
		mBaiduMap.addOverlay(ooGround);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * 百度定位监听.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Each fix refreshes the blue location dot; the direction is fixed at 100 because no
			// compass data is used.
			if (location == null || mMapView == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			// Only the first fix (isFirstLoc going from 0 to 1) saves loc_lat and loc_lng as
			// strings, stores mPosited, pans the map and starts city lookup.
			if (isFirstLoc < 1 && location != null) {// 定位第二次时不执行
				isFirstLoc++;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				UserModel.setProperty(MainActivity.this, "loc_lat",
						location.getLatitude() + "");
				UserModel.setProperty(MainActivity.this, "loc_lng",
						location.getLongitude() + "");
				mPosited = ll;
				LogUtil.v("lat = " + ll.latitude + " lon = " + ll.longitude);
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				// 搜索当前城市
				getCity(new LatLng(location.getLatitude(), location
						.getLongitude()));
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * 构造广播监听类，监听 SDK key 验证以及网络异常广播
	 */
	public class SDKReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			// Both actions are logged the same way; nothing else reacts to them.
			if (s.equals("permission check error")) {
				LogUtil.e("sdk error");
			} else if (s.equals("network error")) {
				LogUtil.e("sdk error");
			}
		}
	}

	@Override
	public void onPause() {
		// The MapView has to follow the activity lifecycle, so it is paused before super.onPause
		// and resumed before super.onResume.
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
		// startPush runs on every resume, not only the first one.
		startPush();
		// Restores the fixed car-name text and the current licence while the car tab is showing.
		if (mCurrentTab == mTabCar) {
			mCarName.setText("您的爱车");
			mCarLicence.setText(UserModel.CarInfo.getLicence(this));
		}
	}

	private void startPush() {
		Intent intent = getIntent();
		// Reads the launching intent's from extra; when it is push, the find tab is shown without
		// starting the car queries.
		String from = intent.getStringExtra("from");
		if ("push".equals(from)) {
			showFindPage();
		}
	}

	@Override
	public void onDestroy() {
		// 退出时销毁定位
		if (mSearch != null) {
			mSearch.destroy();
		}
		if (mLocClient != null) {
			mLocClient.stop();
		}
		if (mBaiduMap != null) {
			mBaiduMap.setMyLocationEnabled(false);
		}
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		super.onDestroy();
		// 取消监听 SDK 广播
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		// Every click closes any open car popup before it is dispatched.
		if (mBaiduMap != null) {
			mBaiduMap.hideInfoWindow();
		}
		switch (v.getId()) {
		case R.id.search_bar_view:
			Intent sintent = new Intent(this, SearchActivity.class);
			// mCurrentCity may still be null here if geocoding has not finished.
			sintent.putExtra(MainActivity.DEFAULT_CITY, mCurrentCity);
			startActivity(sintent);
			break;
		case R.id.modify:
			Intent intent = new Intent(this, ModCarInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.warning_view:
			Intent warning = new Intent(this, WarningSettingActivity.class);
			startActivity(warning);
			break;
		case R.id.violate_view:
			Intent violate = new Intent(this, ViolateActivity.class);
			startActivity(violate);
			break;
		case R.id.trace_view:
			Intent trace = new Intent(this, TraceActivity.class);
			startActivity(trace);
			break;
		case R.id.lock_machine_view:
			Intent lock = new Intent(this, LockMachineActivity.class);
			startActivity(lock);
			break;
		case R.id.tab_nav:
			showNavPage(v);
			break;
		case R.id.tab_find:
			// With no stored cid, a visible bind query runs and the tab does not switch; if it
			// succeeds the cid is saved and the chain goes on to the car info and position
			// queries, so a later tap switches tabs.
			String cid = UserModel.getCid(this);
			if (cid != null) {// 查询车辆信息
				showFindPage();
				getCarInfo(false);
			} else {
				getBindInfo(false);
			}
			break;
		case R.id.tab_car:
			// Same cid gate as the find tab; when a cid exists the car page opens without any
			// network call.
			String carid = UserModel.getCid(this);
			if (carid != null) {// 显示车辆管理页面
				showCarPage();
			} else {
				getBindInfo(false);
			}
			break;
		case R.id.tab_user:
			showUserPage(v);
			break;
		case R.id.id_check_view:
			startActivity(new Intent(this, IdActivity.class));
			break;
		case R.id.logout_button:
			logout();
			break;
		case R.id.favourite_float_button:
			Intent fav = new Intent(this, FavouriteActivity.class);
			fav.putExtra(MainActivity.DEFAULT_CITY, mCurrentCity);
			startActivity(fav);
			break;
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// Only reports failure; a successful forward geocode result is not used.
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，获取城市信息失败",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(MainActivity.this, "抱歉，获取城市失败",
					Toast.LENGTH_LONG).show();
		} else {
			// Drops a trailing 市 from the city, so a four-character name ending in it keeps three
			// characters; province names get the same treatment, which covers municipalities whose
			// province name ends in 市.
			mCurrentCity = result.getAddressDetail().city;
			if (mCurrentCity != null && mCurrentCity.endsWith("市")) {
				mCurrentCity = mCurrentCity.substring(0,
						mCurrentCity.length() - 1);
			}
			mCurrentProvince = result.getAddressDetail().province;
			if (mCurrentProvince != null && mCurrentProvince.endsWith("市")) {
				mCurrentProvince = mCurrentProvince.substring(0,
						mCurrentProvince.length() - 1);
			}
			// The city code is looked up only when a province is known, because getSupportCities
			// matches the province first.
			if (mCurrentProvince != null) {
				saveCode(mCurrentProvince);
			}
			// The city is saved even when it is null.
			UserModel.saveCity(this, mCurrentCity);
			LogUtil.v("current city = " + mCurrentCity + " "
					+ mCurrentProvince);
			// After a city has been found the geocoder is not needed again; onDestroy still sees
			// the non-null field.
			if (mCurrentCity != null && mSearch != null) {
				mSearch.destroy();
			}
		}
	}

	/**
	 * 保存代号.
	 * 
	 * @param name
	 */
	private void saveCode(String name) {
		// Checks for a property stored under the province name; when none exists, getSupportCities
		// runs on a new background thread so file reading and JSON parsing stay off the UI thread.
		String currentcode = UserModel.getProperty(this, name);
		if (currentcode == null) {// 未保存
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					getSupportCities();
				}

			});
			thread.start();
		}
	}

	/**
	 * 从加载到本地的内容中读取各城市映射关系
	 */
	private void getSupportCities() {
		JSONObject obj = null;
		// Prefers the file that getProCode downloaded into internal storage, and falls back to the
		// bundled asset of the same name until that download exists.
		File file = new File(getFilesDir() + File.separator + "pro_names");
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = openFileInput("pro_names");
				// available() is used as the full file size, and the bytes are decoded as UTF-8
				// JSON; any error leaves obj null.
				int len = in.available();
				byte[] data = new byte[len];
				in.read(data);
				String str = new String(data, "utf-8");
				obj = new JSONObject(str);
			} catch (Exception e) {

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e2) {
					}
				}
			}
		} else {
			InputStream in = null;
			try {
				in = getAssets().open("pro_names");
				byte[] data = new byte[in.available()];
				in.read(data);
				String str = new String(data, "utf-8");
				obj = new JSONObject(str);
			} catch (Exception e) {

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e2) {
					}
				}
			}
		}
		// The expected shape is a province array of {province, province_code} objects and a city
		// object keyed by province code, each value an array of {city_name, city_code}. If obj is
		// null the first access throws, and the outer catch quietly saves nothing.
		try {
			JSONArray arr = obj.getJSONArray("province");
			int len = arr.length();
			String pcode = null;
			for (int i = 0; i < len; i++) {
				JSONObject pobj = (JSONObject) arr.get(i);
				String shortname = pobj.optString("province");
				LogUtil.e("++++++++ " + shortname);
				// The province must equal mCurrentProvince exactly, after the 市 stripping done in
				// onGetReverseGeoCodeResult.
				if (shortname.equals(mCurrentProvince)) {
					String procode = pobj.optString("province_code");
					LogUtil.e("find name " + procode);
					pcode = procode;
					break;
				}
			}
			if (pcode != null) {
				JSONObject carr = obj.optJSONObject("city");
				Iterator<String> iter = carr.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					// The loop walks the keys only to find the one that equals pcode; the matching
					// city's code is then stored under the city name.
					if (pcode.equals(key)) {
						JSONArray localarr = carr.getJSONArray(key);
						int locallen = localarr.length();
						for (int i = 0; i < locallen; i++) {
							JSONObject lobj = (JSONObject) localarr.get(i);
							String cityname = lobj.optString("city_name");
							LogUtil.e("******** " + cityname);
							if (cityname.equals(mCurrentCity)) {
								String findcode = lobj.optString("city_code");
								LogUtil.e("find current city " + findcode);
								UserModel.setProperty(this, mCurrentCity,
										findcode);
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 查询当前城市代号.
	 */
	private void getProCode() {
		// Downloads only while the file is missing, so a failed or rejected download leaves
		// nothing on disk and the next launch tries again.
		File file = new File(getFilesDir() + File.separator + "pro_names");
		if (file == null || !file.exists()) {// 从网络获取
			String params = CommonUtil.getCommonParams(this);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET, "http://cloud.service.example/cloud/peccancy/city.api?"
					+ params, new RequestCallBack<String>() {

				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject obj = new JSONObject(responseInfo.result);
						boolean got = obj.getBoolean("result");
						// The raw response body is written only when its result flag is true; any
						// failure is ignored.
						if (got) {// 保存到本地
							FileOutputStream out = null;
							try {
								out = openFileOutput("pro_names", MODE_PRIVATE);
								out.write(responseInfo.result.getBytes());
							} catch (Exception e) {
							} finally {
								if (out != null) {
									out.close();
								}
							}
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onStart() {
				}

				@Override
				public void onFailure(HttpException error, String msg) {
				}
			});
		}
	}

	/**
	 * 注销.
	 */
	public void logout() {
		// Without a stored token nothing happens and no loading indicator appears.
		final String token = UserModel.getToken(this);
		if (token != null) {
			showLoading();
			String format = "token=%s";
			String params = String.format(format, token)
					+ CommonUtil.getCommonParams(this);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET, "https://passport.service.example/user/logout.api?" + params,
					new RequestCallBack<String>() {

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							boolean fail = false;
							JSONObject result = null;
							String msg = null;
							try {
								result = new JSONObject(responseInfo.result);
								boolean got = result.optBoolean("result");
								// On success the stored user data is removed, the landing page
								// opens and this activity finishes; a false result sends
								// LOGOUT_FAIL with a null message, so the handler uses its default
								// text.
								if (got) {
									UserModel.remove(MainActivity.this);
									startActivity(new Intent(
											MainActivity.this,
											LandPageActivity.class));
									finish();
								} else {
									fail = true;
								}
							} catch (Exception e) {
								fail = true;
								// Only the parse-failure path tries to get a server error message
								// from the response.
								msg = CommonUtil.getError(result);
							} finally {
								if (fail) {
									mHandler.sendMessage(mHandler
											.obtainMessage(LOGOUT_FAIL, msg));
								}
							}
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							mHandler.sendEmptyMessage(LOGOUT_FAIL);
						}
					});
		}
	}

	/**
	 * 绑定信息.
	 */
	private void getBindInfo(final boolean auto) {
		// auto comes from onCreate (true) or from a tab tap (false); in auto mode no loading
		// indicator, failure prompt or toast is shown.
		final String token = UserModel.getToken(this);
		final String uid = UserModel.getUid(this);
		if (BuildConfig.DEBUG) {
			// 不输出令牌内容
			Log.d("main_activity", "token = " + (token != null ? "***" : null));
			Log.d("main_activity", "uid = " + uid);
		}
		if (token != null && uid != null) {
			if (!auto) {
				mHandler.sendEmptyMessage(LOADING);
			}
			String format = "token=%s&uid=%s";
			String params = String.format(format, token, uid)
					+ CommonUtil.getCommonParams(this);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET, "https://passport.service.example/user/query_bind.api?" + params,
					new RequestCallBack<String>() {

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							boolean fail = false;
							JSONObject result = null;
							String msg = null;
							try {
								result = new JSONObject(responseInfo.result);
								boolean got = result.optBoolean("result");
								// The success message is posted before the cid is saved; optString
								// gives an empty string when cid is missing, and that empty value
								// is still saved.
								if (got) {
									if (auto) {
										mHandler.sendEmptyMessage(AUTO_QUERY_BIND_OK);
									} else {
										mHandler.sendEmptyMessage(QUERY_BIND_OK);
									}
									try {
										String cid = result.optString("cid");
										UserModel.saveCid(MainActivity.this,
												cid);
									} catch (Exception e) {
										LogUtil.e(e.toString());
									}
								} else {
									fail = true;
								}
							} catch (Exception e) {
								fail = true;
								LogUtil.e(e.toString());
								msg = CommonUtil.getError(result);
							} finally {
								// Failures are reported only for manual queries; the silent
								// startup query ends without any UI.
								if (fail && !auto) {
									mHandler.sendMessage(mHandler
											.obtainMessage(QUERY_BIND_FAIL,
													msg));
								}
							}
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (!auto) {
								mHandler.sendEmptyMessage(QUERY_BIND_FAIL);
							}
						}
					});
		} else {
			if (!auto) {
				// Reached when no token or uid is stored and the query was started by a tap.
				Toast.makeText(MainActivity.this, "获取绑定信息失败", 2000).show();
			}
		}
	}

	/**
	 * 查询位置.
	 */
	private void getCarPos() {
		// The cid goes into the URL path and the token into the query string; both are required,
		// otherwise only a toast is shown.
		final String token = UserModel.getToken(this);
		final String cid = UserModel.getCid(this);
		if (token != null && cid != null) {
			showLoading();
			String format = "location/%s.api?token=%s";
			String params = String.format(format, cid, token)
					+ CommonUtil.getCommonParams(this);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET, "https://cloud.service.example/cloud/" + params,
					new RequestCallBack<String>() {

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							boolean fail = false;
							JSONObject result = null;
							String msg = null;
							try {
								result = new JSONObject(responseInfo.result);
								boolean got = result.optBoolean("result");
								// Success needs both a true result and a location object;
								// otherwise CAR_POS_FAIL carries a null message and the default
								// text is shown.
								if (got && result.optJSONObject("location") != null) {
									mHandler.sendEmptyMessage(CAR_POS);
									try {
										JSONObject pos = result
												.optJSONObject("location");
										if (pos != null) {
											// lat and lng become the car's LatLng, and last_time
											// is kept for the marker popup.
											mLatLng = new LatLng(pos.optDouble("lat"),
													pos.optDouble("lng"));
											carTime = result.optString("last_time");
										}
									} catch (Exception e2) {
									}
								} else {
									fail = true;
								}
							} catch (Exception e) {
								LogUtil.e(e.toString());
								fail = true;
								msg = CommonUtil.getError(result);
							} finally {
								if (fail) {
									mHandler.sendMessage(mHandler
											.obtainMessage(CAR_POS_FAIL, msg));
								}
							}
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							mHandler.sendEmptyMessage(CAR_POS_FAIL);
						}
					});
		} else {
			Toast.makeText(this, "寻找位置失败", 2000).show();
		}
	}

	/**
	 * 获取绑定车辆信息.
	 */
	private void getCarInfo(final boolean auto) {
		// auto is true only when called from AUTO_QUERY_BIND_OK: car info is then saved silently,
		// with no CAR_INFO_OK, so no position query follows. Manual calls continue to getCarPos
		// through CAR_INFO_OK.
		final String token = UserModel.getToken(this);
		final String cid = UserModel.getCid(this);
		if (token != null && cid != null) {
			if (!auto) {
				mHandler.sendEmptyMessage(LOADING);
			}
			String format = "token=%s&cid=%s";
			String params = String.format(format, token, cid)
					+ CommonUtil.getCommonParams(this);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET, "https://passport.service.example/user/query_car_info.api?" + params,
					new RequestCallBack<String>() {

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							boolean fail = false;
							JSONObject result = null;
							String msg = null;
							try {
								result = new JSONObject(responseInfo.result);
								boolean got = result.optBoolean("result");
								if (got) {
									if (!auto) {
										mHandler.sendEmptyMessage(CAR_INFO_OK);
									}
									try {
										JSONObject car = result
												.optJSONObject("car_info");
										UserModel.CarInfo info = new UserModel.CarInfo();
										// info.save runs even when car_info is missing, with the
										// fields left as a new CarInfo has them.
										if (car != null) {
											info.carname = car
													.optString("nickname");
											info.engine = car
													.optString("engine_num");
											info.shell = car
													.optString("chassis_num");
											info.licence = car
													.optString("licence_plate");
											
										}
										info.save(MainActivity.this);
									} catch (Exception e) {
										LogUtil.e(e.toString());
									}
								} else {
									fail = true;
								}
							} catch (Exception e) {
								LogUtil.e(e.toString());
								fail = true;
								msg = CommonUtil.getError(result);
							} finally {
								if (!auto && fail) {
									mHandler.sendMessage(mHandler
											.obtainMessage(CAR_INFO_FAIL, msg));
								}
							}
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (!auto) {
								mHandler.sendEmptyMessage(CAR_INFO_FAIL);
							}
						}
					});
		} else {
			if (!auto) {
				// A tap made with no token or cid reports CAR_INFO_FAIL with the default message.
				mHandler.sendEmptyMessage(CAR_INFO_FAIL);
			}
		}
	}

	/**
	 * Removes the previous marker, circle and span overlays, then draws the car icon and a
	 * 3000-metre circle. The fill 0x030000FF is blue with alpha 3, almost transparent, and the
	 * 1-pixel stroke is opaque blue.
	 */
	private void showPos(LatLng ll) {
		if (mLstMarker != null) {
			mLstMarker.remove();
		}
		if (circle != null) {
			mBaiduMap.clear();
		}
		if (manager != null) {
			manager.removeFromMap();
		}
		mLstMarker = (Marker) mBaiduMap.addOverlay(new MarkerOptions()//
				.position(ll)//
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.find_car)));
		circle = new CircleOptions().center(ll)//
				.radius(3000)//
				.fillColor(0x030000FF).stroke(new Stroke(1, 0xFF0000FF));
		mBaiduMap.addOverlay(circle);
		// span runs last so the zoom includes the marker just added.
		span();
	}

	private void span() {
		// A toast appears only when neither position is known; from showPos mLatLng is always set.
		if (mLatLng == null && mPosited == null) {
			Toast.makeText(this, "查找失败", 2000).show();
		} else {
			// The transparent markers give the manager points to fit without drawing anything
			// visible. With only the car known, the span covers the car alone.
			manager = new LocalOverlayManager(mBaiduMap);
			BitmapDescriptor pic = BitmapDescriptorFactory
					.fromResource(R.drawable.transparent);
			List<OverlayOptions> optionsList = new ArrayList<OverlayOptions>();
			if (mPosited != null) {
				OverlayOptions point1 = new MarkerOptions().position(mPosited)
						.icon(pic);
				optionsList.add(point1);
			}
			if (mLatLng != null) {
				OverlayOptions point2 = new MarkerOptions().position(mLatLng)
						.icon(pic);
				optionsList.add(point2);
			}
			manager.setData(optionsList);
			manager.addToMap();
			manager.zoomToSpan();
		}
	}

	/**
	 * Created as a field while the activity is built on the main thread, so every case runs on the
	 * UI thread and can touch views. msgres is shared between cases but is reset before each use.
	 */
	private Handler mHandler = new Handler() {
		String msgres = "";

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AUTO_QUERY_BIND_OK:
				// Hides a loading indicator even though the auto path never showed one, then saves
				// car info silently.
				hideLoading();
				getCarInfo(true);
				break;
			case CAR_POS:// 查询位置成功
				hideLoading();
				showPos(mLatLng);
				break;
			case CAR_POS_FAIL:
				msgres = "寻找位置失败";
				if (msg.obj != null) {
					msgres = (String) msg.obj;
				}
				hideLoading();
				Toast.makeText(MainActivity.this, msgres, 2000).show();
				break;
			case CAR_INFO_OK:
				hideLoading();
				// The car info step shown by LOADING is done; getCarPos shows its own loading
				// indicator.
				getCarPos();
				break;
			case CAR_INFO_FAIL:
				hideLoading();
				msgres = "获取车辆信息失败";
				if (msg.obj != null) {
					msgres = (String) msg.obj;
				}
				Toast.makeText(MainActivity.this, msgres, 2000).show();
				break;
			case QUERY_BIND_OK:
				hideLoading();
				getCarInfo(false);
				break;
			case LOGOUT_FAIL:
				hideLoading();
				String logout = "注销失败";
				if (msg.obj != null) {
					logout = (String) msg.obj;
				}
				Toast.makeText(MainActivity.this, logout, 2000).show();
				break;
			case QUERY_BIND_FAIL:
				hideLoading();
				// Ignores any server message in msg.obj and always shows the fixed bind prompt.
				CommonUtil.showWarning(MainActivity.this, "", "请先绑定", "确定");
				break;
			case LOADING:
				showLoading();
				break;
			default:
				break;
			}
		}
	};
}
