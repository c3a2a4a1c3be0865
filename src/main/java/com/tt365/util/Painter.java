package com.tt365.util;

import android.graphics.Canvas;

/**
 * The implementation draws on the given canvas for the given Frame area.
 */
public interface Painter {

	/**
	 * 绘制
	 */
	public void paint(Canvas canvas, Frame bounds);

}
