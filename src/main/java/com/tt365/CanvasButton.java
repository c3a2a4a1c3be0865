/*
 * Draws a single text button onto the app's shared SurfaceView and tests whether a touch falls on
 * it. postDraw repaints only the button's own rectangle by locking just that area of
 * TT365.surfaceView's holder, and it defers to a full redraw until the surface has reached stage
 * 3. drawOn centres the text, colouring it dark red when disabled and black when enabled, and adds
 * a border when the button is selected. contains uses borderWidth rather than width, with a
 * two-pixel margin on every side.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 画布按钮。
 */
public final class CanvasButton {

	/** 显示的位置。 */
	public int x;
	/**
	 * x and y are the top-left corner; postDraw locks the rectangle from here to x + width, y +
	 * height.
	 */
	public int y;

	/** 按钮上的文字。 */
	public String text;

	/** 标识。 */
	public int state;

	/** 字体。 */
	public int fontIndex;

	/** 按钮宽度。 */
	public int width;

	/** 按钮宽度。用于检查点击位置。 */
	public int borderWidth;

	/** 按钮高度。 */
	public int height;

	/** 是否启用。如果禁用以红色显示。 */
	public boolean enabled;

	/** 是否中选。如果中选显示边框。 */
	public boolean selected;

	/** 是否显示。 */
	public boolean visible;

	public CanvasButton(String text, int state) {
		this.state = 0;
		this.text = "x";
		// The font defaults to ChatLayout.maxIndex, an index into the paints, lineHeights and
		// ascents arrays.
		this.fontIndex = ChatLayout.maxIndex;
		this.width = 0;
		this.borderWidth = 0;
		this.height = 0;
		this.enabled = true;
		this.selected = false;
		this.visible = true;
		this.text = text;
		this.state = state;
	}

	public final void postDraw() {
		try {
			// No drawing happens while frameCounter is below both maxFrames and minFrames.
			if ((TT365.surfaceView == null) 
					|| ((TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames)
							&& (TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames)))
				return;
			// Before stage 3 the whole view is redrawn via isReady2 instead of this partial
			// repaint.
			if (TT365.surfaceView.stage < 3) {
				TT365.surfaceView.isReady2();
				return;
			}
			Canvas cs = null;
			boolean success = false;
			try {
				cs = TT365.surfaceView.holder.lockCanvas(new Rect(this.x, this.y, this.x + this.width, this.y + this.height));
				if (cs != null) {
					success = true;
					drawOn(cs);
				}
			} catch(Throwable t) {}
			// unlockCanvasAndPost is called only when lockCanvas returned a canvas, and exceptions
			// from drawing or posting are swallowed.
			if (success) {
				try {
					TT365.surfaceView.holder.unlockCanvasAndPost(cs);
				} catch(Throwable t) {}
			}
			return;
		} catch (Throwable t) {}
	}

	public final void drawOn(Canvas cs) {
		if (this.text.equals("")) {
			return;
		}
		Paint p = ChatLayout.paints[this.fontIndex];
		// With width 100 and text measuring 60 the offset is 20; text wider than the button gives
		// a negative offset, which is clamped to 0 so drawing starts at x.
		int offsetX = (int) (this.width - p.measureText(this.text)) / 2;
		if (offsetX < 0) {
			offsetX = 0;
		}
		int drawX = this.x + offsetX;
		// The text is centred vertically as y + (height - lineH) / 2 + ascent; for example, height
		// 30, lineH 20 and ascent 15 give a baseline at y + 20.
		int lineH = ChatLayout.lineHeights[this.fontIndex];
		int baseShift = ChatLayout.ascents[this.fontIndex];
		if (!this.enabled) {
			p.setARGB(255, 180, 0, 0);
		} else {
			p.setARGB(255, 0, 0, 0);
		}
		cs.drawText(this.text, drawX, this.y + (this.height - lineH) / 2 + baseShift, p);
		// This block runs only when selected, so the top and left edges get the darker grey and
		// the bottom and right edges the lighter one. The border spans borderWidth, and the colour
		// is set on the shared paint from ChatLayout.
		if (this.selected) {
			Paint paint2 = ChatLayout.paints[this.fontIndex];
			if (!this.selected) {
				paint2.setARGB(255, 242, 239, 233);
			} else {
				paint2.setARGB(255, 191, 189, 184);
			}
			cs.drawLine(this.x, this.y, this.x + this.borderWidth - 1, this.y, paint2);
			cs.drawLine(this.x, this.y, this.x, this.y + this.height - 1, paint2);
			if (this.selected) {
				paint2.setARGB(255, 242, 239, 233);
			} else {
				paint2.setARGB(255, 191, 189, 184);
			}
			cs.drawLine(this.x + this.borderWidth - 1, this.y + this.height - 1, this.x, this.y + this.height - 1, paint2);
			cs.drawLine(this.x + this.borderWidth - 1, this.y + this.height - 1, this.x + this.borderWidth - 1, this.y, paint2);
		}
	}

	/**
	 * @param cx 点击位置X。
	 * @param cy 点击位置Y。
	 * @return 如果点击在本按钮上。
	 */
	public final boolean contains(int cx, int cy) {
		// With x 10 and borderWidth 50, clicks from x 8 up to 61 count as hits; vertically the
		// same 2-pixel margin applies around height.
		return cx >= this.x - 2
				&& cx < this.x + this.borderWidth + 2
				&& cy >= this.y - 2
				&& cy < this.y + this.height + 2;
	}
}
