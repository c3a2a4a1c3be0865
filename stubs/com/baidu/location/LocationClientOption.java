// Stand-in for the Baidu map/location SDK, which cannot run here.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean open) { openGps = open; }
	public void setCoorType(String type) { coorType = type; }
	public void setScanSpan(int ms) { scanSpan = ms; }
}
