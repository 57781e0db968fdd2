/*
 * Robolectric tests of the main screen against a test backend with stubbed location and push
 * services. Each test logs in first, and open() builds the activity, then waits for the start-up
 * bind query to store the car's licence. The tests cover location and city lookup, tab switching,
 * the prompt for an unbound user, finding the car on the map, opening other screens and logout.
 * Two of them end by checking that Backend recorded no cleartext tokens.
 */
package com.melnetor.aphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import backend.Backend;
import com.baidu.mapapi.map.MapView;
import com.igexin.sdk.PushManager;
import com.melnetor.aphone.car.TraceActivity;
import com.melnetor.aphone.car.ViolateActivity;
import com.melnetor.aphone.car.WarningSettingActivity;
import com.melnetor.aphone.car.lock_machine.view.LockMachineActivity;
import com.melnetor.aphone.fav.FavouriteActivity;
import com.melnetor.aphone.nav.SearchActivity;
import com.melnetor.aphone.user.LandPageActivity;
import com.melnetor.aphone.user.ModCarInfoActivity;
import com.melnetor.aphone.user.UserModel;
import com.melnetor.aphone.user.id.view.IdActivity;
import com.melnetor.aphone.utils.Http;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test, so every screen starts with a stored login.
	 */
	@Before
	public void logIn() throws Exception {
		TestUtil.loggedIn(context);
	}

	private MainActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the automatic bind query at start stores the cid and the car's info
		TestUtil.until(() -> UserModel.CarInfo.getLicence(context) != null);
		return main;
	}

	/**
	 * Clicks a view and returns the class name of the activity it started. Nothing waits here, so
	 * the start must happen within the click.
	 */
	private String click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void locationCentresMapAndStoresCityCode() {
		MainActivity main = open();
		// The city code is stored as a property keyed by the city name: "北京" → "BJ".
		TestUtil.until(() -> "BJ".equals(UserModel.getProperty(context, "北京")));
		assertEquals("北京", UserModel.getCity(context));
		assertEquals("39.915", UserModel.getProperty(context, "loc_lat"));
		assertEquals("116.404", UserModel.getProperty(context, "loc_lng"));
		MapView map = main.findViewById(R.id.mapView);
		// The map is centred on the stored latitude 39.915.
		assertEquals(39.915, map.getMap().getMapStatus().target.latitude, 1e-9);
		assertTrue(PushManager.getInstance().isInitialized());
		// The first push tag is the uid that storeLogin registered.
		assertEquals("1001", PushManager.getInstance().getTags()[0].getName());
		// far from every known place the city can't be found
		System.setProperty("stubs.location", "0,0");
		// The property is cleared in finally, so later tests get the default location even if this
		// wait fails.
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			TestUtil.until(() -> "抱歉，获取城市失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.clearProperty("stubs.location");
		}
	}

	@Test
	public void carTabBindsThenShowsCarPage() throws Exception {
		// The user file starts empty apart from token and uid, so cid 2001 and the licence must
		// come from the bind query.
		UserModel.remove(context);
		UserModel.storeLogin(context, new JSONObject("{token:'seed-token-1',user:{uid:'1001'}}"));
		MainActivity main = open();
		assertEquals("2001", UserModel.getCid(context));
		// Each tab click shows its own page and hides the one before it.
		main.findViewById(R.id.tab_car).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.car_page).getVisibility());
		assertEquals("京A12345", ((TextView) main.findViewById(R.id.car_licence)).getText().toString());
		main.findViewById(R.id.tab_user).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.car_page).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.user_page).getVisibility());
		main.findViewById(R.id.tab_nav).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.mapView).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.user_page).getVisibility());
	}

	@Test
	public void unboundUserIsAskedToBind() throws Exception {
		// Logs in with a second account by calling Http directly. That user is unbound, so the
		// find tab shows the bind prompt and no cid is stored.
		String reply = Http.getStringFromServer("https://passport.carapp.example/user/login.api?phone=13900000000&password=654321");
		UserModel.remove(context);
		UserModel.storeLogin(context, new JSONObject(reply));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_find).performClick();
		TestUtil.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("请先绑定", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(UserModel.getCid(context));
	}

	@Test
	public void findTabShowsCarOnMapAndPop() throws Exception {
		MainActivity main = open();
		MapView map = main.findViewById(R.id.mapView);
		main.findViewById(R.id.tab_find).performClick();
		// Waits until the map status has bounds, which appear only after the car has been located.
		TestUtil.until(() -> map.getMap().getMapStatus() != null && map.getMap().getMapStatus().bound != null);
		// the car's marker, then the two of the span (own position and car)
		assertEquals(3, map.getChildCount());
		// The span runs from the phone's position at 39.915 to the car at 39.92, which makes those
		// the south and north edges.
		assertEquals(39.92, map.getMap().getMapStatus().bound.northeast.latitude, 1e-9);
		assertEquals(39.915, map.getMap().getMapStatus().bound.southwest.latitude, 1e-9);
		// Clicking the car marker adds the popup as the fourth child, at index 3.
		map.getChildAt(0).performClick();
		View pop = map.getChildAt(3);
		assertEquals("京A12345", ((TextView) pop.findViewById(R.id.car_licence)).getText().toString());
		assertTrue(((TextView) pop.findViewById(R.id.car_time)).getText().toString().endsWith("天前"));
		// Going back to the navigation tab removes every overlay and the popup.
		main.findViewById(R.id.tab_nav).performClick();
		assertEquals(0, map.getChildCount());
		// a car that has sent no position yet
		Backend.state().getJSONObject("cars").getJSONObject("2001").remove("location");
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tab_find).performClick();
		TestUtil.until(() -> "寻找位置失败".equals(ShadowToast.getTextOfLatestToast()));
		// No token may have travelled in cleartext at any point in this test.
		assertEquals(List.of(), Backend.cleartextTokens());
	}

	@Test
	public void pagesOpenTheirScreens() {
		MainActivity main = open();
		// The search bar and favourite button live on the navigation tab. The other targets need
		// their tab selected first.
		assertEquals(SearchActivity.class.getName(), click(main, R.id.search_bar_view));
		assertEquals(FavouriteActivity.class.getName(), click(main, R.id.favourite_float_button));
		main.findViewById(R.id.tab_car).performClick();
		assertEquals(ModCarInfoActivity.class.getName(), click(main, R.id.modify));
		assertEquals(WarningSettingActivity.class.getName(), click(main, R.id.warning_view));
		assertEquals(ViolateActivity.class.getName(), click(main, R.id.violate_view));
		assertEquals(TraceActivity.class.getName(), click(main, R.id.trace_view));
		assertEquals(LockMachineActivity.class.getName(), click(main, R.id.lock_machine_view));
		main.findViewById(R.id.tab_user).performClick();
		assertEquals(IdActivity.class.getName(), click(main, R.id.id_check_view));
	}

	@Test
	public void logoutRemovesUserOrToastsFailure() {
		MainActivity main = open();
		main.findViewById(R.id.tab_user).performClick();
		// commit() writes synchronously, so the next click reads the refused token.
		main.getSharedPreferences("user", 0).edit().putString("token", "unknown").commit();
		main.findViewById(R.id.logout_button).performClick();
		TestUtil.until(() -> "注销失败".equals(ShadowToast.getTextOfLatestToast()));
		// The loading dialog must be hidden after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With the valid token restored, logout succeeds and opens the login screen.
		main.getSharedPreferences("user", 0).edit().putString("token", "seed-token-1").commit();
		main.findViewById(R.id.logout_button).performClick();
		TestUtil.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LandPageActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Logout clears the user file but keeps the city stored in the property file.
		assertNull(UserModel.getToken(context));
		assertNotNull(UserModel.getCity(context));
		assertEquals(List.of(), Backend.cleartextTokens());
	}
}
