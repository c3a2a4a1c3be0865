// Stand-in for the Baidu map/location SDK, which cannot run here.
// Nearby search over the place file: places within the radius whose category or name holds the
// keyword, nearest first, one page per call.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() { return new PoiSearch(); }

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener l) { listener = l; }

	public void destroy() { listener = null; }

	public boolean searchNearby(PoiNearbySearchOption o) {
		List<String[]> found = Places.near(o.location, o.radius, o.keyword);
		PoiResult r = new PoiResult();
		int cap = Math.max(1, o.pageCapacity);
		r.currentPageNum = o.pageNum;
		r.currentPageCapacity = cap;
		r.totalPageNum = (found.size() + cap - 1) / cap;
		if (found.isEmpty())
			r.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		else {
			r.pois = new ArrayList<>();
			for (int i = o.pageNum * cap; i < found.size() && i < (o.pageNum + 1) * cap; i++)
				r.pois.add(Places.poi(found.get(i)));
		}
		Places.post(() -> {
			if (listener != null) listener.onGetPoiResult(r);
		});
		return true;
	}
}
