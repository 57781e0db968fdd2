/*
 * Tests logging in on LandPageActivity against a freshly reset backend. The seed phone and
 * password start MainActivity and store the user. An empty field is refused before any request,
 * and a wrong password stores no token and starts nothing.
 */
package com.melnetor.aphone.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.melnetor.aphone.MainActivity;
import com.melnetor.aphone.R;
import com.melnetor.aphone.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LandPageActivityTest {

	private LandPageActivity page;

	@Before
	public void open() {
		// Starting and resetting the backend gives each test the seed data.
		backend.Backend.start();
		backend.Backend.reset();
		page = Robolectric.buildActivity(LandPageActivity.class).setup().get();
	}

	private void logIn(String phone, String password) {
		((EditText) page.findViewById(R.id.phone_edit)).setText(phone);
		((EditText) page.findViewById(R.id.password_edit)).setText(password);
		page.findViewById(R.id.login_button).performClick();
	}

	@Test
	public void phoneAndPasswordLogIn() {
		logIn("13800000000", "123456");
		TestUtil.until(() -> shadowOf(page).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1001", UserModel.getUid(page));
		// The nickname lands in the "user" shared preferences.
		assertEquals("小明", page.getSharedPreferences("user", 0).getString("nickname", null));
	}

	@Test
	public void emptyFieldAndRefusal() {
		logIn("13800000000", "");
		// This toast is checked without waiting, because the empty field is caught on the tap
		// itself.
		assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
		logIn("13800000000", "wrong");
		TestUtil.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(UserModel.getToken(page));
		assertNull(shadowOf(page).getNextStartedActivity());
	}
}
