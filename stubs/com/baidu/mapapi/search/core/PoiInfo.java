// Stand-in for the Baidu map/location SDK, which cannot run here.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public String name, address;
	public LatLng location;

	@Override
	public String toString() {
		return "PoiInfo: name = " + name + "; address = " + address + "; location = " + location;
	}
}
