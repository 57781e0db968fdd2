/*
 * Lets the user pick cities from a province-then-city list and keeps the picks as removable chips
 * in mCityContainer, saved through UserModel as one '#'-separated string. Both lists come from the
 * "pro_names" JSON, read from the app's files directory when that file exists and from the bundled
 * asset otherwise. Provinces load on a background thread and reach the main thread through
 * mTitle.post; a province tap loads its cities synchronously. One MenuAdapter class serves both
 * lists and highlights the selected province.
 */
package com.melnetor.aphone.car;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.aphone.BaseActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.user.UserModel;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModCityActivity extends BaseActivity {
	
	/**
	 * A display name plus a code used as a lookup key; province codes key the "city" object of
	 * pro_names.
	 */
	public static class City {
		
		public String name;
		
		public String code;
	}
	
	private class ViewHolder {
		
		public TextView text;
	}
	
	/**
	 * Row layout comes from mLayout, and only menu_item rows, the province list, get the selected
	 * highlight.
	 */
	private class MenuAdapter extends BaseAdapter {
		
		private Context mContext;
		
		private ArrayList<City> mList;
		
		private int mLayout;
	
		public MenuAdapter(Context context, ArrayList<City> list, int layout) {
			this.mContext = context;
			this.mList = list;
			this.mLayout = layout;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row once and caches its TextView in a ViewHolder tag, which is reused for
			// recycled views.
			if(convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(mLayout,
						null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.item);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.text.setText(mList.get(position).name);
			if(mLayout == R.layout.menu_item) {
				// The selected province gets setting_bg and every other row is reset to the
				// selector, since a recycled view may still carry an old highlight.
				if(mSelect >= 0 && position == mSelect) {
					convertView.setBackgroundResource(R.color.setting_bg);
				}else {
					convertView.setBackgroundResource(
							R.drawable.gray_drawable_selector);
				}
			}
			
			return convertView;
		}
		
	}
	
	@ViewInject(R.id.title_bar)
	private TextView mTitle;
	
	@ViewInject(R.id.province_view)
	private ListView mListView;
	
	@ViewInject(R.id.city_view)
	private ListView mCityView;
	
	@ViewInject(R.id.sub_city)
	private View mSubCity;
	
	@ViewInject(R.id.location_city)
	private TextView mCurrentCity;
	
	@ViewInject(R.id.city_container)
	private LinearLayout mCityContainer;
	
	private ArrayList<City> mPlist;
	
	private ArrayList<City> mCityList;
	
	private MenuAdapter mProvinceAdapter;
	
	private MenuAdapter mCityAdapter;
	
	private Context mContext;
	
	/**
	 * Position of the tapped province, or -1 before any tap.
	 */
	private int mSelect = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mod_city_activity);
		ViewUtils.inject(this);
		mContext = this;
		mTitle.setText("省市列表");
		// init must run before the loader thread starts, because the thread's posted runnable
		// fills mPlist and notifies mProvinceAdapter.
		init();
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				getSupportCities();
			}
		}).start();
	}
	
	private void getSupportCities() {
		JSONObject obj = null;
		File file = new File(getFilesDir() + File.separator + "pro_names");
		if(file.exists()) {
			FileInputStream in = null;
			try {
				in = openFileInput("pro_names");
				// The file is read with a single read call into a buffer sized by available(); any
				// read or parse error is swallowed and leaves obj null.
				int len = in.available();
				byte[] data = new byte[len];
				in.read(data);
				String str = new String(data, "utf-8");
				obj = new JSONObject(str);
			}catch(Exception e) { 
				
			}finally {
				if(in != null) {
					try {
						in.close();
					}catch(Exception e) {}
				}
			}
		}else {
			InputStream in = null;
			try {
				in = getAssets().open("pro_names");
				int len = in.available();
				byte[] data = new byte[len];
				in.read(data);
				String str = new String(data, "utf-8");
				obj = new JSONObject(str);
			}catch (Exception e) {} finally{
				if(in != null) {
					try {
						in.close();
					}catch(Exception e) {}
				}
			}
		}
		try {
			// Expects {"province": [{"province", "province_code"}, ...]}; if obj is null or the
			// key is missing, the exception is caught and the list stays empty.
			JSONArray arr = obj.getJSONArray("province");
				int len = arr.length();
				final ArrayList<City> list = new ArrayList<City>();
				for(int i=0; i<len; i++) {
					City city = new City();
					JSONObject lobj = (JSONObject) arr.get(i);
					city.name = lobj.optString("province");
					city.code = lobj.optString("province_code");
					list.add(city);
				}
				
				// The list is built on the loader thread but swapped into mPlist only on the main
				// thread, where the adapter reads it.
				mTitle.post(new Runnable() {
					
					@Override
					public void run() {
						mPlist.clear();
						mPlist.addAll(list);
						mProvinceAdapter.notifyDataSetChanged();
					}
				});
		}catch(Exception e) {
			
		}	
	}
	
	/**
	 * Uses the same file lookup as getSupportCities but reads the "city" object, which maps a
	 * province code to an array of {"city_name", "city_code"}; only the entry whose key equals
	 * code is shown.
	 */
	private void getSubCities(String code) {
		JSONObject obj = null;
		File file = new File(getFilesDir() + File.separator + "pro_names");
		if(file.exists()) {
			FileInputStream in = null;
			try {
				in = openFileInput("pro_names");
				int len = in.available();
				byte[] data = new byte[len];
				in.read(data);
				String str = new String(data, "utf-8");
				obj = new JSONObject(str);
			}catch(Exception e) {}finally {
				if(in != null) {
					try {
						in.close();
					}catch(Exception e) {}
				}
			}
		}else {
			InputStream in = null;
			try {
				in = getAssets().open("pro_names");
				byte[] data = new byte[in.available()];
				in.read(data);
				String str = new String(data, "utf-8");
				obj = new JSONObject(str);
			}catch(Exception e) {}finally {
				if(in != null) {
					try {
						in.close();
					}catch(Exception e) {}
				}
			}
		}
		try {
			JSONObject carr = obj.optJSONObject("city");
			Iterator<String> iter = carr.keys();
			while(iter.hasNext()) {
				String key = iter.next();
				if(code.equals(key)) {
					JSONArray arr = carr.getJSONArray(key);
					int len = arr.length();
					final ArrayList<City> list = new ArrayList<City>();
					for(int i=0; i<len; i++) {
						City city = new City();
						JSONObject obj2 = (JSONObject) arr.get(i);
						city.name = obj2.optString("city_name");
						city.code = obj2.optString("city_code");
						list.add(city);
					}
					
					mTitle.post(new Runnable() {
						
						@Override
						public void run() {
							mCityList.clear();
							mCityList.addAll(list);
							mCityAdapter.notifyDataSetChanged();
						}
					});	
				}
			}
		}catch(Exception e) {
			
		}	
	}
	
	/**
	 * Adds a red chip for s with a delete icon and passes s to UserModel.setChosenCity, which also
	 * happens when init restores saved names; tapping the chip removes it and calls
	 * UserModel.deleteChosenCity.
	 */
	private void setChoosenView(final String s) {
		final TextView cv = new TextView(this);
		cv.setBackgroundResource(R.drawable.stroke_button);
		cv.setCompoundDrawablesWithIntrinsicBounds(null, null, 
				getResources().getDrawable(R.drawable.delete), null);
		cv.setTextColor(Color.parseColor("#df3132"));
		cv.setText(s);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 10 is in raw pixels, since LayoutParams margins are pixel values.
		lp.rightMargin = 10;
		mCityContainer.addView(cv, lp);
		UserModel.setChosenCity(this, s);
		
		cv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCityContainer.removeView(cv);
				UserModel.deleteChosenCity(ModCityActivity.this, s);
			}
		});
	}
 	
	private void init() {
	    mListView.setVerticalScrollBarEnabled(false);
	    mCurrentCity.setText("定位城市:" +UserModel.getCity(this));
	    
	    mPlist = new ArrayList<City>();
	    mProvinceAdapter = new MenuAdapter(this, mPlist, R.layout.menu_item);
	    mListView.setAdapter(mProvinceAdapter);
	    
	    mCityList = new ArrayList<City>();
	    mCityAdapter = new MenuAdapter(this, mCityList, R.layout.menu_city_item);
	    mCityView.setAdapter(mCityAdapter);
	    mCityView.setVerticalScrollBarEnabled(false);
		 
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reveals the city panel, loads this province's cities, then records the tap in
				// mSelect so getView moves the highlight off any earlier province.
				mSubCity.setVisibility(View.VISIBLE);
				getSubCities(mPlist.get(position).code);	
				view.setBackgroundResource(R.color.setting_bg);
				mSelect = position;
				mProvinceAdapter.notifyDataSetChanged();
			}	    	
		});
		 
		mCityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String chosen = UserModel.getChosenCity(ModCityActivity.this);
				if(chosen != null) {
					String[] arr = chosen.split("#");
					// The restore loop in init skips element 0, treating the string as
					// '#'-prefixed; then "#A#B#C" splits into four parts, so a fourth pick is
					// refused.
					if(arr.length >= 4) {
						return;
					}
				}
				
				// The duplicate test matches whole entries of the joined string.
				if(TextUtils.isEmpty(chosen) || 
						!(chosen + "#").contains(
						    "#" + mCityList.get(position).name + "#")) {
					// Reached only when the name is not yet stored: for example, "#AB#C" + "#"
					// contains "#C#" but not "#A#". The located city from UserModel.getCity is
					// also refused, with a toast.
					if(!TextUtils.isEmpty(
							UserModel.getCity(ModCityActivity.this))
							&& UserModel.getCity(ModCityActivity.this).
							equals(mCityList.get(position).name)) {
						Toast.makeText(ModCityActivity.this, 
								"该城市已经选择", 2000).show();
					}else {
						setChoosenView(mCityList.get(position).name);
						UserModel.setProperty(ModCityActivity.this, 
								mCityList.get(position).name, mCityList.get(position).code);
					}
				}
				
			}	    	
		});
		
		// Rebuilds chips from the saved string, skipping the empty element 0.
		String chosen = UserModel.getChosenCity(this);
		if(!TextUtils.isEmpty(chosen)) {
			String[] arr = chosen.split("#");
			for(int i=1; i<arr.length; i++) {
				setChoosenView(arr[i]);
			}
		}
			
	}
}
