/*
 * Static access to two preference files. "user" holds the login fields, the cid and the CarInfo
 * fields. "property" holds the located city, the chosen-city list and any other key/value
 * properties. storeLogin turns a login reply into a UserModel and writes it. remove clears only
 * "user", so the city and properties survive logout.
 */
package com.melnetor.aphone.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnetor.aphone.utils.CommonUtil;

import org.json.JSONObject;

/**
 * 登录用户及其车辆, 保存在SharedPreferences中.
 */
public class UserModel {
	
	private static final String USER = "user";
	
	/**
	 * remove() leaves this file untouched.
	 */
	private static final String PROPERTY = "property";
	
	private static final String CHOSEN_CITY = "chosen_city";
	
	public String token;
	
	public String nickname;
	
	public String phone;
	
	public String uid;
	
	public String contact;
	
	public String gender;
	
	public String name;
	
	public void store(Context context) {
		// Each field is written under its own key, and a null field removes that key. apply()
		// returns before the write reaches disk.
		prefs(context).edit().putString("token", token).putString("nickname", nickname)
				.putString("phone", phone).putString("uid", uid).putString("contact", contact)
				.putString("gender", gender).putString("name", name).apply();
	}
	
	/**
	 * 保存登录接口返回的用户信息, 并以用户ID设置推送标签.
	 */
	public static void storeLogin(Context context, JSONObject obj) {
		UserModel user = new UserModel();
		// optString returns "" for a missing key, so the stored token is never null after a login.
		user.token = obj.optString("token");
		JSONObject data = obj.optJSONObject("user");
		// Without a "user" object, nickname, phone and uid stay null, which removes their keys,
		// and no push tag is set.
		if(data != null) {
			user.nickname = data.optString("nickname");
			user.phone = data.optString("phone");
			user.uid = data.optString("uid");
			// The uid is registered as the device's push tag.
			CommonUtil.setTag(context, user.uid);
		}
		JSONObject info = obj.optJSONObject("user_info");
		if(info != null) {
			user.contact = info.optString("emergency_contact");
			user.gender = info.optString("gender");
			user.name = info.optString("name");
		}
		user.store(context);
	}
	
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(USER, Context.MODE_PRIVATE);
	}
	
	private static SharedPreferences properties(Context context) {
		return context.getSharedPreferences(PROPERTY, Context.MODE_PRIVATE);
	}
	
	public static String getToken(Context context) {
		return prefs(context).getString("token", null);
	}
	
	public static String getUid(Context context) {
		return prefs(context).getString("uid", null);
	}
	
	public static String getCid(Context context) {
		return prefs(context).getString("cid", null);
	}
	
	public static void saveCid(Context context, String cid) {
		prefs(context).edit().putString("cid", cid).apply();
	}
	
	/**
	 * 最后定位的城市.
	 */
	public static String getCity(Context context) {
		return properties(context).getString("city", null);
	}
	
	public static void saveCity(Context context, String city) {
		properties(context).edit().putString("city", city).apply();
	}
	
	public static String getProperty(Context context, String key) {
		return properties(context).getString(key, null);
	}
	
	public static void setProperty(Context context, String key, String value) {
		properties(context).edit().putString(key, value).apply();
	}
	
	/**
	 * 选择的城市, 以'#'连接, 第0个元素不是城市, 如 "#上海#广州".
	 */
	public static String getChosenCity(Context context) {
		return properties(context).getString(CHOSEN_CITY, null);
	}
	
	/**
	 * 添加选择的城市, 已有时不重复添加.
	 */
	public static void setChosenCity(Context context, String city) {
		String chosen = getChosenCity(context);
		// With nothing stored, the first city produces "#city", which keeps the empty element 0.
		if (chosen == null) {
			chosen = "";
		}
		// Padding with '#' makes the match whole-name only. With "#上海#广州", adding "上海" finds
		// "#上海#" and changes nothing. Adding "海" appends it, giving "#上海#广州#海".
		if (!(chosen + "#").contains("#" + city + "#")) {
			setProperty(context, CHOSEN_CITY, chosen + "#" + city);
		}
	}
	
	public static void deleteChosenCity(Context context, String city) {
		String chosen = getChosenCity(context);
		if (chosen != null) {
			// Pads with '#', replaces the whole-name match with a single '#', then drops the
			// trailing '#'. Removing "上海" from "#上海#广州" goes "#上海#广州#" → "#广州#" → "#广州".
			setProperty(context, CHOSEN_CITY, (chosen + "#").replace("#" + city + "#", "#")
					.replaceAll("#$", ""));
		}
	}
	
	/**
	 * 注销时清除用户及车辆数据.
	 */
	public static void remove(Context context) {
		// This also clears the cid and car info, which share the "user" file.
		prefs(context).edit().clear().apply();
	}
	
	/**
	 * 违章记录.
	 */
	public static class Violate {
		
		public String act;
		
		public String area;
		
		public String code;
		
		public String date;
		
		public int fen;
		
		public int handled;
		
		public int money;
		
		public double lat;
		
		public double lng;
	}
	
	/**
	 * 绑定的车辆信息.
	 */
	public static class CarInfo {
		
		public String carname;
		
		public String engine;
		
		public String shell;
		
		public String licence;
		
		/**
		 * Written under carname, engine, shell and licence, the keys the static getters read back.
		 * A null field removes its key.
		 */
		public void save(Context context) {
			prefs(context).edit().putString("carname", carname).putString("engine", engine)
					.putString("shell", shell).putString("licence", licence).apply();
		}
		
		public static String getCarName(Context context) {
			return prefs(context).getString("carname", null);
		}
		
		public static String getEngine(Context context) {
			return prefs(context).getString("engine", null);
		}
		
		public static String getShell(Context context) {
			return prefs(context).getString("shell", null);
		}
		
		public static String getLicence(Context context) {
			return prefs(context).getString("licence", null);
		}
	}
}
