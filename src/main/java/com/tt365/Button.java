/*
 * Draws a labelled rectangle straight onto the shared surface view, outside the normal view
 * drawing pass. redraw first checks the state of TT365.surfaceView. It locks a canvas only over
 * the button's own frame, paints through drawButton, and posts the canvas back only if the lock
 * succeeded. setBounds just moves or resizes the frame; the new bounds appear on the next redraw.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.util.Frame;

public final class Button {
	public int bx = 0;
	public Frame rect = new Frame();
	public String caption = "";
	public Button(int id) {
		bx = 0;
	}
	public final void redraw() {
		try {
			// Nothing is drawn while there is no surface view, while it is running, or while
			// frameCounter is below both minFrames and maxFrames.
			if (TT365.surfaceView == null
					|| ((TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames)
							&& (TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames))
					|| TT365.surfaceView.running)
				return;
			else if (TT365.surfaceView.stage < 3) {
				// While the surface is still below stage 3, the redraw is handed to isReady2
				// instead of locking a canvas.
				TT365.surfaceView.isReady2();
				return;
			}
		}catch(Throwable t) {
			return;
		}
		Canvas canvas = null;
		boolean b = false;
		try {
			// The dirty rectangle is built from the frame's left, top, width and height. For
			// example, left 10, top 5, width 50 and height 20 give the rectangle (10,5)-(60,25).
			Rect rect2 = new Rect(rect.left
					, rect.top
					, (rect.left + rect.width)
					, (rect.top + rect.height));
			if ((canvas = TT365.surfaceView.holder.lockCanvas(rect2)) != null) {
				// b records that lockCanvas returned a canvas, so unlockCanvasAndPost is called
				// only for a canvas that was actually locked.
				b = true;
				drawButton(canvas);
			}
		}catch(Throwable t) {}
		if(b) {
			try {
			    TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
			}catch(Throwable t) {
			}
		}
	}
	public final void setBounds(int left, int top, int width, int height) {
		// Fields are written only when at least one value differs; no redraw is triggered here.
		if ((rect.left != left) || (rect.top != top)
				|| (rect.width != width) || (rect.height != height)) {
			rect.left = left;
			rect.top = top;
			rect.width = width;
			rect.height = height;
		}
	}
	
	/**
	 * Fills the frame in pale yellow, centres the caption in black and outlines the frame in blue,
	 * all with one Paint shared through ChatLayout.
	 */
	public final void drawButton(Canvas canvas) {
		// REPLACE with the full screen widens the clip beyond the locked dirty rectangle.
		canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		Paint paint = ChatLayout.getPaintBelow2();
		paint.setARGB(255, 255, 255, 192);
		canvas.drawRect(rect.left
				, rect.top
				, (rect.left + rect.width)
				, (rect.top + rect.height)
				, paint);
		paint.setARGB(255, 0, 0, 0);
		// The caption is centred both ways. For a width of 100 and a text width of 40, x is left +
		// 30. The baseline is the line box centred in the height, moved down by the ascent.
		canvas.drawText(caption
				, (rect.left + (int) (rect.width - paint.measureText(caption)) / 2)
				, (rect.top + (rect.height - ChatLayout.lineHeightBelow2) / 2 + ChatLayout.ascentBelow2)
				, paint);
		paint.setARGB(255, 0, 0, 255);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(rect.left
				, rect.top
				, (rect.left + rect.width)
				, (rect.top + rect.height)
				, paint);
		// The shared paint goes back to FILL so that later users of getPaintBelow2 do not inherit
		// STROKE.
		paint.setStyle(Paint.Style.FILL);
	}

}
