package com.melnetor.aphone.widge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnetor.aphone.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget counts with the real System.currentTimeMillis; its handler runs on Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicityEnableButtonTest {

	private boolean clicked;

	private PeriodicityEnableButton button(String period) {
		PeriodicityEnableButton b = new PeriodicityEnableButton(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.saveId, "code_btn")
						.addAttribute(R.attr.period, period).addAttribute(R.attr.prefixText, "重新获取").build());
		b.setText("获取验证码");
		b.setOnCustomClickListener(v -> clicked = true);
		return b;
	}

	private static void pass(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void assertState(PeriodicityEnableButton b, boolean enabled, String text) {
		assertEquals(enabled, b.isEnabled());
		assertEquals(text, b.getText().toString());
	}

	@Test
	public void clickDisablesUntilPeriodEnds() {
		PeriodicityEnableButton b = button("1");
		b.performClick();
		assertTrue(clicked);
		assertState(b, false, "重新获取1");
		pass(1000);
		assertState(b, true, "获取验证码");
	}

	@Test
	public void storedClickTimeOutlivesFocusUntilCancel() {
		PeriodicityEnableButton b = button("60");
		b.performClick();
		pass(0);
		assertState(b, false, "重新获取60");
		b.onWindowFocusChanged(false);
		b.onWindowFocusChanged(true);
		assertState(b, false, "重新获取60");
		PeriodicityEnableButton again = button("60");
		again.onWindowFocusChanged(true);
		assertState(again, false, "重新获取60");
		b.cancel();
		assertState(b, true, "获取验证码");
		again.onWindowFocusChanged(true);
		assertState(again, true, "获取验证码");
	}
}
