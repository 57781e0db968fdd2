/*
 * Application subclass that initializes the Baidu map SDK with the application context when the
 * process starts.
 */
package com.melnetor.aphone;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

public class JidouPhoneApplication extends Application {
	
	public static final String TAG = "jidou";
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		SDKInitializer.initialize(this);
	}
}
