/*
 * All three map status callbacks have empty bodies, so status changes trigger nothing here. The
 * byte constructor argument is ignored and only chains to the private constructor.
 */
package com.tt365.maps;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;

final class MapStatusListener implements BaiduMap.OnMapStatusChangeListener {

	final TTMap map;

	private MapStatusListener(TTMap map) {
		this.map = map;
	}

	MapStatusListener(TTMap map, byte unused) {
		this(map);
	}

	@Override
	public final void onMapStatusChange(MapStatus status) {
	}

	@Override
	public final void onMapStatusChangeFinish(MapStatus status) {
	}

	@Override
	public final void onMapStatusChangeStart(MapStatus status) {
	}
}
