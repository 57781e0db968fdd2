/*
 * Covers the car page's entries: warning settings, the timer and duration pickers they open, the
 * trace web page, and the refusals when the login or device id is missing. Each test logs in with
 * car 2001 bound, opens MainActivity's car tab, taps an entry and builds the activity from the
 * intent that entry started. Results from a picker are handed back with receiveResult. Uploads are
 * checked by polling the backend's stored reminder for car 2001.
 */
package com.melnetor.aphone.car;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetor.aphone.MainActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.TestUtil;
import com.melnetor.aphone.user.LandPageActivity;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.view.PickerLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarPageTest {

	/** Logs in, opens the main screen's car page and taps the entry; the intent it starts. */
	public static Intent fromCarPage(int entry) throws Exception {
		// The login also restarts and resets the backend, so every caller starts from the seed
		// data.
		TestUtil.loggedIn(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_car).performClick();
		main.findViewById(entry).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static JSONObject reminder() {
		// Car 2001 is the car TestUtil.loggedIn binds, so uploads from the settings screen show up
		// here.
		return backend.Backend.state().optJSONObject("cars").optJSONObject("2001").optJSONObject("reminder");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private WarningSettingActivity openSettings() throws Exception {
		WarningSettingActivity w = start(WarningSettingActivity.class, fromCarPage(R.id.warning_view));
		// The start time reading 22:00:00 marks that the seed reminder has been fetched and shown.
		TestUtil.until(() -> text(w, R.id.start_time_text).equals("22:00:00"));
		return w;
	}

	@Test
	public void settingsLoadAndUploadSwitch() throws Exception {
		WarningSettingActivity w = openSettings();
		assertEquals("06:00:00", text(w, R.id.end_time_text));
		assertEquals("防盗时间至：2030-06-08 08:30:00", text(w, R.id.duration_metion));
		ImageView daily = w.findViewById(R.id.strict_time);
		assertEquals(R.drawable.on, shadowOf(daily.getDrawable()).getCreatedFromResId());
		// One tap turns the daily switch off. The wait ends once the backend holds daily_enabled
		// "0", and by then the icon is the off drawable.
		daily.performClick();
		TestUtil.until(() -> reminder().optString("daily_enabled").equals("0"));
		assertEquals(R.drawable.off, shadowOf(daily.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void timerSetsWindow() throws Exception {
		WarningSettingActivity w = openSettings();
		w.findViewById(R.id.end_time_text).performClick();
		// Tapping the end time starts TimerActivity on the end field, which shows its current
		// 06:00.
		Intent request = shadowOf(w).getNextStartedActivity();
		TimerActivity t = start(TimerActivity.class, request);
		assertEquals("关闭时间06:00", text(t, R.id.end_time));
		((PickerLayout) t.findViewById(R.id.hour)).setSeletion(23);
		((PickerLayout) t.findViewById(R.id.minute)).setSeletion(59);
		// Idles so any work the pickers posted to the main looper runs before the next tap.
		shadowOf(Looper.getMainLooper()).idle();
		// Switching to the start field keeps the hour from its loaded 22:00. Setting minute 30
		// therefore gives 22:30, while the end keeps 23:59.
		t.findViewById(R.id.start).performClick();
		((PickerLayout) t.findViewById(R.id.minute)).setSeletion(30);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("关闭时间23:59", text(t, R.id.end_time));
		assertEquals("开启时间22:30", text(t, R.id.start_time));
		// Back finishes the timer with its result, which is handed to the settings screen by hand.
		// The screen shows the new start at once and then uploads both times.
		t.onBackPressed();
		shadowOf(w).receiveResult(request, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		assertEquals("22:30:00", text(w, R.id.start_time_text));
		TestUtil.until(() -> reminder().optString("daily_end").equals("23:59:00"));
		assertEquals("22:30:00", reminder().optString("daily_start"));
	}

	@Test
	public void durationPickedAndMarked() throws Exception {
		WarningSettingActivity w = openSettings();
		w.findViewById(R.id.duration_text).performClick();
		Intent request = shadowOf(w).getNextStartedActivity();
		DurationSelActivity d = start(DurationSelActivity.class, request);
		ListView list = d.findViewById(R.id.duration_list);
		// Row 6 maps to 7 days. The picker returns at once with result code PICK_DATE and
		// duration_time 7.
		shadowOf(list).performItemClick(6);
		assertEquals(WarningSettingActivity.PICK_DATE, shadowOf(d).getResultCode());
		assertEquals(7, shadowOf(d).getResultIntent().getIntExtra("duration_time", 0));
		shadowOf(w).receiveResult(request, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		// The wait ends when the expiry is no longer the seed's 2030 value and the screen's expiry
		// line ends with the backend's new value.
		TestUtil.until(() -> !reminder().optString("expire_time").startsWith("2030")
				&& text(w, R.id.duration_metion).endsWith(reminder().optString("expire_time")));
		assertEquals("7天", text(w, R.id.duration_text));
		w.findViewById(R.id.duration_text).performClick();
		d = start(DurationSelActivity.class, shadowOf(w).getNextStartedActivity());
		assertEquals(6, ((ListView) d.findViewById(R.id.duration_list)).getCheckedItemPosition());
	}

	@Test
	public void traceLoadsTrackPage() throws Exception {
		Intent intent = fromCarPage(R.id.trace_view);
		// The device id is set before the activity is built, because it goes into the loaded
		// address along with the token and the aphone type.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("86001");
		TraceActivity t = start(TraceActivity.class, intent);
		assertEquals("https://www.carapp.example/u/wx-track-point?token=seed-token-1&did=86001&type=aphone",
				shadowOf((WebView) t.findViewById(R.id.trace_web_view)).getLastLoadedUrl());
	}

	@Test
	public void missingTokenOrDevice() throws Exception {
		// Both intents are taken while logged in; fromCarPage logs in again on each call.
		Intent warning = fromCarPage(R.id.warning_view);
		Intent trace = fromCarPage(R.id.trace_view);
		// With no device id set in this test, the trace screen refuses with a toast asking to log
		// in on a phone.
		start(TraceActivity.class, trace);
		assertEquals("请使用手机登录", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("86001");
		// Once the login is removed and a device id is present, the refusal becomes the plain 请先登录
		// toast.
		UserModel.remove(RuntimeEnvironment.getApplication());
		start(TraceActivity.class, trace);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		WarningSettingActivity w = start(WarningSettingActivity.class, warning);
		// Logged out, the settings screen sends the user to LandPageActivity.
		assertEquals(LandPageActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}
}
