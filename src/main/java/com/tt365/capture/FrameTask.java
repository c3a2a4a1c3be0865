/*
 * Animates an ExpressionEditor's preview one frame at a time on the shared surface, redrawing only
 * the editor's clipArea and then asking the editor to schedule the next run.
 */
package com.tt365.capture;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;

import java.util.TimerTask;

final class FrameTask extends TimerTask {
	final ExpressionEditor editor;

	FrameTask(ExpressionEditor editor) {
		super();
		this.editor = editor;
	}

	@Override
	public final void run() {
		boolean dirty = false;
		Canvas canvas = null;
		try {
			if (editor.disposed) return;
			// A replaced or cancelled task stops here; these early returns, and an open popup,
			// leave editor.timer set, so scheduleFrame does nothing until cancelTimer runs.
			if (this != editor.task) return;
			if (!(editor.host == TT365View.overlay)) return;
			if (!(editor.popupMenu != null && editor.popupMenu.dragging)) {
				if (FrameCursor.isValid(editor.animation)) {
					long now = System.currentTimeMillis();
					// Advance to the next frame once the current frame's delay has passed
					if (now - editor.lastFrameTime >= editor.animation.frames.delays[editor.animation.index]) {
						editor.lastFrameTime = now;
						// The index wraps modulo the frame count, so frame 4 of 5 goes back to 0;
						// it advances before the surface check, so a skipped draw still moves on.
						editor.animation.index = (editor.animation.index + 1) % editor.animation.frames.frames.length;
						// Same readiness gate as postFrame, inverted; while the stage is under 3
						// the chain ends with timer cleared and no reschedule.
						if (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames) {
							if (TT365.surfaceView.stage < 3) {
								TT365.surfaceView.isReady2();
								editor.timer = null;
								return;
							}
							drawFrame: {
								try {
									BitmapHolder frame = editor.animation.currentFrame();
									if (frame == null) break drawFrame;
									canvas = TT365.surfaceView.holder.lockCanvas(new Rect(editor.clipArea.left, editor.clipArea.top, editor.clipArea.left + editor.clipArea.width, editor.clipArea.top + editor.clipArea.height));
									if (canvas == null) break drawFrame;
									// Set once a canvas is locked, so it is posted even if drawing
									// throws.
									dirty = true;
									canvas.clipRect(editor.clipArea.left, editor.clipArea.top, editor.clipArea.left + editor.clipArea.width, editor.clipArea.top + editor.clipArea.height, Region.Op.INTERSECT);
									// Crop geometry is scaled by imageWidth and imageHeight, the
									// way draw scales it by the preview size.
									int offsetWidth = (editor.offsetX * editor.imageWidth) / editor.viewWidth;
									int offsetHeight = (editor.offsetY * editor.imageHeight) / editor.viewHeight;
									int boundsWidth = (editor.sourceWidth * editor.imageWidth) / editor.viewWidth;
									int boundsHeight = (editor.sourceHeight * editor.imageHeight) / editor.viewHeight;
									frame.drawable.setBounds(editor.clipArea.left - offsetWidth, editor.clipArea.top - offsetHeight, -offsetWidth + editor.clipArea.left + boundsWidth, (-offsetHeight + editor.clipArea.top + boundsHeight));
									frame.drawable.draw(canvas);
									canvas.clipRect(editor.bounds.left, editor.bounds.top, editor.bounds.left + editor.bounds.width, editor.bounds.top + editor.bounds.height, Region.Op.REPLACE);
									dirty = true;
								} catch (Throwable error) {
								}
							}
							if (dirty) {
								try {
									TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
								} catch (Throwable error) {
								}
							}
						}
					}
					// Clearing timer first lets scheduleFrame start the next run.
					editor.timer = null;
					editor.scheduleFrame();
				} else {
					// An invalid cursor ends the chain with timer cleared.
					editor.timer = null;
				}
			}
		} catch (Throwable error) {
		}
	}
}
