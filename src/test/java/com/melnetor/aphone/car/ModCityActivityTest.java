/*
 * Checks the city picker reached from ViolateActivity. A province row fills the city list and a
 * city row adds a chip. Duplicates and a fourth city are refused, and tapping a chip removes it.
 * The chosen names and each city's code are stored through UserModel and survive reopening the
 * picker.
 */
package com.melnetor.aphone.car;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetor.aphone.R;
import com.melnetor.aphone.TestUtil;
import com.melnetor.aphone.user.UserModel;

import backend.Backend;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModCityActivityTest {

	private ViolateActivity violate;

	private ModCityActivity open() {
		violate.findViewById(R.id.modify_city).performClick();
		ModCityActivity mod = Robolectric.buildActivity(ModCityActivity.class,
				shadowOf(violate).getNextStartedActivity()).setup().get();
		ListView provinces = mod.findViewById(R.id.province_view);
		// Waiting for four rows ensures the list comes from the data with the added fourth
		// province.
		TestUtil.until(() -> provinces.getCount() == 4);
		return mod;
	}

	/** Taps the province, then the city at these rows; gives the chips' names. */
	private static String choose(ModCityActivity mod, int province, int city) {
		ListView provinces = mod.findViewById(R.id.province_view);
		// The province tap goes through a real row view from the adapter. The looper is then idled
		// so the city list is filled before a city row is tapped.
		provinces.performItemClick(provinces.getAdapter().getView(province, null, provinces), province, province);
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) mod.findViewById(R.id.city_view)).performItemClick(null, city, city);
		return chips(mod);
	}

	private static String chips(ModCityActivity mod) {
		ViewGroup chips = mod.findViewById(R.id.city_container);
		// Each chip's text is prefixed with #, so 上海 then 深圳 give "#上海#深圳", the same form
		// UserModel.getChosenCity returns.
		String names = "";
		for (int i = 0; i < chips.getChildCount(); i++) {
			names += "#" + ((TextView) chips.getChildAt(i)).getText();
		}
		return names;
	}

	@Test
	public void choosesUpToThreeOtherCities() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		TestUtil.loggedIn(ctx);
		// city.api's copy in files/ (written by MainActivity) has a fourth province
		JSONObject cities = Backend.state().getJSONObject("cities");
		cities.getJSONArray("province").put(new JSONObject("{province:'浙江',province_code:'ZJ'}"));
		cities.getJSONObject("city").put("ZJ", new JSONArray("[{city_name:'杭州',city_code:'ZJ_HZ'}]"));
		violate = ViolateActivityTest.open(ctx);
		// Waits for the pro_names file so that the picker's copy includes the added province.
		TestUtil.until(() -> new File(ctx.getFilesDir(), "pro_names").exists());
		ModCityActivity mod = open();
		assertEquals("#广州", choose(mod, 2, 0));
		assertEquals("GD_GZ", UserModel.getProperty(ctx, "广州"));
		// Choosing 广州 again leaves one chip. Province row 0 is refused with a toast and changes
		// nothing.
		assertEquals("#广州", choose(mod, 2, 0));
		assertEquals("#广州", choose(mod, 0, 0));
		assertEquals("该城市已经选择", ShadowToast.getTextOfLatestToast());
		choose(mod, 1, 0);
		assertEquals("#广州#上海#深圳", choose(mod, 2, 1));
		// Three chips is the cap: 杭州 is added only after the first chip is tapped away.
		assertEquals("#广州#上海#深圳", choose(mod, 3, 0));
		((ViewGroup) mod.findViewById(R.id.city_container)).getChildAt(0).performClick();
		assertEquals("#上海#深圳", UserModel.getChosenCity(ctx));
		assertEquals("#上海#深圳#杭州", choose(mod, 3, 0));
		assertEquals("ZJ_HZ", UserModel.getProperty(ctx, "杭州"));
		assertEquals("#上海#深圳#杭州", chips(open()));
		assertEquals("#上海#深圳#杭州", UserModel.getChosenCity(ctx));
	}
}
