/*
 * Drives the app's push receiver through Robolectric. Each payload is broadcast as a JSON byte
 * array, the main looper is idled so the receiver runs, and the notifications posted so far are
 * read back. Unknown types and non-JSON payloads post nothing. A violation payload opens
 * ViolateActivity, and a reminder opens MainActivity with its find tab selected.
 */
package com.melnetor.aphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melnetor.aphone.car.ViolateActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private List<Notification> push(String payload) {
		// Idling the main looper lets the broadcast reach the receiver before the read. The
		// returned list holds every notification posted in this test so far, not only this push's,
		// which is why the reminder is read at index 1.
		context.sendBroadcast(new Intent("com.igexin.sdk.action.aphone").setPackage(context.getPackageName())
				.putExtra("action", 10001).putExtra("payload", payload.getBytes()));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private Intent target(Notification notification) {
		// The activity intent wrapped in the notification's tap action.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void payloadsOpenTheirScreens() throws Exception {
		assertTrue(push("{\"type\":\"other\",\"title\":\"t\"}").isEmpty());
		assertTrue(push("not json").isEmpty());
		List<Notification> shown = push("{\"type\":\"peccancy\",\"title\":\"新违章\",\"content\":\"京A12345\"}");
		assertEquals(1, shown.size());
		assertEquals("新违章", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(ViolateActivity.class.getName(), target(shown.get(0)).getComponent().getClassName());
		shown = push("{\"type\":\"security-reminder\",\"title\":\"提醒\",\"content\":\"c\"}");
		Intent main = target(shown.get(1));
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		TestUtil.loggedIn(context);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertTrue(activity.findViewById(R.id.tab_find).isSelected());
	}
}
