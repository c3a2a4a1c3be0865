// Stand-in for the Baidu map/location SDK, which cannot run here: which gestures the view follows (only dragging is drawn here).
package com.baidu.mapapi.map;

public class UiSettings {
	boolean zoom = true, scroll = true, rotate = true, overlook = true, compass = true;

	public void setZoomGesturesEnabled(boolean b) { zoom = b; }
	public void setScrollGesturesEnabled(boolean b) { scroll = b; }
	public void setRotateGesturesEnabled(boolean b) { rotate = b; }
	public void setOverlookingGesturesEnabled(boolean b) { overlook = b; }
	public void setCompassEnabled(boolean b) { compass = b; }
}
