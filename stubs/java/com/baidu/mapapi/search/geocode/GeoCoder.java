// Stand-in for the Baidu search SDK's GeoCoder: answers from the place table baidu/places.json instead of Baidu's server.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class GeoCoder {

	private static final double MAX_DISTANCE = 1;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private OnGetGeoCoderResultListener mListener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	/**
	 * Posts the place nearest to the option's location; RESULT_NOT_FOUND when no place is within
	 * MAX_DISTANCE degrees.
	 */
	public void reverseGeoCode(ReverseGeoCodeOption option) {
		JSONArray places = places();
		JSONObject nearest = null;
		double best = Double.MAX_VALUE;
		double scale = Math.cos(Math.toRadians(option.location.latitude));
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.optJSONObject(i);
			double dLat = place.optDouble("lat") - option.location.latitude;
			double dLng = (place.optDouble("lng") - option.location.longitude) * scale;
			double distance = dLat * dLat + dLng * dLng;
			if (distance < best) {
				best = distance;
				nearest = place;
			}
		}
		final ReverseGeoCodeResult result;
		if (best > MAX_DISTANCE * MAX_DISTANCE) {
			result = new ReverseGeoCodeResult(null, null);
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result = new ReverseGeoCodeResult(nearest.optString("address"),
					new ReverseGeoCodeResult.AddressComponent(nearest.optString("province"),
							nearest.optString("city"), nearest.optString("district"),
							nearest.optString("street")));
		}
		mHandler.post(() -> {
			if (mListener != null) {
				mListener.onGetReverseGeoCodeResult(result);
			}
		});
	}

	/**
	 * Posts the first place, in the option's city when one is given, whose name or address contains
	 * the option's address; RESULT_NOT_FOUND when there is none.
	 */
	public void geocode(GeoCodeOption option) {
		JSONArray places = places();
		GeoCodeResult found = new GeoCodeResult(null, null);
		found.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.optJSONObject(i);
			if ((option.city == null || place.optString("city").startsWith(option.city))
					&& (place.optString("name").contains(option.address)
							|| place.optString("address").contains(option.address))) {
				found = new GeoCodeResult(new LatLng(place.optDouble("lat"), place.optDouble("lng")),
						place.optString("address"));
				break;
			}
		}
		final GeoCodeResult result = found;
		mHandler.post(() -> {
			if (mListener != null) {
				mListener.onGetGeoCodeResult(result);
			}
		});
	}

	/**
	 * No result is delivered after this.
	 */
	public void destroy() {
		mListener = null;
	}

	private static JSONArray places() {
		try (InputStream in = GeoCoder.class.getResourceAsStream("/baidu/places.json")) {
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
