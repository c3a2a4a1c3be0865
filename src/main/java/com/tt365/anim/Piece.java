package com.tt365.anim;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.tt365.TT365;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Frame;
import com.tt365.util.FrameCursor;

/**
 * One animated image placed on a panel. The panel fills in cursor, clip and bounds while drawing
 * and marks the piece active; a timer task then calls nextFrame on the active pieces of its pool.
 */
public final class Piece {
	public int mode = 0;
	public FrameCursor cursor = null;
	/** The panel area the piece may draw in. */
	public Frame clip = null;
	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;
	public boolean active = false;

	public Piece(int mode) {
		this.mode = mode;
	}

	public final void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Moves to the next frame once the current one's delay has run out, then draws it.
	 */
	public final void nextFrame() {
		if (cursor == null || !AnimatedImage.isAnimated(cursor.frames)) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now < cursor.deadline) {
			return;
		}
		cursor.index = (cursor.index + 1) % cursor.frames.frames.length;
		int[] delays = cursor.frames.delays;
		int delay = delays != null && cursor.index < delays.length ? delays[cursor.index] : 0;
		cursor.deadline = now + (delay > 0 ? delay : 100);
		redraw();
	}

	/**
	 * Draws the current frame straight onto the surface, cut to clip.
	 */
	public final void redraw() {
		try {
			if (cursor == null || TT365.surfaceView == null || TT365.surfaceView.stage < 3) {
				return;
			}
			Frame area = Frame.intersect(new Frame(left, top, width, height), clip);
			BitmapHolder image = cursor.currentFrame();
			if (area.width <= 0 || area.height <= 0 || image == null || image.drawable == null) {
				return;
			}
			Canvas c = TT365.surfaceView.holder.lockCanvas(new Rect(area.left, area.top, area.left + area.width, area.top + area.height));
			if (c != null) {
				try {
					c.clipRect(area.left, area.top, area.left + area.width, area.top + area.height);
					image.drawable.setBounds(left, top, left + width, top + height);
					image.drawable.draw(c);
				} finally {
					TT365.surfaceView.holder.unlockCanvasAndPost(c);
				}
			}
		} catch (Throwable t) {
		}
	}
}
