// Stand-in for the Baidu map/location SDK, which cannot run here.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	int zIndex;
	boolean draggable;

	public MarkerOptions position(LatLng p) { position = p; return this; }
	public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
	public MarkerOptions zIndex(int z) { zIndex = z; return this; }
	public MarkerOptions draggable(boolean d) { draggable = d; return this; }
}
