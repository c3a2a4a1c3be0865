package com.tt365.gif;

import android.graphics.Bitmap;

/**
 * One decoded GIF frame, already drawn over the frames before it, and how long it shows in ms.
 */
public final class GifFrame {
	public Bitmap bitmap;
	public int delay;

	GifFrame(Bitmap bitmap, int delay) {
		this.bitmap = bitmap;
		this.delay = delay;
	}
}
