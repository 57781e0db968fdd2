/*
 * Exercises the violation list. It loads for the located city, switches when another chosen city's
 * chip is tapped, sums fines and points into the header, and shows the empty text when a city has
 * none. A row tap opens the map screen centred on the violation, whose label wraps at 20
 * characters. A missing car field or login refuses the load.
 */
package com.melnetor.aphone.car;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.melnetor.aphone.MainActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.TestUtil;
import com.melnetor.aphone.user.LandPageActivity;
import com.melnetor.aphone.user.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViolateActivityTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Located in 北京 (code BJ), opens the violations from MainActivity's car page. */
	static ViolateActivity open(Context ctx) {
		// Saves 北京 as the located city with code BJ, so the first chip is 北京.
		UserModel.saveCity(ctx, "北京");
		UserModel.setProperty(ctx, "北京", "BJ");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until MainActivity has stored the car's engine number; without one the violation
		// screen refuses to load.
		TestUtil.until(() -> UserModel.CarInfo.getEngine(ctx) != null);
		main.findViewById(R.id.tab_car).performClick();
		main.findViewById(R.id.violate_view).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ViolateActivity.class, intent).setup().get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsViolationsOfLocatedAndChosenCities() throws Exception {
		TestUtil.loggedIn(ctx);
		// Two chosen cities, each with its code, add chips after the located one.
		UserModel.setChosenCity(ctx, "上海");
		UserModel.setProperty(ctx, "上海", "SH");
		UserModel.setChosenCity(ctx, "广州");
		UserModel.setProperty(ctx, "广州", "GD_GZ");
		ViolateActivity a = open(ctx);
		View page = a.getWindow().getDecorView();
		ListView list = a.findViewById(R.id.violate_history_view);
		// The two rows are 北京's violations, with header totals of 350 in fines and 6 points.
		TestUtil.until(() -> list.getChildCount() == 2);
		assertEquals("不按规定停放", text(list.getChildAt(1), R.id.name_text));
		assertEquals("150", text(list.getChildAt(1), R.id.money_text));
		assertEquals("罚款：350", text(page, R.id.total_money));
		assertEquals("扣分：6", text(page, R.id.total_point));
		assertEquals(R.drawable.violate_money_sel, image(a, R.id.vialote_money));
		assertEquals(R.drawable.violate_score_sel, image(a, R.id.vialote_score));
		assertEquals(View.GONE, a.findViewById(R.id.empty_rec).getVisibility());
		ViewGroup chips = a.findViewById(R.id.selected_city_container);
		assertEquals("北京", ((TextView) chips.getChildAt(0)).getText().toString());
		// Tapping chip 1 (上海) reloads the list for that city alone.
		chips.getChildAt(1).performClick();
		TestUtil.until(() -> list.getChildCount() == 1);
		assertEquals("违反禁止标线指示", text(list.getChildAt(0), R.id.name_text));
		assertEquals("罚款：200", text(page, R.id.total_money));
		assertEquals("扣分：3", text(page, R.id.total_point));
		// a city without violations clears the rows and shows the empty text
		chips.getChildAt(2).performClick();
		TestUtil.until(() -> list.getChildCount() == 0);
		assertEquals("罚款：0", text(page, R.id.total_money));
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_rec).getVisibility());
	}

	@Test
	public void rowTapShowsViolationOnMapWrappedAt20() throws Exception {
		TestUtil.loggedIn(ctx);
		ViolateActivity a = open(ctx);
		ListView list = a.findViewById(R.id.violate_history_view);
		TestUtil.until(() -> list.getChildCount() == 2);
		String act = text(list.getChildAt(0), R.id.name_text);
		// The first violation's text is 50 characters long, so the map label splits it into 20, 20
		// and 10 characters on three lines.
		assertEquals(50, act.length());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		ViolateMapActivity map = Robolectric.buildActivity(ViolateMapActivity.class, intent).setup().get();
		MapView mapView = map.findViewById(R.id.mapView);
		LatLng target = mapView.getMap().getMapStatus().target;
		assertEquals(39.941, target.latitude, 0);
		assertEquals(116.434, target.longitude, 0);
		// Tapping the map view's first child brings up the label with the wrapped text.
		mapView.getChildAt(0).performClick();
		assertEquals(act.substring(0, 20) + "\n" + act.substring(20, 40) + "\n" + act.substring(40),
				text(mapView, R.id.car_licence));
	}

	@Test
	public void refusesWithoutTokenOrCarFields() throws Exception {
		TestUtil.loggedIn(ctx);
		UserModel.saveCity(ctx, "北京");
		UserModel.setProperty(ctx, "北京", "BJ");
		String[] toasts = {"发动机号为空", "车架号为空", "车牌号为空"};
		UserModel.CarInfo car = new UserModel.CarInfo();
		// The first pass leaves engine and shell null, the second sets only the engine, and the
		// third sets both while the plate stays unset. Each build shows the toast for the first
		// missing field, and the empty text stays visible.
		for (int i = 0; i < 3; i++) {
			car.engine = i > 0 ? "E123456" : null;
			car.shell = i > 1 ? "LSVAB2BL5CN123456" : null;
			car.save(ctx);
			ViolateActivity a = Robolectric.buildActivity(ViolateActivity.class).setup().get();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, a.findViewById(R.id.empty_rec).getVisibility());
		}
		// Once the login is removed, the toast and LandPageActivity come from the missing login
		// even though the car fields are set.
		UserModel.remove(ctx);
		ViolateActivity a = Robolectric.buildActivity(ViolateActivity.class).setup().get();
		assertEquals("未登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LandPageActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
