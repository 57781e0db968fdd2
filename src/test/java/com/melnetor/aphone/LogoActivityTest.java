package com.melnetor.aphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melnetor.aphone.user.LandPageActivity;
import com.melnetor.aphone.user.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

	private Intent start() {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		TestUtil.until(() -> shadowOf(logo).peekNextStartedActivity() != null);
		return shadowOf(logo).getNextStartedActivity();
	}

	@Test
	public void noTokenOpensLandingPage() {
		assertEquals(LandPageActivity.class.getName(), start().getComponent().getClassName());
	}
}
