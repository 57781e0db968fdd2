/*
 * Holds a list of overlay options for one map and the overlays they produced. addToMap replaces
 * any earlier batch with the current options, and removeFromMap removes and forgets the overlays.
 * zoomToSpan fits the map to the marker positions among the options, whether or not they are on
 * the map.
 */
package com.melnetor.aphone.nav;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理一组覆盖物: 一起添加, 一起移除, 缩放地图使其全部可见.
 */
public class LocalOverlayManager {
	
	private BaiduMap mBaiduMap;
	
	private List<OverlayOptions> mOptions = new ArrayList<OverlayOptions>();
	
	private List<Overlay> mOverlays = new ArrayList<Overlay>();
	
	public LocalOverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}
	
	public void setData(List<OverlayOptions> options) {
		mOptions = options;
	}
	
	public void addToMap() {
		// Clearing first keeps a second addToMap call from leaving duplicate overlays.
		removeFromMap();
		for (OverlayOptions option : mOptions) {
			mOverlays.add(mBaiduMap.addOverlay(option));
		}
	}
	
	public void removeFromMap() {
		for (Overlay overlay : mOverlays) {
			overlay.remove();
		}
		mOverlays.clear();
	}
	
	/**
	 * 缩放地图, 使所有标注点可见.
	 */
	public void zoomToSpan() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (OverlayOptions option : mOptions) {
			// Only markers contribute points; other option types don't affect the bounds.
			if (option instanceof MarkerOptions) {
				builder.include(((MarkerOptions) option).getPosition());
			}
		}
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}
}
