package com.melnetor.aphone.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.melnetor.aphone.R;
import com.melnetor.aphone.TestUtil;
import com.melnetor.aphone.car.CarPageTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModCarInfoActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private ModCarInfoActivity open() throws Exception {
		Intent intent = CarPageTest.fromCarPage(R.id.modify);
		assertEquals(ModCarInfoActivity.class.getName(), intent.getComponent().getClassName());
		// the main screen stores the car info it fetches after it starts
		TestUtil.until(() -> UserModel.CarInfo.getLicence(app) != null);
		return Robolectric.buildActivity(ModCarInfoActivity.class, intent).setup().get();
	}

	private static String text(ModCarInfoActivity m, int id) {
		return ((EditText) m.findViewById(id)).getText().toString();
	}

	@Test
	public void savesCarInfo() throws Exception {
		ModCarInfoActivity m = open();
		assertEquals("小白", text(m, R.id.car_nickname_edit));
		assertEquals("E123456", text(m, R.id.engine_edit));
		assertEquals("LSVAB2BL5CN123456", text(m, R.id.chassis_edit));
		((EditText) m.findViewById(R.id.licence_edit)).setText("京B 54321");
		m.findViewById(R.id.save_button).performClick();
		TestUtil.until(m::isFinishing);
		assertEquals("京B 54321", UserModel.CarInfo.getLicence(app));
		JSONObject info = backend.Backend.state().getJSONObject("cars").getJSONObject("2001").getJSONObject("car_info");
		assertEquals("京B 54321", info.getString("licence_plate"));
		assertEquals("小白", info.getString("nickname"));
	}

	@Test
	public void emptyPlateAndRefusal() throws Exception {
		ModCarInfoActivity m = open();
		((EditText) m.findViewById(R.id.licence_edit)).setText("");
		m.findViewById(R.id.save_button).performClick();
		assertEquals("请输入车牌号", ShadowToast.getTextOfLatestToast());
		UserModel.saveCid(app, "2002");
		((EditText) m.findViewById(R.id.licence_edit)).setText("京B54321");
		m.findViewById(R.id.save_button).performClick();
		TestUtil.until(() -> "车辆不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(m.isFinishing());
		assertEquals("京A12345", UserModel.CarInfo.getLicence(app));
		assertEquals("京A12345", backend.Backend.state().getJSONObject("cars").getJSONObject("2001")
				.getJSONObject("car_info").getString("licence_plate"));
	}
}
