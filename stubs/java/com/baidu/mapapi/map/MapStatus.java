// Stand-in for the Baidu map SDK's MapStatus: where the map is centred and, when set from a box, that box.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {

	public final LatLng target;

	/**
	 * The box shown when the status came from newLatLngBounds, otherwise null.
	 */
	public final LatLngBounds bound;

	MapStatus(LatLng target, LatLngBounds bound) {
		this.target = target;
		this.bound = bound;
	}
}
