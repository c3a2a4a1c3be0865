// Stand-in for the Baidu map/location SDK, which cannot run here.
// Reverse geocoding from the place file: the address is the nearest place's, the place list holds
// the places within 1000 m, nearest first.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;
	private boolean destroyed;

	public static GeoCoder newInstance() { return new GeoCoder(); }

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener l) { listener = l; }

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		ReverseGeoCodeResult r = new ReverseGeoCodeResult();
		r.location = option.location;
		List<String[]> near = Places.near(option.location, Integer.MAX_VALUE, null);
		if (near.isEmpty())
			r.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		else {
			String[] p = near.get(0);
			r.addressDetail = new ReverseGeoCodeResult.AddressComponent();
			r.addressDetail.province = p[4];
			r.addressDetail.city = p[5];
			r.addressDetail.district = p[6];
			r.addressDetail.street = p[7];
			r.addressDetail.streetNumber = p[8];
			r.address = Places.address(p);
			r.poiList = new ArrayList<>();
			for (String[] q : Places.near(option.location, 1000, null))
				r.poiList.add(Places.poi(q));
		}
		Places.post(() -> {
			if (!destroyed && listener != null) listener.onGetReverseGeoCodeResult(r);
		});
		return true;
	}

	public void destroy() { destroyed = true; }
}
