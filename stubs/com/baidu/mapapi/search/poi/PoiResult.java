// Stand-in for the Baidu map/location SDK, which cannot run here.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/**
 * Lacks SDK getters such as getTotalPoiNum.
 */
public class PoiResult extends SearchResult {
	List<PoiInfo> pois;
	int currentPageNum, currentPageCapacity, totalPageNum;

	public List<PoiInfo> getAllPoi() { return pois; }
	public int getCurrentPageNum() { return currentPageNum; }
	public int getCurrentPageCapacity() { return currentPageCapacity; }
	public int getTotalPageNum() { return totalPageNum; }
}
