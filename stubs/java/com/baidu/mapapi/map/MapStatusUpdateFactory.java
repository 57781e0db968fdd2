// Stand-in for the Baidu map SDK's MapStatusUpdateFactory: centre on a position or show a box.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {

	public static MapStatusUpdate newLatLng(LatLng latLng) {
		return new MapStatusUpdate(new MapStatus(latLng, null));
	}

	/**
	 * Centres on the middle of the box and keeps the box.
	 */
	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
		LatLng center = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
				(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
		return new MapStatusUpdate(new MapStatus(center, bounds));
	}
}
