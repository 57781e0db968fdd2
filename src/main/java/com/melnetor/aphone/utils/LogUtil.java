/*
 * Logs error and verbose messages under the application's shared tag.
 */
package com.melnetor.aphone.utils;

import android.util.Log;

import com.melnetor.aphone.JidouPhoneApplication;

public class LogUtil {
	
	public static void e(String msg) {
		Log.e(JidouPhoneApplication.TAG, msg);
	}
	
	public static void v(String msg) {
		Log.v(JidouPhoneApplication.TAG, msg);
	}
}
