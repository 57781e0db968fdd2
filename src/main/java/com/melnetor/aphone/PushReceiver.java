/*
 * Handles push broadcasts by their "action" extra and ignores every action but 10001. For 10001 it
 * decodes the payload bytes as JSON and shows a notification; the "type" field decides whether a
 * tap opens ViolateActivity or MainActivity. A static counter gives each notification its own id
 * and PendingIntent request code.
 */
package com.melnetor.aphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melnetor.aphone.car.ViolateActivity;
import com.lidroid.xutils.util.LogUtils;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	
    /**
     * Static so numbering carries across receiver instances; it starts at 100 and increments after
     * each posted notification, so a new one does not replace an earlier one from the same
     * process.
     */
    private static int notifyId = 100;
	
	private NotificationManager manager;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Bundle bundle = intent.getExtras();
	    switch (bundle.getInt("action")) {

		case 10001:
			// 获取透传（payload）数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				// Decoded with the platform default charset.
				String data = new String(payload);
				makeNotify(context, data);	
			}
			break;

		case 10002:
			// 获取ClientID(CID)，本应用不使用
			break;

		default:
			break;
		}
	}

	// 发通知
	private void makeNotify(Context context, String data) {
		Class<?> cls = null;
		String title = "", content = "";
		Intent notifyIntent = null;
		try {
			JSONObject obj = new JSONObject(data);
			String type = obj.optString("type");
			title = obj.optString("title");
			content = obj.optString("content");
			// Any other type, or a parse error, leaves cls null and nothing is shown.
			if ("peccancy".equals(type)) {
				cls = ViolateActivity.class;
				notifyIntent = new Intent(context, cls);
			} else if("security-reminder".equals(type)) {
				cls = MainActivity.class;
				notifyIntent = new Intent(context, cls);
				notifyIntent.putExtra("from", "push");
			}

		} catch (Exception e) {
			LogUtils.e("push " + e);
		} 
		
		if (cls != null) {
			manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// This Notification only supplies the icon, ticker text and timestamp that the builder
			// below copies.
			Notification notify = new Notification(R.mipmap.icon, "温馨提示" ,
					System.currentTimeMillis());
			
			PendingIntent pending = PendingIntent.getActivity(context, 
					notifyId, notifyIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			notify = new Notification.Builder(context).setSmallIcon(notify.icon).setTicker(notify.tickerText)
					.setWhen(notify.when).setContentTitle(title).setContentText(content)
					.setContentIntent(pending).build();
			// Assigning replaces any flags the builder set; auto-cancel dismisses the notification
			// when it is tapped.
			notify.flags = Notification.FLAG_AUTO_CANCEL;
			manager.notify(notifyId++, notify);
		}

	}
}
