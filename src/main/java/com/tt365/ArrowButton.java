/*
 * Draws a rectangular button with a triangular arrow and tests touches against it, either onto a
 * caller's Canvas or straight into the shared surface view's holder. setBounds fixes the rectangle
 * that drawButton fills, that hitTest checks with a margin and that drawToSurface locks. Drawing
 * reuses the shared paint ChatLayout.paintBelow1, so each call overwrites its color.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.tt365.util.ArgbColor;

public final class ArrowButton {
	/**
	 * direction is compared against these four values in drawButton, and any other value fills the
	 * background but draws no arrow.
	 */
	public static int DIR_LEFT = 0;
	public static int DIR_RIGHT = 1;
	public static int DIR_UP = 2;
	public static int DIR_DOWN = 3;
	public int buttonId = 0;
	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;
	/**
	 * arrowWidth is the arrow's base and arrowHeight its depth; left and right arrows swap the two
	 * so the triangle lies on its side.
	 */
	public int arrowWidth = 11;
	public int arrowHeight = 7;
	public boolean pressed = false;
	public ArgbColor backgroundColor = null;
	public ArgbColor arrowColor = null;
	public int direction = 2;

	public ArrowButton(int dir, int id) {
		direction = dir;
		buttonId = id;
		backgroundColor = new ArgbColor(ArgbColor.PALETTE_17, true);
		arrowColor = new ArgbColor(0, 0, 0);
	}

	public final void setBounds(int x, int y, int w, int h) {
		left = x;
		top = y;
		width = w;
		height = h;
	}

	/**
	 * The touch area reaches a quarter of ChatLayout.lineHeight past each edge, with strict
	 * bounds: lineHeight 40 gives a margin of 10, so left 100 and width 30 accept x from 91 to
	 * 139.
	 */
	public final boolean hitTest(int x, int y) {
		return x > left - ChatLayout.lineHeight / 4 && x < left + width + ChatLayout.lineHeight / 4
				&& y > top - ChatLayout.lineHeight / 4
				&& y < top + height + ChatLayout.lineHeight / 4;
	}

	public final void drawButton(Canvas c) {
		Paint p = ChatLayout.paintBelow1;

		// Pressed buttons use a fixed grey fill and, further down, a white arrow instead of the
		// two configured colors.
		if (pressed) {
			p.setARGB(255, 128, 126, 122);
			c.drawRect(left, top, left + width, top + height, p);
		} else {
			p.setARGB(255, backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue());
			c.drawRect(left, top, left + width, top + height, p);
		}

		// Integer centering, for example width 30 and arrowWidth 11 gives xc = left + 9; yc is
		// then moved down one pixel.
		int xc = left + (width - arrowWidth) / 2;
		int yc = top + (height - arrowHeight) / 2;
		yc++;

		Path path = new Path();
		if (direction == DIR_DOWN) {
			path.moveTo(xc + arrowWidth / 2, yc + arrowHeight);
			path.lineTo(xc, yc + 1);
			path.lineTo(xc + arrowWidth - 1, yc + 1);
		} else if (direction == DIR_UP) {
			path.moveTo(xc + arrowWidth / 2, yc);
			path.lineTo(xc, yc + arrowHeight - 1);
			path.lineTo(xc + arrowWidth - 1, yc + arrowHeight - 1);
		} else {
			// For sideways arrows the box is turned, so arrowHeight spans x and arrowWidth spans y
			// when centering.
			int xr = left + (width - arrowHeight) / 2;
			int yr = top + (height - arrowWidth) / 2;
			if (direction == DIR_RIGHT) {
				path.moveTo(xr + arrowHeight, yr + arrowWidth / 2);
				path.lineTo(xr + 1, yr);
				path.lineTo(xr + 1, yr + arrowWidth - 1);
			} else if (direction == DIR_LEFT) {
				path.moveTo(xr, yr + arrowWidth / 2);
				path.lineTo(xr + arrowHeight - 1, yr);
				path.lineTo(xr + arrowHeight - 1, yr + arrowWidth - 1);
			}
		}

		if (pressed)
			p.setARGB(255, 255, 255, 255);
		else
			p.setARGB(255, arrowColor.getRed(), arrowColor.getGreen(), arrowColor.getBlue());
		c.drawPath(path, p);
	}

	public final void drawToSurface() {
		try {
			if (TT365.surfaceView == null)
				return;
			// Drawing is skipped while frameCounter is below both maxFrames and minFrames, which
			// means below the smaller of the two.
			if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames
					&& TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames)
				return;

			// Below stage 3 nothing is drawn; isReady2 is called instead and its result is not
			// used.
			if (TT365.surfaceView.stage < 3) {
				TT365.surfaceView.isReady2();
				return;
			}

			Canvas canvas = null;
			boolean ok = false;

			try {
				// Only the button's rectangle is locked, so only that area of the surface is
				// redrawn.
				canvas = TT365.surfaceView.holder.lockCanvas(new Rect(left, top, left + width, top + height));
				if (canvas != null) {
					ok = true;
					drawButton(canvas);
				}
			} catch (Throwable e) {
			}

			// Unlock runs only when lockCanvas returned a canvas, so a failed lock is never
			// posted.
			if (ok) {
				try {
					TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
	}
}
