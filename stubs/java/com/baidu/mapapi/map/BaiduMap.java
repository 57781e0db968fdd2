// Stand-in for the Baidu map SDK's BaiduMap: keeps overlays, status and location data; markers are clickable child views of the MapView.
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final MapView mView;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();

	private OnMarkerClickListener mMarkerClickListener;

	private InfoWindow mInfoWindow;

	private MapStatus mStatus;

	private MyLocationConfiguration mLocationConfiguration;

	private boolean mLocationEnabled;

	private MyLocationData mLocationData;

	BaiduMap(MapView view) {
		mView = view;
	}

	/**
	 * Adds the overlay; a marker also gets an ImageView of its icon whose click goes to the marker
	 * click listener.
	 */
	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = new Overlay();
		if (options instanceof MarkerOptions) {
			MarkerOptions markerOptions = (MarkerOptions) options;
			final Marker marker = new Marker(markerOptions.position);
			ImageView image = new ImageView(mView.getContext());
			if (markerOptions.icon != null) {
				image.setImageResource(markerOptions.icon.resId);
			}
			image.setOnClickListener(v -> {
				if (mMarkerClickListener != null) {
					mMarkerClickListener.onMarkerClick(marker);
				}
			});
			marker.view = image;
			mView.addView(image, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			overlay = marker;
		}
		overlay.map = this;
		mOverlays.add(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		mOverlays.remove(overlay);
		if (overlay.view != null) {
			mView.removeView(overlay.view);
		}
	}

	/**
	 * Removes all overlays and their views.
	 */
	public void clear() {
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			removeOverlay(overlay);
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	/**
	 * A click on the map view itself reports the map's centre.
	 */
	public void setOnMapClickListener(final OnMapClickListener listener) {
		mView.setOnClickListener(v -> listener.onMapClick(mStatus != null ? mStatus.target : null));
	}

	/**
	 * Shows the window's view, at its own size, as a child of the map view, in place of the one shown.
	 */
	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		mInfoWindow = window;
		mView.addView(window.view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) {
			mView.removeView(mInfoWindow.view);
			mInfoWindow = null;
		}
	}

	public void animateMapStatus(MapStatusUpdate update) {
		mStatus = update.status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		mStatus = update.status;
	}

	/**
	 * The status last set, null before any.
	 */
	public MapStatus getMapStatus() {
		return mStatus;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		mLocationConfiguration = configuration;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		mLocationData = data;
	}
}
