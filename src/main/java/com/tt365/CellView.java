/*
 * Draws a rectangular cell onto a Canvas, either as one of two bitmaps or as a filled background
 * with centred text, framed by a one-pixel bevel whose light and dark edges swap when disabled is
 * true. All drawing reads the Paint, line height and ascent at index paintSlot of ChatLayout's
 * static arrays, and changes that Paint's colour. draw fills the whole cell, drawInset shrinks the
 * bitmap or leaves out the background, and drawToSurface locks only the cell's rectangle on
 * TT365.surfaceView before calling draw.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.tt365.util.BitmapHolder;

//图标或文字格子，带立体边框
public class CellView {

	public BitmapHolder[] children; //[0] 正常图片;  [1] disabled 为 true 时的图片
	public String text; //为空字符串时只画底色
	public String prefix; //画在文字前面的红色前缀
	public int kind = 0;
	/**
	 * Index into ChatLayout.paints, lineHeights and ascents; the default, ChatLayout.maxIndex,
	 * must be a valid index of all three.
	 */
	public int paintSlot = ChatLayout.maxIndex;

	public int left, top;
	public int width = 0, height = 0;
	public boolean enabled = true;
	public boolean disabled = false; //为 true 时边框凹下，底色变暗，文字变红
	public boolean visible = true;

	public CellView(String t, int k) {

		children = new BitmapHolder[2];
		text = "x";
		prefix = null;
		text = t;
		kind = k;
	}

	/**
	 * Edges end at width - 1 and height - 1 so they stay inside the cell: left 10 and width 20 put
	 * the right edge at x 29.
	 */
	private void drawBorder(Canvas c) {

		//画边框

		//顶边
		Paint p = ChatLayout.paints[paintSlot];
		if (disabled == false) { p.setARGB(0xff, 0xf2, 0xef, 0xe9); }
		else { p.setARGB(0xff, 0xa4, 0xa4, 0xa4); }
		c.drawLine(left, top, left + width - 1, top, p); //左上－－>右上

		//左边
		p = ChatLayout.paints[paintSlot];
		if (disabled == false) { p.setARGB(0xff, 0xf2, 0xef, 0xe9); }
		else { p.setARGB(0xff, 0xa4, 0xa4, 0xa4); }
		c.drawLine(left, top, left, top + height - 1, p);   //左上－－>左下

		//底边
		p = ChatLayout.paints[paintSlot];
		if (disabled == false) { p.setARGB(0xff, 0xa4, 0xa4, 0xa4); }
		else { p.setARGB(0xff, 0xf2, 0xef, 0xe9); }
		c.drawLine(left + width - 1, top + height - 1, left, top + height - 1, p); //右下<--左下

		//右边
		p = ChatLayout.paints[paintSlot];
		if (disabled == false) { p.setARGB(0xff, 0xa4, 0xa4, 0xa4); }
		else { p.setARGB(0xff, 0xf2, 0xef, 0xe9); }
		c.drawLine(left + width - 1, top + height - 1, left + width - 1, top, p); //右下<->右上
	}

	/**
	 * Afterwards children[0] is null, so draw falls back to drawContent. Any error during release
	 * is ignored.
	 */
	public final void releaseChildren() {

		try
		{
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) {

					//释放内存
					BitmapHolder.recycle(children[i]);
					children[i].bitmap = null;
					children[i] = null;
				}
			}
		}
		catch (Throwable e) { }
	}

	public final void setPosition(final int x, final int y) {

		left = x;
		top = y;
	}

	public final void setBounds(final int x, final int y, final int w, final int h) {

		left = x;
		top = y;
		width = w;
		height = h;
	}

	public final void draw(final Canvas c) {

		try
		{
			if (children[0] != null)
			{
				int idx = (disabled == true) ? 1 : 0;
				children[idx].drawable.setBounds(left, top, left + width, top + height);
				children[idx].drawable.draw(c);

				//画边框
				drawBorder(c);
			}
			else
			{
				drawContent(c, true);
			}
		}
		catch (Throwable e) { e.printStackTrace(); }
	}

	/**
	 * The background is filled only when isIcon is true. The text and then the border are drawn
	 * only when text is non-empty, and text must not be null here.
	 */
	public void drawContent(final Canvas c, final boolean isIcon) {

		//isIcon 为 true 时先画底色
		if (isIcon == true) {

			//底色
			Paint p = ChatLayout.paints[paintSlot];
			if (text != null && text.equals("") == true) {
				p.setARGB(0xff, 0xc0, 0xc0, 0xc0); //空白格子，背景灰色
			}
			else
			{
				if (disabled == false) {
					p.setARGB(0xff, 0xd9, 0xd6, 0xd0);
				} else {
					p.setARGB(0xff, 0x80, 0x7e, 0x7a); //灰色
				}
			}
			c.drawRect(left, top, left + width, top + height, p);
		}

		//文字
		if (text.equals("") == false) {

			Paint p = ChatLayout.paints[paintSlot];
			int newWidth, x;
			if (prefix == null) {
				// Centres prefix plus text: a width of 100 and text 40 wide give x = left + 30.
				// Text wider than the cell starts at left, because of the clamp below.
				newWidth = (int)(width - p.measureText(text));
				x = newWidth / 2;
			} else {
				newWidth = (int)(width - p.measureText(prefix + text));
				x = newWidth / 2;
			}
			if (x < 0) { x = 0; }
			x += left;

			//算出文字的y位置
			int h = ChatLayout.lineHeights[paintSlot];
			// Centres the line vertically, then adds the ascent to reach the baseline: height 30,
			// line height 20 and ascent 16 give top + 21.
			int newY = (height - h) / 2;
			newY += ChatLayout.ascents[paintSlot];

			//前缀用红色
			if (prefix != null) {
				p.setARGB(0xff, 0xff, 0x00, 0x00);
				c.drawText(prefix, x, top + newY, p);
				x += p.measureText(prefix);
			}

			if (enabled == false || disabled == true) { p.setARGB(0xff, 0xb4, 0x00, 0x00); }	//暗红色文字
			else { p.setARGB(0xff, 0x00, 0x00, 0x00); } //黑色文字
			c.drawText(text, x, top + newY, p);

			//画边框
			drawBorder(c);
		}
	}

	public final void setChildren(final BitmapHolder child0, final BitmapHolder child1) {
		children[0] = child0;
		children[1] = child1;
	}

	public final void drawToSurface() {

		try
		{
			// Returns early while frameCounter is below both maxFrames and minFrames: with
			// minFrames 1 and maxFrames 5, counter 0 skips and counter 1 draws.
			if (TT365.surfaceView == null || (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames)) { return; }
			if (TT365.surfaceView.stage < 3) { TT365.surfaceView.isReady2(); return; }
			Canvas c = null;
			boolean succ = false;
			try
			{
				c = TT365.surfaceView.holder.lockCanvas(new Rect(left, top, left + width, top + height));
				if (c != null) {
					// Set only after a canvas is locked, so the finally block posts only a canvas
					// that was locked, even if draw throws.
					succ = true;
					this.draw(c);
				}
			}
			catch (Throwable e) { e.printStackTrace(); }
			finally
			{
				try { if (succ == true) { TT365.surfaceView.holder.unlockCanvasAndPost(c); } } catch (Throwable e) { }
			}
		}
		catch (Throwable e) { }
	}

	/**
	 * Insets the bitmap 5 px at top and left and 6 px at right and bottom: a 40 by 40 cell at 0,0
	 * draws it from 5,5 to 34,34.
	 */
	public final void drawInset(final Canvas c, final boolean kind)
	{
		try
		{
			if (children[0] != null) {

				int idx = (disabled == true) ? 1 : 0;
				children[idx].drawable.setBounds(left + 5, top + 5, left + width - 6, top + height - 6);
				children[idx].drawable.draw(c);

				//画边框
				drawBorder(c);
			} else {

				drawContent(c, false);
			}
		}
		catch (Throwable e) { e.printStackTrace(); }
	}

	/**
	 * The hit area extends a quarter of ChatLayout.lineHeight past each edge: lineHeight 20, left
	 * 100 and width 50 accept x from 95 to 154.
	 */
	public boolean containsPoint(int x, int y) {

		if (x >= left - ChatLayout.lineHeight / 4 && x < left + width + ChatLayout.lineHeight / 4
				&& y >= top - ChatLayout.lineHeight / 4 && y < top + height + ChatLayout.lineHeight / 4) { return true; }
		else { return false; }
	}
}
