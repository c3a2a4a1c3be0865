// Stand-in for the Baidu map/location SDK, which cannot run here.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
	private final BaiduMap map;

	Projection(BaiduMap map) { this.map = map; }

	public LatLng fromScreenLocation(Point p) { return map.fromScreen(p.x, p.y, map.view.getWidth(), map.view.getHeight()); }
}
