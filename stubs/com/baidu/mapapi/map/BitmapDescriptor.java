// Stand-in for the Baidu map/location SDK, which cannot run here: a marker image, decoded when first drawn.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDescriptor {
	final int resId;
	private Bitmap bitmap;
	private boolean recycled;

	BitmapDescriptor(int resId) { this.resId = resId; }

	Bitmap getBitmap(Resources res) {
		if (bitmap == null && !recycled)
			bitmap = BitmapFactory.decodeResource(res, resId);
		return bitmap;
	}

	public void recycle() {
		recycled = true;
		bitmap = null;
	}
}
