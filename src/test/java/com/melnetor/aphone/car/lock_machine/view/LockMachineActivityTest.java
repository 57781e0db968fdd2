/*
 * Walks LockMachineActivity from the car page through a lock, an unlock and a refused lock. Each
 * tap's result is awaited on the state text, and the lock is checked in the backend's record for
 * car 2001. Binding the unknown car 2002 makes the next tap fail with a 车辆不存在 toast.
 */
package com.melnetor.aphone.car.lock_machine.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.melnetor.aphone.R;
import com.melnetor.aphone.TestUtil;
import com.melnetor.aphone.car.CarPageTest;
import com.melnetor.aphone.user.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockMachineActivityTest {

	@Test
	public void locksUnlocksAndShowsRefusal() throws Exception {
		Intent intent = CarPageTest.fromCarPage(R.id.lock_machine_view);
		assertEquals(LockMachineActivity.class.getName(), intent.getComponent().getClassName());
		LockMachineActivity l = Robolectric.buildActivity(LockMachineActivity.class, intent).setup().get();
		TextView state = l.findViewById(R.id.lock_state);
		TestUtil.until(() -> state.getText().toString().equals("车机未锁定"));
		l.findViewById(R.id.lock_button).performClick();
		TestUtil.until(() -> state.getText().toString().equals("车机已锁定"));
		assertEquals(1, backend.Backend.state().getJSONObject("cars").getJSONObject("2001").getInt("locked"));
		l.findViewById(R.id.lock_button).performClick();
		TestUtil.until(() -> state.getText().toString().equals("车机未锁定"));
		// The changed car id applies on the next tap without rebuilding the activity.
		UserModel.saveCid(RuntimeEnvironment.getApplication(), "2002");
		l.findViewById(R.id.lock_button).performClick();
		TestUtil.until(() -> "车辆不存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
