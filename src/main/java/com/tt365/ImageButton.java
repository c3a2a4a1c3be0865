/*
 * Draws a selectable icon button straight onto the shared surface view and answers hit tests.
 * setBounds places the button, drawOnSurface locks only the button's rectangle on the surface
 * holder and delegates to drawContent, and contains tests a point against the same Frame. Drawing
 * reads global state from TT365 (the surface view, icon holder and child node drawables) and from
 * ChatLayout (screen size and paint), so that state must exist before a draw.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Frame;

public final class ImageButton {
	/**
	 * Caller-supplied id set by the constructor; drawing and hit testing never read it.
	 */
	public int index = 0;
	public Frame bounds = new Frame();
	public ArgbColor borderColor = new ArgbColor(192, 192, 192);
	public boolean visible = true;
	public boolean selected = false;
	public boolean enabled = true;

	public ImageButton(int i) {
		this.index = i;
	}

	/**
	 * Draws only once the surface's frame counter has reached minFrames or maxFrames. While the
	 * stage is below 3 it hands off to isReady2 and draws nothing. Every throwable is swallowed,
	 * so a failed draw leaves the surface unchanged.
	 */
	public final void drawOnSurface() {
		try {
			if (TT365.surfaceView != null) {
				if (TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames
						|| TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames) {
					if (TT365.surfaceView.stage < 3) {
						TT365.surfaceView.isReady2();
						return;
					}
					Canvas canvas = null;
					boolean canvasReady = false;
					try {
						// Locking just the button's rectangle keeps the dirty region small. A null
						// canvas means the surface can't be drawn on, and then nothing is drawn or
						// posted.
						canvas = TT365.surfaceView.holder.lockCanvas(
								new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width,
										this.bounds.top + this.bounds.height));
						if (canvas != null) {
							canvasReady = true;
							drawContent(canvas);
						}
					} catch (Throwable th) {
					}
					// Posting happens only after a successful lock, because unlockCanvasAndPost
					// has to pair with lockCanvas.
					if (canvasReady) {
						try {
							TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
						} catch (Throwable th2) {
						}
					}
				}
			}
		} catch (Throwable th3) {

		}
	}

	/**
	 * Fields are written only when some value differs, and nothing is redrawn here.
	 */
	public final void setBounds(int left, int top, int width, int height) {
		if (this.bounds.left != left || this.bounds.top != top || this.bounds.width != width
				|| this.bounds.height != height) {
			this.bounds.left = left;
			this.bounds.top = top;
			this.bounds.width = width;
			this.bounds.height = height;
		}
	}

	public final void drawContent(Canvas canvas) {
		try {
			// REPLACE resets the clip to the full screen, overriding the dirty rectangle that
			// lockCanvas set.
			canvas.clipRect(0.0f, 0.0f, (float) ChatLayout.screenWidth, (float) ChatLayout.screenHeight,
					Region.Op.REPLACE);
			Paint paint = ChatLayout.getSizePaint();
			int startY;
			int startX;
			BitmapHolder oh = TT365.getIconHolder();
			if (oh == null || oh.bitmap == null) {
				// Without an icon bitmap, a child node drawable is used instead: index 0 when
				// selected, 1 otherwise. It is drawn as a square with a side of height minus 4,
				// centred in the bounds. For bounds at left 10, top 20, size 100 by 40, the side
				// is 36 and the square sits at (42, 22).
				int col = 1;
				if (this.selected) {
					col = 0;
				}
				int size2 = this.bounds.height - 4;
				startX = this.bounds.left + ((this.bounds.width - size2) / 2);
				startY = this.bounds.top + ((this.bounds.height - size2) / 2);
				TT365.childNodes[col].drawable.setBounds(startX, startY, startX + size2, startY + size2);
				TT365.childNodes[col].drawable.draw(canvas);
			} else {
				// The bitmap is centred at its own size, so offsets go negative and it overflows
				// when it is larger than the bounds.
				startY = this.bounds.top + ((this.bounds.height - oh.height) / 2);
				startX = this.bounds.left + ((this.bounds.width - oh.width) / 2);
				// Selection first paints an opaque blue fill over the whole bounds, so the blue
				// shows around the bitmap drawn on top.
				if (this.selected) {
					paint.setARGB(255, 0, 0, 255);
					canvas.drawRect((float) this.bounds.left, (float) this.bounds.top,
							(float) (this.bounds.left + this.bounds.width),
							(float) (this.bounds.top + this.bounds.height), paint);
				}
				canvas.drawBitmap(oh.bitmap, (float) startX, (float) startY, null);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Hit testing uses the same Frame as drawing, so setBounds moves both together.
	 */
	public final boolean contains(int px, int py) {
		return this.bounds.containsPoint(px, py);
	}
}
