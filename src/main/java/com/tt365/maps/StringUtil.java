package com.tt365.maps;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

/**
 * Tells whether two places found by the map searches are the same one.
 */
final class StringUtil {

	/**
	 * Positions less than 1e-4 degrees apart (about 10 m) in both latitude and longitude count as
	 * the same place. A null position is like nothing.
	 */
	static boolean similarLocation(LatLng a, LatLng b) {
		return a != null && b != null && Math.abs(a.latitude - b.latitude) < 1.0E-4 && Math.abs(a.longitude - b.longitude) < 1.0E-4;
	}

	/**
	 * The same name, or the same place.
	 */
	static boolean similarPoi(PoiInfo a, PoiInfo b) {
		return (a.name != null && a.name.equals(b.name)) || similarLocation(a.location, b.location);
	}
}
