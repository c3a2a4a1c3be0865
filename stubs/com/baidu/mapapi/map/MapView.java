// Stand-in for the Baidu map/location SDK, which cannot run here.
// Draws a plain map: a background, a grid of latitude/longitude lines, the location dot with its
// accuracy circle and the markers. Dragging moves the centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX, lastY;
	private boolean dragging;

	public MapView(Context context) { super(context); }

	public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

	public BaiduMap getMap() { return map; }

	/**
	 * Empty in this stub, so nothing is shown or hidden; the Baidu MapView toggles its zoom
	 * buttons here.
	 */
	public void showZoomControls(boolean show) {
	}

	@Override
	protected void onDraw(Canvas canvas) { drawMap(canvas, getWidth(), getHeight()); }

	void drawMap(Canvas canvas, int w, int h) {
		canvas.drawColor(0xFFF2EFE9);
		paint.setColor(0xFFC8C8C8);
		paint.setStrokeWidth(1);
		// Grid lines about 100 px apart, at round multiples of the step in degrees.
		double step = Math.pow(10, Math.ceil(Math.log10(100 / map.pxPerLng())));
		double left = map.fromScreen(0, 0, w, h).longitude, bottom = map.fromScreen(0, h, w, h).latitude;
		int n = 0;
		for (double lng = Math.floor(left / step) * step; map.screenX(lng, w) < w && n++ < 200; lng += step)
			canvas.drawLine(map.screenX(lng, w), 0, map.screenX(lng, w), h, paint);
		for (double lat = Math.floor(bottom / step) * step; map.screenY(lat, h) > 0 && n++ < 400; lat += step)
			canvas.drawLine(0, map.screenY(lat, h), w, map.screenY(lat, h), paint);
		MyLocationData d = map.myLocation;
		if (map.myLocationEnabled && d != null) {
			float x = map.screenX(d.longitude, w), y = map.screenY(d.latitude, h);
			paint.setColor(0x402080FF);
			canvas.drawCircle(x, y, (float) (d.accuracy / 111320 * map.pxPerLat()), paint);
			paint.setColor(0xFF2080FF);
			canvas.drawCircle(x, y, 8, paint);
		}
		for (MarkerOptions m : map.overlays) {
			float x = map.screenX(m.position.longitude, w), y = map.screenY(m.position.latitude, h);
			Bitmap b = m.icon == null ? null : m.icon.getBitmap(getResources());
			if (b != null)
				canvas.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight(), null);
			else {
				paint.setColor(0xFFE03020);
				canvas.drawCircle(x, y - 12, 10, paint);
			}
		}
	}

	/**
	 * Only a one-finger drag moves the map in this stub; unlike the Baidu SDK, pinch zoom and
	 * rotation are never handled, whatever UiSettings says.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (map.touchListener != null) map.touchListener.onTouch(e);
		if (!map.uiSettings.scroll) return true;
		int action = e.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			dragging = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (!dragging) {
				dragging = true;
				if (map.statusListener != null) map.statusListener.onMapStatusChangeStart(map.getMapStatus());
			}
			map.target = map.fromScreen(getWidth() / 2f - (e.getX() - lastX), getHeight() / 2f - (e.getY() - lastY), getWidth(), getHeight());
			invalidate();
			if (map.statusListener != null) map.statusListener.onMapStatusChange(map.getMapStatus());
		} else if (action == MotionEvent.ACTION_UP && dragging) {
			dragging = false;
			if (map.statusListener != null) map.statusListener.onMapStatusChangeFinish(map.getMapStatus());
		}
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}
}
