package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the 3D edge of a box: light at top and left when raised, dark there when sunken.
 */
public final class Bevel {
	private static final Paint paint = new Paint();

	/** bold draws the edge two pixels wide. */
	public static void drawBevel(Canvas c, int left, int top, int width, int height, boolean bold, boolean sunken) {
		int right = left + width - 1;
		int bottom = top + height - 1;
		for (int i = 0; i < (bold ? 2 : 1); i++) {
			setShade(!sunken);
			c.drawLine(left + i, top + i, right - i, top + i, paint);
			c.drawLine(left + i, top + i, left + i, bottom - i, paint);
			setShade(sunken);
			c.drawLine(left + i, bottom - i, right - i, bottom - i, paint);
			c.drawLine(right - i, top + i, right - i, bottom - i, paint);
		}
	}

	private static void setShade(boolean light) {
		if (light) {
			paint.setARGB(255, 242, 239, 233);
		} else {
			paint.setARGB(255, 128, 126, 122);
		}
	}
}
