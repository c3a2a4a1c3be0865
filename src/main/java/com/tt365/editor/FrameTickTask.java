/*
 * Timer task that advances the animated EditorPanel.currentImage by one frame and paints it
 * straight onto TT365.mainView's surface inside the panel's scaledArea. Each run checks that its
 * panel is open, animated and still holds it as repaintTask, and waits out the current frame's
 * delay measured from holdUntil. It then moves index on and draws that frame. Runs that end
 * normally clear panel.timer and call scheduleRepaint for the next tick. Runs that leave by
 * return, including an exception during the checks, queue nothing, so the animation stops.
 */
package com.tt365.editor;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;

import java.util.TimerTask;

final class FrameTickTask extends TimerTask {
    final EditorPanel panel;

    FrameTickTask(EditorPanel p) {
        this.panel = p;
    }

    @Override
    public final void run() {
        drawFrame: {
            try {
                // A task that is no longer the panel's repaintTask ends here without rescheduling,
                // so a superseded task does not keep its own chain going.
                if (this.panel.closed || this != this.panel.repaintTask || !this.panel.animated) {
                    return;
                }
                // A still image, with one frame or none, needs no ticking, so timer is cleared and
                // nothing is rescheduled.
                if (EditorPanel.currentImage == null || EditorPanel.currentImage.frames == null || EditorPanel.currentImage.frames.frames == null || EditorPanel.currentImage.frames.frames.length <= 1) {
                    this.panel.timer = null;
                    return;
                }
                long now = System.currentTimeMillis();
                // Not yet time for the next frame: only reschedule
                if (now - this.panel.holdUntil < EditorPanel.currentImage.frames.delays[EditorPanel.currentImage.index]) {
                    break drawFrame;
                }
                this.panel.holdUntil = now;
                // The frame index wraps around: with 4 frames, index 3 becomes 4 and then 4 % 4 =
                // 0.
                EditorPanel.currentImage.index++;
                EditorPanel.currentImage.index %= EditorPanel.currentImage.frames.frames.length;
                // While mainView's frameCounter is below both maxFrames and minFrames, the frame
                // index still advances but nothing is painted this tick.
                if (TT365.mainView.frameCounter < TT365.mainView.maxFrames && TT365.mainView.frameCounter < TT365.mainView.minFrames) {
                    break drawFrame;
                }
                if (TT365.mainView.stage < 3) {
                    TT365.mainView.isReady2();
                    return;
                }
            } catch (Throwable th) {
                return;
            }
            boolean lockResult = true;
            Canvas canvas = null;
            try {
                // Only the scaledArea rectangle is locked. A failed or null lock leaves lockResult
                // false, so unlockCanvasAndPost is never called without a canvas.
                canvas = TT365.mainView.holder.lockCanvas(new Rect(this.panel.scaledArea.left, this.panel.scaledArea.top, this.panel.scaledArea.left + this.panel.scaledArea.width, this.panel.scaledArea.top + this.panel.scaledArea.height));
            } catch (Throwable th) {
            }
            if (canvas != null) {
                try {
                    canvas.clipRect(this.panel.scaledArea.left, this.panel.scaledArea.top, this.panel.scaledArea.left + this.panel.scaledArea.width, this.panel.scaledArea.top + this.panel.scaledArea.height, Region.Op.INTERSECT);
                    // Source offsets and sizes are scaled from originalWidth/originalHeight to
                    // drawWidth/drawHeight. For example, offsetX 50, drawWidth 200 and
                    // originalWidth 100 give cx = 100. The drawable is then shifted left and up by
                    // cx and cy so that the source offset lands on scaledArea's top-left corner.
                    int cx = (this.panel.offsetX * this.panel.drawWidth) / this.panel.originalWidth;
                    int cy = (this.panel.offsetY * this.panel.drawHeight) / this.panel.originalHeight;
                    int cw = (this.panel.sourceWidth * this.panel.drawWidth) / this.panel.originalWidth;
                    int ch = (this.panel.sourceHeight * this.panel.drawHeight) / this.panel.originalHeight;
                    EditorPanel.currentImage.frames.frames[EditorPanel.currentImage.index].drawable.setBounds(this.panel.scaledArea.left - cx, this.panel.scaledArea.top - cy, (this.panel.scaledArea.left - cx) + cw, (this.panel.scaledArea.top - cy) + ch);
                    EditorPanel.currentImage.frames.frames[EditorPanel.currentImage.index].drawable.draw(canvas);
                    canvas.clipRect(this.panel.area.left, this.panel.area.top, this.panel.area.left + this.panel.area.width, this.panel.area.top + this.panel.area.height, Region.Op.REPLACE);
                } catch (Throwable th) {
                }
            } else {
                lockResult = false;
            }
            if (lockResult) {
                try {
                    TT365.mainView.holder.unlockCanvasAndPost(canvas);
                } catch (Throwable th2) {
                }
            }
        }
        try {
            this.panel.timer = null;
            this.panel.scheduleRepaint();
        } catch (Throwable th3) {
        }
    }
}
