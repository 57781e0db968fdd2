package com.melnetor.aphone;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melnetor.aphone.user.LandPageActivity;

/**
 * Codes 101 and 102 match LogoActivity's FAIL and LOGIN. Both start a screen and then call
 * activity.clear(). Other codes are ignored.
 */
class LogoHandler extends Handler {
	
	final LogoActivity activity;
	
	LogoHandler(LogoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 101:
			activity.startActivity(new Intent(activity, 
					LandPageActivity.class));
			activity.clear();
			break;
		case 102:
			activity.startActivity(new Intent(activity,
					MainActivity.class));
			activity.clear();
			break;
		default:
			break;
		}
	}	

}
