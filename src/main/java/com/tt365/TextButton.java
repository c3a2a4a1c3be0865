/*
 * Draws a captioned button on a Canvas: layout fixes its rectangle, draw paints a fill (darker
 * while pressed), a frame and the centred caption with the shared paint at textSizeIndex, and
 * contains hit-tests points against the same rectangle.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A text button drawn on the canvas: a framed box with its caption centred, darker while pressed.
 */
public final class TextButton {
	public String text;
	public int style;
	public int textSizeIndex = ChatLayout.maxIndex;
	public int x = 0, y = 0, width = 0, height = 0;
	public boolean pressed = false;

	public TextButton(String text, int style) {
		this.text = text;
		this.style = style;
	}

	public final void layout(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void draw(Canvas c) {
		Paint p = ChatLayout.paints[textSizeIndex];
		int color = p.getColor();
		Paint.Style st = p.getStyle();
		p.setStyle(Paint.Style.FILL);
		p.setARGB(255, pressed ? 150 : 220, pressed ? 150 : 220, pressed ? 170 : 230);
		c.drawRect(x, y, x + width, y + height, p);
		p.setStyle(Paint.Style.STROKE);
		p.setARGB(255, 90, 90, 90);
		c.drawRect(x, y, x + width - 1, y + height - 1, p);
		p.setStyle(Paint.Style.FILL);
		p.setARGB(255, 0, 0, 0);
		// A caption wider than the box starts at its left edge instead of before it, because
		// Math.max clamps the offset to 0.
		int tx = x + Math.max(0, (int) (width - p.measureText(text)) / 2);
		c.drawText(text, tx, y + (height - ChatLayout.lineHeights[textSizeIndex]) / 2 + ChatLayout.ascents[textSizeIndex], p);
		// The paint is shared through ChatLayout.paints, so its original style and colour are put
		// back.
		p.setStyle(st);
		p.setColor(color);
	}

	public final boolean contains(int px, int py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}
}
