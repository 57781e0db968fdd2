/*
 * Covers the search screen opened from MainActivity's search bar. An unknown place toasts, and a
 * found place shows its name and address. Tapping a found place stores it as car 2001's
 * destination. A token the backend no longer holds gets the expired-login toast. The helpers here
 * are shared with other tests that open screens from MainActivity.
 */
package com.melnetor.aphone.nav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;
import com.melnetor.aphone.MainActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.TestUtil;
import com.melnetor.aphone.user.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/** Logs in, lets MainActivity locate its city (北京) and clicks the view; the intent it starts. */
	public static Intent fromMain(int view) throws Exception {
		TestUtil.loggedIn(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The city is located in the background, so this wait comes before any click that passes
		// it on as the default city.
		TestUtil.until(() -> UserModel.getCity(main) != null);
		main.findViewById(view).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("北京", intent.getStringExtra(MainActivity.DEFAULT_CITY));
		return intent;
	}

	/** Searches the query; the shown result's name and address. */
	public static String search(Activity activity, String query) {
		((EditText) activity.findViewById(R.id.search_edit)).setText(query);
		activity.findViewById(R.id.search_button).performClick();
		// Idling lets the search result reach the views. The read joins the name and address
		// views' text with a space.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(R.id.result_name)).getText() + " "
				+ ((TextView) activity.findViewById(R.id.result_addr)).getText();
	}

	@Test
	public void searchBarSendsPlaceInCityToCar() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				fromMain(R.id.search_bar_view)).setup().get();
		search(search, "东方明珠");
		assertEquals("抱歉，未找到该地址", ShadowToast.getTextOfLatestToast());
		assertEquals("北京站 北京市东城区毛家湾胡同甲13号", search(search, "北京站"));
		search.findViewById(R.id.result_view).performClick();
		TestUtil.until(() -> "发送位置信息成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject destination = Backend.state().getJSONObject("cars").getJSONObject("2001").getJSONObject("destination");
		assertEquals("北京站", destination.getString("addrname"));
		assertEquals("北京市东城区毛家湾胡同甲13号", destination.getString("addr"));
		assertEquals(39.9096, destination.getDouble("lat"), 1e-9);

		// Dropping the token from the backend makes the next send fail as an expired login.
		Backend.state().getJSONObject("tokens").remove("seed-token-1");
		search.findViewById(R.id.result_view).performClick();
		TestUtil.until(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
	}
}
