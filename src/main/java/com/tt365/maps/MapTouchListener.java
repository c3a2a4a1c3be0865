/*
 * Follows finger gestures on the map. A press clears map.locationChanged. Every move or release
 * projects the map's target screen point back to latitude and longitude, moves the marker there
 * and animates the map to it. On release, a nearby POI search runs only if locationChanged has
 * become true again since the press.
 */
package com.tt365.maps;

import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;

final class MapTouchListener implements BaiduMap.OnMapTouchListener {

	final TTMap map;

	MapTouchListener(TTMap map) {
		this.map = map;
	}

	@Override
	public final void onTouch(MotionEvent event) {

		try {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				// Reset on each press, so a release triggers a search only when something during
				// this gesture set the flag again.
				this.map.locationChanged = false;
			}
			if ((action == MotionEvent.ACTION_MOVE) || (action == MotionEvent.ACTION_UP)) {
				System.out.println("==============MOVE!");

				// 获取到地图当前中心所在的位置，移动标记和地图，抬起时在周边重新搜索
				MapStatus mStatus = this.map.baiduMap.getMapStatus();
				Point screenPoint = mStatus.targetScreen; // 获取手机屏幕的中心点
				LatLng nLL = this.map.baiduMap.getProjection().fromScreenLocation(screenPoint); // 屏幕中心点对应的位置对象

				this.map.moveMarker(nLL, false);
				System.out.println("----first, nLL=" + nLL + ", cLL=" + this.map.center);

				// 移动到新的位置
				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(nLL);
				this.map.baiduMap.animateMapStatus(mapStatusUpdate);

				// Move events never search; only the release can, which avoids one search per move
				// step.
				if ((action == MotionEvent.ACTION_UP) && this.map.locationChanged) {
					this.map.searchPoisAt(null);
				}

			}
		} catch (Throwable ex1) {
			// Failures are only printed, and the gesture goes on.
			System.out.println("ex1=" + ex1.toString());
		}

	}

}
