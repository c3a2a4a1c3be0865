// Stand-in for the Baidu map/location SDK, which cannot run here.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/**
 * Offers four getters; the SDK class has more, such as getBusinessCircle.
 */
public class ReverseGeoCodeResult extends SearchResult {
	public static class AddressComponent {
		public String province, city, district, street, streetNumber;
	}

	AddressComponent addressDetail;
	String address;
	LatLng location;
	List<PoiInfo> poiList;

	public AddressComponent getAddressDetail() { return addressDetail; }
	public String getAddress() { return address; }
	public LatLng getLocation() { return location; }
	public List<PoiInfo> getPoiList() { return poiList; }
}
