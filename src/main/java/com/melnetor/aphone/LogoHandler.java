package com.melnetor.aphone;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melnetor.aphone.user.LandPageActivity;

/**
 * LogoActivity's FAIL and LOGIN both start a screen and then call activity.clear(). Other codes
 * are ignored.
 */
class LogoHandler extends Handler {
	
	final LogoActivity activity;
	
	LogoHandler(LogoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case LogoActivity.FAIL:
			activity.startActivity(new Intent(activity, 
					LandPageActivity.class));
			activity.clear();
			break;
		case LogoActivity.LOGIN:
			activity.startActivity(new Intent(activity,
					MainActivity.class));
			activity.clear();
			break;
		default:
			break;
		}
	}	

}
