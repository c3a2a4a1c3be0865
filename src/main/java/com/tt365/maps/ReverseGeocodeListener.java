/*
 * Turns a reverse-geocode result into the first entries of the place list, then starts the
 * category-by-category nearby search that PoiSearchListener continues. On success it adds a "[位置]"
 * item for the geocoded address, selects it, and then adds the POIs the geocoder returned. On
 * failure it adds nothing. In both cases it hides the progress bar, marks the list as loading,
 * resets the search state and searches the first category around map.center.
 */
package com.tt365.maps;

import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;

import java.util.List;

final class ReverseGeocodeListener implements OnGetGeoCoderResultListener {

	final TTMap map;

	ReverseGeocodeListener(TTMap map) {
		this.map = map;
	}

	@Override
	public final void onGetGeoCodeResult(GeoCodeResult result) {
		// Forward geocoding results are ignored; the error check has no effect.
		if (result != null) {
			if (result.error != SearchResult.ERRORNO.NO_ERROR) {
				// 正向地理编码的结果不使用
			}
		}
	}

	@Override
	public final void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

		try {

			System.out.println("==============onGetReverseGeoCodeResult!");

			if ((result != null) && (result.error == SearchResult.ERRORNO.NO_ERROR)) {

				// 先把地址加上
				PoiItem mepoi = new PoiItem();
				mepoi.name = "[位置]";
				mepoi.address = result.getAddress();

				LatLng meloc = result.getLocation();
				System.out.println("meloc=" + meloc + ", mepoi.address=" + mepoi.address);

				// Without a location the address item is dropped and the selection is left
				// unchanged.
				if (meloc != null) {
					mepoi.lat = meloc.latitude;
					mepoi.lng = meloc.longitude;
					mepoi.measured = false;
					this.map.poiListView.addItem(mepoi);

					// 这是自己的位置
					map.poiListView.selectedIndex = 0;
				}

				// 然后把周围的POI加上
				if (result.getPoiList() != null) {

					List<PoiInfo> list = result.getPoiList();
					System.out.println("list.size()=" + list.size());
					for (int i = 0; i < list.size(); i++) {
						PoiInfo poi = list.get(i);
						// Null entries and entries without coordinates are skipped.
						if (poi == null || poi.location == null) {
							continue;
						}
						PoiItem item = new PoiItem();
						item.name = poi.name;
						item.address = poi.address;
						item.lat = poi.location.latitude;
						item.lng = poi.location.longitude;
						item.measured = false;
						this.map.poiListView.addItem(item);
					}
				}

			} else {
				System.out.println("?, 1");
			}

			// Reached on success and failure alike, so the POI search starts even when geocoding
			// failed.
			this.map.progressBar.setVisibility(View.GONE);

			this.map.poiListView.loading = true;
			this.map.poiListView.needsLayout = true;
			this.map.poiListView.invalidate();

			// Gives PoiSearchListener a fresh chain: first keyword, radius 1000, no extra retries
			// used.
			this.map.searchRadius = 1000;
			this.map.categoryIndex = 0;
			this.map.extraRadiusSteps = 0;

			PoiNearbySearchOption option = new PoiNearbySearchOption().keyword(TTMap.categories[this.map.categoryIndex]).location(this.map.center).radius(this.map.searchRadius);
			this.map.poiSearch.searchNearby(option);

		} catch (Throwable e) {
		}

	}
}
