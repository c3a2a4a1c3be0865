/*
 * Draws a horizontal progress bar straight onto the main surface. Callers set screen-pixel bounds
 * with setBounds, update max and progress, then call drawFrame. drawFrame either defers to the
 * main view or locks the bar's rectangle, paints it through drawProgress and posts it. Exceptions
 * at each step are swallowed.
 */
package com.tt365.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.TT365;

/**
 * 进度条
 */
public final class ProgressView {
	/**
	 * 样式ID
	 */
	public int style = 0;
	/**
	 * 边界范围: 像素坐标(px)
	 */
	public Frame bounds = new Frame();

	/**
	 * 最大进度值
	 */
	public int max = 100;
	/**
	 * 当前进度值
	 */
	public int progress = 0;
	/**
	 * 轨道颜色
	 */
	public ArgbColor trackColor = new ArgbColor(0x00, 0, 0);
	/**
	 * 进度颜色
	 */
	public ArgbColor progressColor = new ArgbColor(0x00, 0xFF, 0xFF);

	/**
	 * 构造函数
	 */
	public ProgressView(int style) {
		this.style = style;
	}

	/**
	 * 画图帧
	 */
	public final void drawFrame() {
		try {
			if (TT365.surfaceView != null) {
				// While the frame counter is below both limits, or stage is below 3, the main
				// view's isReady2 is called instead of drawing. The direct draw runs only when
				// both checks fail.
				if ((TT365.mainView.frameCounter < TT365.mainView.maxFrames) && (TT365.mainView.frameCounter < TT365.mainView.minFrames)) {
					TT365.mainView.isReady2(); //重绘
				} else if (TT365.mainView.stage < 3) { //重绘尝试次数
					TT365.mainView.isReady2();
				} else {
					Canvas canvas1 = null;
					boolean locked = false;
					try {
						// Frame stores width and height, but Rect needs right and bottom, so they
						// are added to left and top.
						Rect drawClipRect = new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height);
						// Only the bar's rectangle is locked as the dirty area. lockCanvas may
						// return null, and then nothing is drawn or posted.
						canvas1 = TT365.mainView.holder.lockCanvas(drawClipRect);
						if (canvas1 != null) {
							locked = true;
							drawProgress(canvas1); //画进度
						}
					} catch (Throwable e) {
					}
					// Posting has its own try so that a locked canvas is still released when
					// drawProgress throws.
					try {
						if (locked) {
							TT365.mainView.holder.unlockCanvasAndPost(canvas1);
						}
					} catch (Throwable e) {
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * 设置区域
	 */
	public final void setBounds(int left, int top, int width, int height) {
		// The fields are changed in place, so anything holding this Frame sees the new values.
		if ((bounds.left != left) || (bounds.top != top) || (bounds.width != width) || (bounds.height != height)) {
			bounds.left = left;
			bounds.top = top;
			bounds.width = width;
			bounds.height = height;
		}
	}

	/**
	 * 画进度
	 */
	public final void drawProgress(Canvas canvas1) {
		try {
			// REPLACE widens the clip to the whole screen over the locked rectangle, and bounds
			// are drawn as screen coordinates.
			canvas1.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			//
			Paint paint1 = ChatLayout.getPaintBelow1();
			paint1.setColor(trackColor.argb);
			canvas1.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint1);
			{ //画进度
				// The fill is the middle third of the height. Bounds of 200x30 with progress 25 of
				// 100 fill 50 px wide and 10 px tall, starting 10 px below the top. Multiplying
				// before dividing keeps small ratios from rounding to zero, and progress at or
				// above max fills the full width.
				int progressHeight = bounds.height / 3;
				int progressTop = bounds.top + progressHeight;
				int progressLeft = bounds.left;
				int progressRight;
				if (progress >= max) {
					progressRight = bounds.left + bounds.width;
				} else {
					progressRight = bounds.left + ((progress * bounds.width) / max);
				}
				//
				paint1.setColor(progressColor.argb);
				canvas1.drawRect(progressLeft, progressTop, progressRight, progressTop + progressHeight, paint1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
