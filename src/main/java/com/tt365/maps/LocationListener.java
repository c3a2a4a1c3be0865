/*
 * Receives location fixes from the Baidu location client, shows each one on the map as the
 * accuracy circle and blue dot, and stores it in the shared TTMap fields searchLat and searchLng.
 * Only the first fix after firstFix is set moves the marker, animates the map there and starts a
 * nearby POI search. Later fixes only refresh the dot and the search coordinates. Nothing happens
 * while map.mapView is null.
 */
package com.tt365.maps;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

final class LocationListener implements BDLocationListener {

	final TTMap map;

	private LocationListener(TTMap map) {
		this.map = map;
	}

	/**
	 * The byte argument is ignored; it only chains to the private constructor.
	 */
	LocationListener(TTMap map, byte unused) {
		this(map);
	}

	@Override
	public final void onReceiveLocation(BDLocation location) {
		try {

			if (location != null) {
				if (map.mapView != null) {
					// 向地图添加精度圆圈和小蓝点
					MyLocationData data = (new MyLocationData.Builder()) // 构建器
							.accuracy(location.getRadius()) // 精度
							.latitude(location.getLatitude()) // 纬度
							.longitude(location.getLongitude()) // 经度
							.build();
					
					map.baiduMap.setMyLocationData(data);
					
					// 顺便来更新位置信息吧
					MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
					map.baiduMap.setMyLocationConfigeration(config);
					
					map.searchLat = location.getLatitude();
					map.searchLng = location.getLongitude();

					// 没有有效位置时使用默认位置
					if ((Math.abs(map.searchLat) < 0.0001) || (Math.abs(map.searchLng) < 0.0001)) {
						map.searchLat = 31.0;
						map.searchLng = 121.0;
					}
					
					LatLng currentLatLng = new LatLng(map.searchLat, map.searchLng);
					if (map.firstFix) {
						
						// 这是第一次定位上来的位置
						map.firstFix = false;
						map.moveMarker(currentLatLng, true);
						MapStatusUpdate mapStatusUpdate1 = MapStatusUpdateFactory.newLatLng(currentLatLng);
						map.baiduMap.animateMapStatus(mapStatusUpdate1);
						
						map.searchPoisAt(null);
					}					
					
				}
			}
		} catch (Throwable e) {
			// Any exception is printed and swallowed here.
			e.printStackTrace();
		}
	}

	@Override
	public final void onReceivePoi(BDLocation location) {
	}
}
