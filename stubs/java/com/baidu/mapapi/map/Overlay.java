// Stand-in for the Baidu map SDK's Overlay: something added to a BaiduMap.
package com.baidu.mapapi.map;

import android.view.View;

public class Overlay {

	BaiduMap map;

	View view;

	Overlay() {
	}

	/**
	 * Takes the overlay and its view off the map.
	 */
	public void remove() {
		map.removeOverlay(this);
	}
}
