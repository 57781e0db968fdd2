/*
 * Fetches a list of records, each with a fine and points, for the stored car and city, and shows
 * them with their totals. init fills the plate header, starts a request for the stored city, then
 * sets up the adapter over mList. onResume rebuilds a row of city buttons from the current city
 * and a '#'-separated chosen-city string, and each button re-runs the query on click.
 * getViolateList checks its inputs, sends an xUtils GET, parses the JSON into a new list and
 * totals, and posts a Runnable that copies the result into mList and refreshes the totals and
 * empty view. Tapping a row opens ViolateMapActivity with its coordinates and text.
 */
package com.melnetor.aphone.car;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.LandPageActivity;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.utils.CommonUtil;
import com.melnetor.aphone.utils.LogUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViolateActivity extends BaseActivity {

	/**
	 * This list is shared with mAdapter and is only assigned once, in init; later updates clear
	 * and refill it in place, so the adapter always sees the same instance.
	 */
	private ArrayList<UserModel.Violate> mList;
	private ViolateAdapter mAdapter;
	
	@ViewInject(R.id.card_title)
	private TextView mLicence;
	@ViewInject(R.id.selected_city_container)
	private LinearLayout mCityContainer;
	@ViewInject(R.id.vialote_money)
	private ImageView mMoneyImg;
	@ViewInject(R.id.total_money)
	private TextView mMoneyText;
	@ViewInject(R.id.vialote_score)
	private ImageView mPointImg;
	@ViewInject(R.id.total_point)
	private TextView mPointText;
	@ViewInject(R.id.title_bar)
	private TextView mTitle;
	
	@ViewInject(R.id.violate_history_view)
	private ListView mListView;
	@ViewInject(R.id.empty_rec)
	private View emptyView;
	/**
	 * These totals cover the last parsed response; they are reset to 0 before each parse and read
	 * by the posted Runnable and by init's first labels.
	 */
	private int mTotalMoney = 0;
	private int mTotalPoint = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.violate_activity);
		ViewUtils.inject(this);
		mTitle.setText("违章列表");
		init();
	}
	
	/**
	 * citycode goes into the URL path. Each missing prerequisite shows a toast and returns before
	 * any request is sent; a missing token also opens LandPageActivity.
	 */
	private void getViolateList(String citycode){
		String token = UserModel.getToken(this);
		if(token==null){
			Toast.makeText(ViolateActivity.this, "未登录", 2000).show();
			Intent intent = new Intent(ViolateActivity.this,LandPageActivity.class);
			startActivity(intent);
			return;
		}
		String cid = UserModel.getCid(this);
		if(cid==null){
			Toast.makeText(ViolateActivity.this, "未绑定", 2000).show();
			return;
		}
		if(citycode==null){
			Toast.makeText(ViolateActivity.this, "查询城市为空", 2000).show();
			return;
		}
		String engno = UserModel.CarInfo.getEngine(ViolateActivity.this);
		if(engno==null){
			Toast.makeText(ViolateActivity.this, "发动机号为空", 2000).show();
			return;
		}
		String classo = UserModel.CarInfo.getShell(ViolateActivity.this);
		if(classo==null){
			Toast.makeText(ViolateActivity.this, "车架号为空", 2000).show();
			return;
		}
		String lpno = UserModel.CarInfo.getLicence(ViolateActivity.this);
		if(lpno==null){
			Toast.makeText(ViolateActivity.this, "车牌号为空", 2000).show();
			return;
		}
		// For example, plate A, engine E and frame F give licence_plate=A&engine=E&class=F, and
		// CommonUtil.getCommonParams is then appended to that.
		String urltail = "licence_plate=%s&engine=%s&class=%s";
		String url = String.format(urltail, lpno,engno,classo);
		url = url + CommonUtil.getCommonParams(ViolateActivity.this);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, "http://cloud.carapp.example/cloud/"+citycode+"/peccancy-list.api?" + url, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						
					}
					
					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// fail covers two cases: result false in the JSON, or any exception while
						// parsing, such as a missing peccancy object or lists array. Both end in
						// the same failure toast.
						boolean fail = false;
						try {
							JSONObject rc = new JSONObject(responseInfo.result);
							boolean blRet = rc.optBoolean("result");
							if (blRet) {
								JSONObject vio = rc.optJSONObject("peccancy");
								JSONArray array = vio.getJSONArray("lists");
								if (array != null) {
									int len = array.length();
										// The totals are reset before summing so that repeated
										// queries, such as tapping another city, don't add up;
										// fines 100 and 50 with points 3 and 0 give totals of 150
										// and 3.
										mTotalMoney = 0;
										mTotalPoint = 0;
										// Records are parsed into a fresh local list so that mList
										// is only touched inside the posted Runnable.
										final ArrayList<UserModel.Violate> list = new ArrayList<UserModel.Violate>();
										for (int i = 0; i < len; i++) {
											JSONObject one = (JSONObject) array.get(i);
											UserModel.Violate oneV = new UserModel.Violate();
											// The opt getters return defaults for missing keys (an
											// empty string, 0, or NaN for lat and lng) instead of
											// throwing.
											oneV.act = one.optString("act");
											oneV.area = one.optString("area");
											oneV.code = one.optString("code");
											oneV.date = one.optString("date");
											oneV.fen = one.optInt("fen");
											oneV.handled = one.optInt("handled");
											oneV.money = one.optInt("money");
											oneV.lat = one.optDouble("lat");
											oneV.lng = one.optDouble("lng");
											mTotalMoney += oneV.money;
											mTotalPoint += oneV.fen;
											list.add(oneV);
										}
										// post runs this block on the view's UI thread, where the
										// adapter and views may be changed.
										mListView.post(new Runnable() {
											
											@Override
											public void run() {
												mList.clear();
												mList.addAll(list);
												mAdapter.notifyDataSetChanged();
												// Each icon switches to its highlighted drawable
												// only when its total is positive. The empty view is
												// hidden if either total is positive and shown only
												// when both are zero or less, so records that carry
												// no fine and no points still show the empty view.
												if (mTotalMoney > 0) {
                                                    mMoneyImg.setImageResource(R.drawable.violate_money_sel);
                                                    emptyView.setVisibility(View.GONE);
												} else {
                                                    mMoneyImg.setImageResource(R.drawable.violate_money);
												}
												mMoneyText.setText("罚款：" + mTotalMoney);
												if (mTotalPoint > 0) {
                                                    mPointImg.setImageResource(R.drawable.violate_score_sel);
                                                    emptyView.setVisibility(View.GONE);
												} else {
                                                    mPointImg.setImageResource(R.drawable.violate_score);
												}
												mPointText.setText("扣分：" + mTotalPoint);
                                                if (mTotalPoint <= 0 && mTotalMoney <= 0) {
                                                    emptyView.setVisibility(View.VISIBLE);
                                                }
											}
										});
								}
							} else {
								fail = true;
							}
						} catch (Exception e) {
							fail = true;
						}
						if (fail) {
							Toast.makeText(ViolateActivity.this, "查询违章失败", 2000).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Network failures are only logged: no toast is shown and the current list
						// is left unchanged.
						LogUtil.e("error " + msg);
					}
				});
	}
	
	private void init(){
		String lpstr = UserModel.CarInfo.getLicence(this);
		String lp = lpstr==null?"":lpstr;
		this.mLicence.setText(lp);
		// The query code is looked up with getProperty, using the stored city name as its key; if
		// that yields null, getViolateList shows its empty-city toast.
		getViolateList(UserModel.getProperty(this, UserModel.getCity(ViolateActivity.this)));
		mList = new ArrayList<UserModel.Violate>();
		mAdapter = new ViolateAdapter(mList, this);
		mListView.setAdapter(mAdapter);
		mMoneyText.setText("罚款：" + mTotalMoney);
		mPointText.setText("扣分：" + mTotalPoint);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes mList directly, which matches the adapter's rows because both
				// use the same list; the extras are read back by ViolateMapActivity.
				UserModel.Violate v = mList.get(position);
				startActivity(new Intent(ViolateActivity.this, ViolateMapActivity.class)
						.putExtra("LAT", v.lat).putExtra("LNG", v.lng).putExtra("ACT", v.act));
			}
		});
	}
	@Override
	public void onResume(){
		super.onResume();
		// The old buttons are removed first because onResume runs on every return, for example
		// from ModCityActivity, and would otherwise add duplicates.
		if (mCityContainer != null)
			mCityContainer.removeAllViews();
		String str = UserModel.getCity(this);
		if (!TextUtils.isEmpty(str))
			setChoosenView(str);
		str = UserModel.getChosenCity(this);
		if (!TextUtils.isEmpty(str)) {
			// Element 0 of the split is skipped: "#A#B" splits into "", "A" and "B", and buttons
			// are made for A and B only.
			String[] array = str.split("#");
			for (int i = 1; i < array.length; i++) {
				setChoosenView(array[i]);
			}
		}
		
	}
	
	/**
	 * Adds a bordered text button for city name s; clicking it re-runs getViolateList with the
	 * code that getProperty maps s to.
	 */
	private void setChoosenView(final String s) {
		TextView cv = new TextView(this);
		cv.setBackgroundResource(R.drawable.stroke_button);
		cv.setTextColor(Color.parseColor("#df3132"));
		cv.setText(s);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The margin is in pixels.
		lp.rightMargin = 10;
		mCityContainer.addView(cv, lp);
		cv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getViolateList(UserModel.getProperty(ViolateActivity.this, s));
			}
		});
	}
	/**
	 * ViewUtils.inject in onCreate binds this to the modify_city view; when the user comes back,
	 * onResume redraws the city buttons from the updated choice.
	 */
	@OnClick(R.id.modify_city)
	private void modifyCity(View view){
		Intent intent = new Intent(this,ModCityActivity.class);
		startActivity(intent);
	}
	/**
	 * The row's child views are cached in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView title;
		public TextView subtitle;
		public TextView date;
		public TextView money;
		public TextView score;
		public ImageView moneyimg;
		public ImageView pointimg;
	}
	/**
	 * The adapter reads the list it was given live, so notifyDataSetChanged after changing mList
	 * is enough to refresh the rows.
	 */
	private class ViolateAdapter extends BaseAdapter {

		private Context mContext;
		private List<UserModel.Violate> mListViews;
		
		public ViolateAdapter(List<UserModel.Violate> list, Context context) {
			mListViews = list;
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return mListViews == null ? 0 : mListViews.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position rather than the record; click handling reads mList
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.violate_item_view,
						null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.name_text);
				holder.subtitle = (TextView) convertView.findViewById(R.id.address_text);
				holder.date = (TextView) convertView.findViewById(R.id.date_text);
				holder.money = (TextView) convertView.findViewById(R.id.money_text);
				holder.score = (TextView) convertView.findViewById(R.id.score_text);
				holder.moneyimg = (ImageView) convertView.findViewById(R.id.vialote_money);
				holder.pointimg = (ImageView) convertView.findViewById(R.id.vialote_score);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UserModel.Violate info = mListViews.get(position);
			if (info != null) {
				holder.title.setText(info.act);
				holder.subtitle.setText(info.area);
				holder.date.setText(info.date);
				holder.money.setText("" + info.money);
				holder.score.setText("" + info.fen);
				// Row icons follow the same rule as the totals: they are highlighted only for a
				// positive fine or point count.
				if (info.money > 0) {
					holder.moneyimg.setImageResource(R.drawable.violate_money_sel);
				} else {
					holder.moneyimg.setImageResource(R.drawable.violate_money);
				}
				if (info.fen > 0) {
					holder.pointimg.setImageResource(R.drawable.violate_score_sel);
				} else {
					holder.pointimg.setImageResource(R.drawable.violate_score);
				}
			}
			return convertView;
		}
	}
}
