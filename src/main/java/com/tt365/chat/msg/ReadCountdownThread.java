/*
 * Counts down a BurnImageWidget's readSecondsLeft on its own thread, one tick per second, while
 * the widget's state stays 1. Each tick copies the new count into the open preview's indicator.
 * Once the view's frame counter reaches its limits, it repaints only the indicator strip. At zero
 * it sets state 1000, closes and releases the preview, and deletes the file. readCountdownThread
 * is cleared on exit whatever the reason.
 */
package com.tt365.chat.msg;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.ImagePreview;

/*
	 * 启动倒计时
	 */
final class ReadCountdownThread extends Thread {
	final BurnImageWidget widget;

	ReadCountdownThread(BurnImageWidget burnimagewidget) {
		super();
		widget = burnimagewidget;
	}

	@Override
	public final void run() {
		try {
		while(widget.state==1 && widget.readSecondsLeft > 0) {
			try {
				Thread.sleep(1000); // 1秒的延迟
			} catch(Throwable throwable) {

			}
			widget.readSecondsLeft--;

			ImagePreview preview0;

			try {
				if(widget.pendingTransfer!=null && !widget.pendingTransfer.released) {
					widget.pendingTransfer.indicatorValue = widget.readSecondsLeft;
					if(widget.pendingTransfer.showScale && TT365.surfaceView!=null) {
						preview0 = widget.pendingTransfer;
						if(TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames) { //重绘频率已经超出
							// Before stage 3 it calls isReady2 instead of locking the surface.
							if(TT365.surfaceView.stage<3)
								TT365.surfaceView.isReady2();
							else {
								boolean res = false;
								Canvas canvas = null;
								try {
									// Locks only the indicator strip, indicatorWidth wide from
									// dividerY to the screen bottom, and posts it only if the lock
									// returned a canvas.
									Rect r2 = new Rect(ChatLayout.lineHeight/2,
											ChatLayout.dividerY,
											ChatLayout.lineHeight/2 + preview0.indicatorWidth, ChatLayout.screenHeight);
									canvas = TT365.surfaceView.holder.lockCanvas(r2);
									if(canvas!=null) {
										res = true;
										preview0.drawScaleIndicator(canvas);
									}
								} catch(Throwable throwable3) {
									throwable3.printStackTrace();
								}

								try {
									if(res)
										TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
								} catch(Throwable throwable5) {
								}
							}
						}
					}
				}
			}	catch(Throwable throwable6) {

			}

			if(widget.readSecondsLeft==0) {
				widget.state = 1000;
				if(widget.pendingTransfer!=null) {
					TT365View.popOverlay(true);
					widget.pendingTransfer.release();
					widget.pendingTransfer = null;
				}
				try {
					if(widget.file!=null)
						widget.file.delete();
				} catch(Throwable ex0) {}
				widget.file = null;
			}
		}
		}catch(Throwable throwable7) {
			throwable7.printStackTrace();
		}
		widget.readCountdownThread = null;

	}
}
