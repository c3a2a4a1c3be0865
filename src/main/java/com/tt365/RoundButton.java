/*
 * Draws a round button as an oval filling x, y, size wide and padding high. It uses one of two
 * images chosen by the pressed flag, or else a grey fill with centered text, an optional red
 * prefix and an outline ring. contains gives a hit area enlarged by a quarter line height on each
 * side. redraw repaints only the button's rectangle on the shared surface, and recycle releases
 * the images.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.tt365.util.BitmapHolder;

public final class RoundButton {
	public int x;
	public int y;
	public int type = 0;
	/**
	 * Slot 0 is drawn when not pressed and slot 1 when pressed. A non-null slot 0 switches the
	 * button to image mode, so slot 1 must be set too.
	 */
	public BitmapHolder[] images = new BitmapHolder[2];
	public String text = "x";
	public String prefix = null;
	/**
	 * Index into the BaseView paint, line-height and ascent tables. The paint is shared, so its
	 * color and style are reset on each draw.
	 */
	public int paintIndex = BaseView.maxIndex;
	public int size = 0;
	/**
	 * Used everywhere as the button's height.
	 */
	public int padding = 0;
	public boolean enabled = true;
	public boolean pressed = false;
	public boolean visible = true;
	
	public RoundButton(String text, int type) {
		this.text = text;
		this.type = type;
	}
	
	/**
	 * Outline drawn in a light tone, or a grey one while pressed. The style goes back to FILL
	 * afterwards because the paint is shared.
	 */
	private void drawRing(Canvas canvas) {
		Paint paint = BaseView.paints[this.paintIndex];
		if(!this.pressed) {
			paint.setARGB(255, 242, 239, 233);
		} else {
			paint.setARGB(255, 164, 164, 164);
		}
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawArc(new RectF(this.x, this.y, (float)(this.x + this.size), (float)(this.y + this.padding)), 0.0F, 360.0F, true, paint);
		paint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Recycles both image slots, drops their bitmap references and empties the slots, so the
	 * button falls back to the drawn oval.
	 */
	public final void recycle() {
		try {
			for(int i = 0; i < this.images.length; ++i) {
				if(this.images[i] != null) {
					BitmapHolder.recycle(this.images[i]);
					this.images[i].bitmap = null;
					this.images[i] = null;
				}
			}
		} catch(Throwable t) {
		}
	}
	
	public final void setBounds(int x, int y, int size, int padding) {
		this.x = x;
		this.y = y;
		this.size = size;
		this.padding = padding;
	}
	
	public final void draw(Canvas canvas) {
		try {
			int textX;
			Paint paint;
			int textHeight;
			if(this.images[0] != null) {
				int imageIndex;
				if(this.pressed) {
					imageIndex = 1;
				} else {
					imageIndex = 0;
				}
				// Images are inset by 5 pixels so the ring drawn next stays visible around them.
				this.images[imageIndex].drawable.setBounds(this.x + 5, this.y + 5, this.x + this.size - 5, this.y + this.padding - 5);
				this.images[imageIndex].drawable.draw(canvas);
				this.drawRing(canvas);
			} else {
				paint = BaseView.paints[this.paintIndex];
				// Empty text gets a lighter fill and no label or ring.
				if(this.text != null && this.text.equals("")) {
					paint.setARGB(255, 192, 192, 192);
				} else if(this.pressed) {
					paint.setARGB(255, 128, 126, 122);
				} else {
					paint.setARGB(255, 217, 214, 208);
				}
				canvas.drawArc(new RectF(this.x, this.y, this.x + this.size, this.y + this.padding), 0.0F, 360.0F, true, paint);
				if(!this.text.equals("")) {
					paint = BaseView.paints[this.paintIndex];
					if(this.prefix == null) {
						// Horizontal centering. For example, size 80 and text width 50 give an
						// offset of 15. Text wider than the button starts at x instead of going
						// negative.
						textX = (int)(this.size - paint.measureText(this.text)) / 2;
					} else {
						textX = (int)(this.size - paint.measureText((new StringBuilder(String.valueOf(this.prefix))).append(this.text).toString())) / 2;
					}
					if(textX >= 0) {
						textX = this.x + textX;
					} else {
						textX = this.x;
					}
					textHeight = BaseView.lineHeights[this.paintIndex];
					int textAscent = BaseView.ascents[this.paintIndex];
					int nextX = textX;
					if(this.prefix != null) {
						paint.setARGB(255, 255, 0, 0);
						// The prefix is drawn in red first, and the main text starts where the
						// prefix ends.
						canvas.drawText(this.prefix, textX, this.y + (this.padding - textHeight) / 2 + textAscent, paint);
						nextX = (int)(textX + paint.measureText(this.prefix));
					}
					// Text is black only when enabled and not pressed, and dark red otherwise.
					if(this.enabled && !this.pressed) {
						paint.setARGB(255, 0, 0, 0);
					} else {
						paint.setARGB(255, 180, 0, 0);
					}
					canvas.drawText(this.text, nextX, this.y + (this.padding - textHeight) / 2 + textAscent, paint);
					this.drawRing(canvas);
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	public final void setImages(BitmapHolder normal, BitmapHolder pressed) {
		this.images[0] = normal;
		this.images[1] = pressed;
	}
	
	// Hit test with a margin of a quarter line height around the button
	public final boolean contains(int px, int py) {
		// For example, with lineHeight 20, a button at x 100 of size 60 accepts px from 95 up to
		// 164.
		return px >= this.x - BaseView.lineHeight / 4 && px < this.x + this.size + BaseView.lineHeight / 4 && py >= this.y - BaseView.lineHeight / 4 && py < this.y + this.padding + BaseView.lineHeight / 4;
	}
	
	/**
	 * Same surface-gated partial repaint as QiPuPanel.drawToSurface, limited to this button's
	 * rectangle.
	 */
	public final void redraw() {
		try {
			if(TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {
				if(TT365.surfaceView.stage < 3) {
					TT365.surfaceView.isReady2();
				} else {
					Canvas canvas = null;
					boolean locked = false;
					try {
						canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.x, this.y, this.x + this.size, this.y + this.padding));
						if(canvas != null) {
							locked = true;
							this.draw(canvas);
						}
					} catch(Throwable t) {
						t.printStackTrace();
					}
					if(locked) {
						try {
							TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
						} catch(Throwable t) {
						}
					}
				}
			}
		} catch(Throwable t) {
		}
	}
}
