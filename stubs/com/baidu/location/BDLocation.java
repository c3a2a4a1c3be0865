// Stand-in for the Baidu map/location SDK, which cannot run here: one fix.
package com.baidu.location;

public class BDLocation {
	double latitude, longitude;
	float radius;

	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public float getRadius() { return radius; }
}
