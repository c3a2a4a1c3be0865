// Stand-in for the Baidu map/location SDK, which cannot run here.
// The map state of one MapView: centre, zoom, markers, the location dot and the listeners. Status
// updates apply at once; the status listener hears of drags on the view. A snapshot is the view
// drawn into a bitmap, handed over before snapshot() returns.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class BaiduMap {
	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);
		void onMapStatusChange(MapStatus status);
		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	final MapView view;
	final UiSettings uiSettings = new UiSettings();
	final ArrayList<MarkerOptions> overlays = new ArrayList<>();
	LatLng target = new LatLng(39.915, 116.404);
	float zoom = 12;
	boolean myLocationEnabled;
	MyLocationData myLocation;
	OnMapTouchListener touchListener;
	OnMapStatusChangeListener statusListener;

	BaiduMap(MapView view) { this.view = view; }

	public UiSettings getUiSettings() { return uiSettings; }

	public MapStatus getMapStatus() { return new MapStatus(target, zoom, new Point(view.getWidth() / 2, view.getHeight() / 2)); }

	public void setMapStatus(MapStatusUpdate u) {
		if (u.target != null) target = u.target;
		if (!Float.isNaN(u.zoom)) zoom = Math.max(0.001f, u.zoom);
		view.invalidate();
	}

	public void animateMapStatus(MapStatusUpdate u) { setMapStatus(u); }

	public void setOnMapTouchListener(OnMapTouchListener l) { touchListener = l; }

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) { statusListener = l; }

	public void setMyLocationEnabled(boolean b) { myLocationEnabled = b; view.invalidate(); }

	public void setMyLocationData(MyLocationData d) { myLocation = d; view.invalidate(); }

	public void setMyLocationConfigeration(MyLocationConfiguration c) {
	}

	public void clear() { overlays.clear(); view.invalidate(); }

	public void addOverlay(MarkerOptions m) { overlays.add(m); view.invalidate(); }

	public Projection getProjection() { return new Projection(this); }

	public void snapshot(SnapshotReadyCallback callback) {
		int w = view.getWidth() > 0 ? view.getWidth() : 320, h = view.getHeight() > 0 ? view.getHeight() : 240;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.drawMap(new Canvas(b), w, h);
		callback.onSnapshotReady(b);
	}

	/** Pixels per degree of longitude; a degree of latitude takes pxPerLng() / cos(latitude). */
	double pxPerLng() { return 256 * Math.pow(2, zoom) / 360; }

	double pxPerLat() { return pxPerLng() / Math.cos(Math.toRadians(target.latitude)); }

	LatLng fromScreen(float x, float y, int w, int h) {
		return new LatLng(target.latitude - (y - h / 2f) / pxPerLat(), target.longitude + (x - w / 2f) / pxPerLng());
	}

	float screenX(double lng, int w) { return (float) (w / 2f + (lng - target.longitude) * pxPerLng()); }

	float screenY(double lat, int h) { return (float) (h / 2f - (lat - target.latitude) * pxPerLat()); }
}
