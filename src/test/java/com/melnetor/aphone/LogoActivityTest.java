/*
 * Robolectric tests of the start screen. Each test builds LogoActivity, waits until it has started
 * another activity and checks which one. The cases are no stored token, a token the backend
 * accepts (the user is then refreshed with uid 1001) and a token the backend refuses.
 */
package com.melnetor.aphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.melnetor.aphone.user.LandPageActivity;
import com.melnetor.aphone.user.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private String start() {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// The next activity is started asynchronously, so the test waits for it before reading it.
		TestUtil.until(() -> shadowOf(logo).peekNextStartedActivity() != null);
		return shadowOf(logo).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void noTokenOpensLandingPage() {
		assertEquals(LandPageActivity.class.getName(), start());
	}

	@Test
	public void storedTokenLogsInAndStoresUser() throws Exception {
		TestUtil.loggedIn(context);
		// Clearing the user file and storing only a token leaves the uid unset. The uid 1001
		// checked below must therefore come from the start screen's own login.
		UserModel.remove(context);
		UserModel.storeLogin(context, new JSONObject("{token:'seed-token-1'}"));
		assertEquals(MainActivity.class.getName(), start());
		assertEquals("1001", UserModel.getUid(context));
		assertEquals("seed-token-1", UserModel.getToken(context));
	}

	@Test
	public void refusedTokenOpensLandingPage() throws Exception {
		TestUtil.loggedIn(context);
		// The token "unknown" is refused, and the uid must not be set afterwards.
		UserModel.storeLogin(context, new JSONObject("{token:'unknown'}"));
		assertEquals(LandPageActivity.class.getName(), start());
		assertNull(UserModel.getUid(context));
	}
}
