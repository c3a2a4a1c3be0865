/*
 * Handles nearby search results by stepping through TTMap.categories one keyword at a time. POIs
 * with a location are appended to the list view and counted in pageCount. Then the next category
 * is searched with the same center and radius. After the last category, if pageCount is still
 * zero, extraRadiusSteps is incremented and map.searchMore() is called, up to three times.
 * Otherwise, or once those retries are used, loading is cleared and the list redraws.
 */
package com.tt365.maps;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.List;

final class PoiSearchListener implements OnGetPoiSearchResultListener {

	final TTMap map;

	private PoiSearchListener(TTMap map) {
		this.map = map;
	}

	PoiSearchListener(TTMap map, byte unused) {
		this(map);
	}

	@Override
	public final void onGetPoiResult(PoiResult result) {

		try {

			// 获取POI检索结果
			List<PoiInfo> list = (result == null) ? null : result.getAllPoi();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					PoiInfo poi = list.get(i);
					// POIs without coordinates are neither shown nor counted in pageCount.
					if (poi.location == null) {
						continue;
					}
					PoiItem item = new PoiItem();
					item.name = poi.name;
					item.address = poi.address;
					item.lat = poi.location.latitude;
					item.lng = poi.location.longitude;
					item.measured = false;
					this.map.poiListView.addItem(item);
					this.map.pageCount++;
				}
			}

			// 所有关键字都搜完后，没有结果就再搜，最多三次
			if (this.map.categoryIndex >= TTMap.categories.length - 1) {
				if (this.map.pageCount == 0) {
					// The counter goes 0, 1, 2 before each retry; when it is 3, the next empty
					// outcome stops loading.
					if (this.map.extraRadiusSteps < 3) {
						this.map.extraRadiusSteps++;
						this.map.searchMore();
					} else {
						this.map.poiListView.loading = false;
						this.map.poiListView.needsLayout = true;
						this.map.poiListView.invalidate();
					}
				} else {
					this.map.poiListView.loading = false;
					this.map.poiListView.needsLayout = true;
					this.map.poiListView.invalidate();
				}
			} else {
				if ((list != null) && (list.size() > 0)) {
					this.map.poiListView.needsLayout = true; 
					// 若这个关键字有结果，就立即显示，免得点了更多后无反应
					this.map.poiListView.invalidate();
				}
				// Incremented before indexing, so categoryIndex always names the keyword whose
				// results arrive in the next call.
				this.map.categoryIndex++;
				PoiNearbySearchOption option = new PoiNearbySearchOption().keyword(TTMap.categories[this.map.categoryIndex]).location(this.map.center).radius(this.map.searchRadius);
				this.map.poiSearch.searchNearby(option);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@Override
	public final void onGetPoiDetailResult(PoiDetailResult paramPoiDetailResult) {
	}
}
