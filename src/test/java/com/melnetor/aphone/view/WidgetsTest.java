package com.melnetor.aphone.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melnetor.aphone.R;
import com.melnetor.aphone.car.TimerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void topBarBackPressesBack() {
		TimerActivity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
		activity.findViewById(R.id.back_image).performClick();
		assertEquals(1000, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	/** Where the thumb's animation leaves it, relative to its layout position. */
	private static float endX(View thumb) {
		Animation a = thumb.getAnimation();
		a.initialize(0, 0, 0, 0);
		Transformation t = new Transformation();
		a.getTransformation(0, t);
		a.getTransformation(a.getDuration(), t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		return v[Matrix.MTRANS_X];
	}

	@Test
	public void switchTapsSlideThumbBothWays() {
		SwitchLayout s = new SwitchLayout(app, Robolectric.buildAttributeSet().build());
		s.findViewById(R.id.layout).setPadding(10, 0, 0, 0);
		s.measure(0, 0);
		s.layout(0, 0, s.getMeasuredWidth(), s.getMeasuredHeight());
		View thumb = s.findViewById(R.id.switchview);
		s.findViewById(R.id.layout).performClick();
		assertEquals(48f, endX(thumb), 0);
		s.findViewById(R.id.layout).performClick();
		assertEquals(-48f, endX(thumb), 0);
	}

	private static void touch(View v, int action, float x) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
	}

	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void editButtonPressedAndReleasedInside() {
		EditButton b = new EditButton(app, Robolectric.buildAttributeSet().build());
		b.setCustomBackground(new int[] {R.drawable.stroke_button, R.drawable.red_button});
		b.layout(0, 0, 100, 40);
		b.position = 3;
		List<Integer> taps = new ArrayList<>();
		b.setOnButtonClickListener(taps::add);
		touch(b, MotionEvent.ACTION_DOWN, 10);
		assertEquals(R.drawable.red_button, background(b));
		touch(b, MotionEvent.ACTION_UP, 10);
		assertEquals(R.drawable.stroke_button, background(b));
		touch(b, MotionEvent.ACTION_DOWN, 10);
		touch(b, MotionEvent.ACTION_MOVE, 150);
		assertEquals(R.drawable.stroke_button, background(b));
		touch(b, MotionEvent.ACTION_UP, 150);
		assertEquals(List.of(3), taps);
	}
}
