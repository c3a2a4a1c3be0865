package com.tt365.util;

/**
 * Rectangle with press, enable and focus flags. contains accepts points up to one pixel outside
 * it: with left 10 and width 5, x from 9 to 15 matches.
 */
public final class HitBox {
	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;
	public boolean pressed = false;

	public boolean enabled = true;

	public boolean focused = false;

	public static void setBounds(HitBox len, int left,
			int top, int width, int height) {
		len.left = left;
		len.top = top;

		len.width = width;
		len.height = height;
	}

	public final boolean contains(int aX, int aY) {
		if ((aX >= left - 1)
				&& (aX < left + width + 1)
				&& (aY >= top - 1)
				&& (aY < top + height + 1)) {
			return true;
		} else {
			return false;
		}
	}
}
