/*
 * Draws a single-line text label, centred, with an optional background bitmap and a bevelled
 * border, directly onto the shared surface view. setBounds positions it, and drawOnSurface locks
 * only its rectangle before calling drawContent. Styling comes from ChatLayout tables indexed by
 * fontIndex.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Frame;

public final class TextLabel {
	public int alignment = 0;
	public BitmapHolder background = null;
	public String text = "";
	/**
	 * Index into ChatLayout.paints, lineHeights and ascents.
	 */
	public int fontIndex = ChatLayout.maxIndex;
	public Frame bounds = new Frame();
	public ArgbColor color = new ArgbColor(0, 0, 0);
	public boolean visible = true;
	public boolean highlighted = false;
	public boolean enabled = true;

	public TextLabel(String str, int alignFlag) {
		this.text = str;
		this.alignment = alignFlag;
	}

	/**
	 * Draws only after the frame counter reaches minFrames or maxFrames and the stage is at least
	 * 3; otherwise it calls isReady2 and returns. All throwables are swallowed, including any
	 * thrown by drawContent.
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
						canvas = TT365.surfaceView.holder.lockCanvas(
								new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width,
										this.bounds.top + this.bounds.height));
						if (canvas != null) {
							canvasReady = true;
							drawContent(canvas);
						}
					} catch (Throwable th) {
					}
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
	 * New bounds are stored only if some value differs, and nothing is redrawn here.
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
		// The background is drawn at its natural size from the top-left corner and isn't scaled to
		// the bounds.
		if (!(this.background == null || this.background.bitmap == null)) {
			canvas.drawBitmap(this.background.bitmap, (float) this.bounds.left, (float) this.bounds.top, null);
		}
		Paint paint = ChatLayout.paints[this.fontIndex];
		// Paints are shared per font index, so this colour stays set on the shared paint after
		// drawing.
		paint.setColor(this.color.getArgb());
		float baseX = (float) this.bounds.left;
		// Text is centred horizontally by its measured width and vertically by line height, with
		// the ascent added to get the baseline. For example, top 10, height 40, line height 20 and
		// ascent 16 put the baseline at 36.
		canvas.drawText(this.text,
				baseX + ((((float) this.bounds.width) - paint.measureText(this.text)) / 2.0f),
				(float) (this.bounds.top + ((this.bounds.height - ChatLayout.lineHeights[this.fontIndex]) / 2)
						+ ChatLayout.ascents[this.fontIndex]),
				paint);
		// highlighted is passed as both bevel flags, so this one field controls the border style.
		Bevel.drawBevel(canvas, this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height,
				this.highlighted, this.highlighted);
	}
}
