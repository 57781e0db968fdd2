package com.melnetor.aphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melnetor.aphone.user.UserModel;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Runs the main looper until background requests have answered; logs in the seed's users.
 */
public final class TestUtil {

	public static void until(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Stores the seed user 1001 (token seed-token-1) as a log-in would, with car 2001 bound. */
	public static void loggedIn(Context context) throws Exception {
		backend.Backend.start();
		backend.Backend.reset();
		UserModel.storeLogin(context, new JSONObject(
				"{token:'seed-token-1',user:{uid:'1001',phone:'13800000000',nickname:'小明'}}"));
		UserModel.saveCid(context, "2001");
	}
}
