/*
 * Static helpers shared by the screens: the parameter suffix that requests append, the device ID,
 * the push tag, reading a server error message, a one-button warning dialog and two-digit time
 * formatting.
 */
package com.melnetor.aphone.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

import org.json.JSONObject;

public class CommonUtil {
	
	/**
	 * 每个请求都带的公共参数, 接在其它参数之后.
	 */
	public static String getCommonParams(Context context) {
		// The suffix starts with '&', so it must follow at least one other parameter. A null
		// device ID is appended as the text "null".
		return "&type=aphone&did=" + getDeviceId(context);
	}
	
	/**
	 * 设备号, 设备不提供时为null.
	 */
	public static String getDeviceId(Context context) {
		// Any exception, such as a missing permission, yields null.
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 以用户ID作为推送标签.
	 */
	public static void setTag(Context context, String uid) {
		Tag tag = new Tag();
		tag.setName(uid);
		PushManager.getInstance().setTag(context, new Tag[] { tag });
	}
	
	/**
	 * 服务器返回的错误信息, 没有时为null.
	 */
	public static String getError(JSONObject result) {
		if (result == null) {
			return null;
		}
		// A missing "msg" gives null rather than "", so callers can fall back to their own text.
		return result.optString("msg", null);
	}
	
	public static void showWarning(Context context, String title, String msg, String button) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(button, null).show();
	}
	
	/**
	 * 时间补足两位, 如 5 -> "05".
	 */
	public static String getTimeStr(int time) {
		// Values with two or more digits pass through unchanged, e.g. 12 → "12".
		return String.format("%02d", time);
	}
}
