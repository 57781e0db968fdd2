// Stand-in for the Baidu location SDK's LocationClient: reports the device's position, taken from the stubs.location property ("lat,lng") or else the first place of baidu/places.json.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LocationClient {

	/**
	 * Accuracy reported with each fix, in metres.
	 */
	private static final float RADIUS = 30;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private BDLocationListener mListener;

	private LocationClientOption mOption;

	private boolean mStarted;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	/**
	 * Posts one fix to the listener on the main thread, unless stopped before then.
	 */
	public void start() {
		mStarted = true;
		final BDLocation location = locate();
		mHandler.post(() -> {
			if (mStarted) {
				mListener.onReceiveLocation(location);
			}
		});
	}

	public void stop() {
		mStarted = false;
	}

	private static BDLocation locate() {
		String setting = System.getProperty("stubs.location");
		if (setting != null) {
			String[] parts = setting.split(",");
			return new BDLocation(Double.parseDouble(parts[0].trim()),
					Double.parseDouble(parts[1].trim()), RADIUS);
		}
		try (InputStream in = LocationClient.class.getResourceAsStream("/baidu/places.json")) {
			JSONObject first = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getJSONObject(0);
			return new BDLocation(first.getDouble("lat"), first.getDouble("lng"), RADIUS);
		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
