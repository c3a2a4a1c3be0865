// Stand-in for the Baidu map/location SDK, which cannot run here.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

/**
 * Keeps only five settings; SDK options such as sortType are absent.
 */
public class PoiNearbySearchOption {
	String keyword;
	LatLng location;
	int radius = 1000, pageCapacity = 10, pageNum = 0;

	public PoiNearbySearchOption keyword(String k) { keyword = k; return this; }
	public PoiNearbySearchOption location(LatLng l) { location = l; return this; }
	public PoiNearbySearchOption radius(int r) { radius = r; return this; }
	public PoiNearbySearchOption pageCapacity(int c) { pageCapacity = c; return this; }
	public PoiNearbySearchOption pageNum(int n) { pageNum = n; return this; }
}
