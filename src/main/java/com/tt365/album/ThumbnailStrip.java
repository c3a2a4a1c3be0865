/*
 * Draws a scrolling horizontal strip of page thumbnails from the host's pages, with left and right
 * arrow buttons and a close button, and handles its touches. draw computes the layout, paints
 * visible thumbnails scaled into square cells, frames the selected and focused cells and gives
 * each animated thumbnail a pooled Piece; when any piece is used it starts an 80 ms timer whose
 * StripRedrawTask advances frames and repeats. Touches arrive as setSize for a press, setPosition
 * for moves and setScroll for the release; drags go to TT365.scroller, whose offsets return
 * through onItemAction.
 */
package com.tt365.album;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.util.ArrayList;
import java.util.Timer;

public final class ThumbnailStrip implements LayoutPanel, ListActionListener {
	public int cacheKey = 0;
	public PageViewer host = null;
	public Frame bounds = new Frame();
	/**
	 * The host's page list itself, so pages the host adds or removes show on the next draw.
	 */
	public ArrayList items = null;
	public boolean layoutDirty = true;
	/**
	 * Horizontal shift of the thumbnails, 0 or negative; the scrolling paths clamp it between
	 * viewportWidth - contentWidth and 0.
	 */
	public int scrollOffset = 0;
	/**
	 * contentWidth is the total width of all cells without a trailing gap, viewportWidth the room
	 * between the arrows.
	 */
	public int contentWidth = 0;
	public int viewportWidth = 0;
	public int pendingIndex = -1;
	public int lastIndex = -1;
	public int downX = 0;
	public int downY = 0;
	public boolean pressed = false;
	public boolean dragging = false;
	public int step = 1;
	public int gap = 10;
	public int textSize = 23;
	public int itemSize = 150;
	public int margin = 10;
	public BitmapHolder rightArrow = null;
	public BitmapHolder leftArrow = null;
	public HitBox leftArea = new HitBox();
	public HitBox rightArea = new HitBox();
	public boolean leftPressed = false;
	public boolean rightPressed = false;
	/**
	 * focusIndex is the cell under the current press or -1; selectedIndex is the page shown,
	 * framed in yellow while focus is framed in cyan.
	 */
	public int focusIndex = -1;
	public int selectedIndex = 0;
	public CellView closeButton = new CellView("关闭", 0);
	public boolean touchActive = false;
	public boolean ownsTouch = false;
	public long downTime = 0L;
	public boolean destroyed = false;
	public ViewPool viewPool = null;
	/**
	 * Number of pool pieces assigned in the current draw; pieces beyond it stay inactive.
	 */
	public int poolUsed = 0;
	/**
	 * A pending one-shot redraw timer and its task; both null when none is pending.
	 */
	public java.util.Timer timer = null;
	public StripRedrawTask timerTask = null;

	public ThumbnailStrip(PageViewer host, int index) {
		this.host = host;
		this.cacheKey = 0;
		this.items = host.pages;
		this.leftArrow = new BitmapHolder();
		BitmapHolder.loadFromAssets(this.leftArrow, TT365.mainView.getResources().getAssets(), "images/img_larrow.png", 1);
		this.rightArrow = new BitmapHolder();
		BitmapHolder.loadFromAssets(this.rightArrow, TT365.mainView.getResources().getAssets(), "images/img_rarrow.png", 1);
	}

	/**
	 * Cancels any pending frame timer, swallowing errors, and always clears both fields so
	 * scheduleRedraw can start a new one.
	 */
	private void cancelTimer() {
		try {
			if(this.timer != null) {
				this.timer.cancel();
			}
		}
		catch(Throwable ignored) {

		}

		this.timerTask = null;
		this.timer = null;
	}

	// Paints the strip straight onto the surface holder.
	private void redraw() {
		try {
			// Draws only once the surface's frameCounter has reached minFrames or maxFrames; below
			// stage 3 it calls isReady2 instead and paints nothing.
			if(TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {
				if(TT365.surfaceView.stage < 3) {
					TT365.surfaceView.isReady2();
					return;
				}

				Canvas canvas = null;
				boolean locked = false;
				try {
					// Only the strip's rectangle is locked, so only that region of the surface is
					// redrawn.
					canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
					if(canvas != null) {
						locked = true;
						this.draw(canvas);
					}
				}
				catch(Throwable ignored) {

				}

				// The canvas is posted only if the lock returned one.
				if(locked) {
					try {
						TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
					}
					catch(Throwable ignored) {

					}
				}
			}
		}
		catch(Throwable ignored) {

		}
	}

	@Override
	public final void layoutTopBox() {
	}

	@Override
	public final void setSize(int x, int y) {
		this.touchActive = true;
		this.downX = x;
		this.downY = y;
		this.dragging = false;
		this.pressed = false;
		// Presses left of the first cell belong to the left arrow zone; outside the arrow itself
		// they are ignored.
		if(x < this.leftArea.left + this.leftArea.width + this.margin) {
			if(this.leftArea.contains(x, y)) {
				this.leftPressed = true;
				this.redraw();
				return;
			}
			return;
		}

		if(x > this.rightArea.left - this.margin) {
			if(this.rightArea.contains(x, y)) {
				this.rightPressed = true;
				this.redraw();
				return;
			}

			// The close button's disabled flag marks it as held until setScroll sees the release.
			if(this.closeButton.containsPoint(x, y)) {
				this.closeButton.disabled = true;
				this.closeButton.drawToSurface();
				return;
			}

		}
		else {

			this.focusIndex = -1;
			// Example: leftArea.left 10, width 40, margin 10, scrollOffset -80, itemSize 150, gap
			// 10 and x 300 give (300 - 60 + 80) / 160 = 2.
			int index = (x - this.leftArea.left - this.leftArea.width - this.margin - this.scrollOffset) / (this.itemSize + this.gap);
			int count = this.items.size();
			if(index < 0 || index >= count) {

			}
			else {
				this.focusIndex = index;
				this.redraw();
			}

			// Every press on the cell area, even one outside any item, starts a scroller session
			// on axis 1 with a down point (flags 0, time 0).
			this.ownsTouch = TT365.scroller.beginSession(this);
			this.pressed = true;
			TT365.scroller.setAxis(1);
			this.downTime = System.currentTimeMillis();
			Layout event = new Layout();
			event.flags = 0;
			event.left = x;
			event.top = y;
			event.index = 0;
			TT365.scroller.addPoint(event);
		}
	}

	@Override
	public final void setBounds4(int left, int top, int width, int height) {
		if(this.bounds.left != left || this.bounds.top != top || this.bounds.width != width || this.bounds.height != height) {
			this.bounds.left = left;
			this.bounds.top = top;
			this.bounds.width = width;
			this.bounds.height = height;
		}
	}

	@Override
	public final void draw(Canvas canvas) {
		try {
			// Each draw first cancels the pending timer and deactivates every pooled piece, so
			// only thumbnails painted in this pass keep animating.
			this.cancelTimer();
			if(this.viewPool != null) {
				try {
					for(int i = 0; i < this.viewPool.size; ++i) {
						Piece piece = ViewPool.get(this.viewPool, i);
						if(piece == null) {
							continue;
						}

						piece.active = false;
					}
				}
				catch(Throwable ignored) {

				}
			}

			this.poolUsed = 0;
			if(this.layoutDirty) {
				ChatLayout.getSizePaint();
				// Example with lineHeight 30: the close button is 90 by 45, and a strip 200 high
				// gives itemSize min(150, 185) = 150.
				int doubleLine = ChatLayout.lineHeight * 2;
				int buttonWidth = ChatLayout.lineHeight + doubleLine;
				int lineHeight = ChatLayout.lineHeight;
				int buttonHeight = ChatLayout.lineHeight / 2 + lineHeight;
				int left = this.bounds.left;
				int top = this.bounds.top;
				int maxItemSize = this.bounds.height - ChatLayout.lineHeight / 2;
				this.itemSize = maxItemSize > 150 ? 150 : maxItemSize;
				int buttonTop = this.bounds.top + (this.bounds.height - buttonHeight) / 2;
				this.closeButton.setBounds(this.bounds.left + this.bounds.width - buttonWidth - 10, buttonTop, buttonWidth, buttonHeight);
				this.leftArea.left = this.bounds.left + this.margin;
				this.leftArea.width = this.leftArrow.width;
				this.leftArea.height = this.leftArrow.height;
				this.leftArea.top = this.bounds.top + (this.bounds.height - this.leftArea.height) / 2;
				this.rightArea.width = this.rightArrow.width;
				this.rightArea.height = this.rightArrow.height;
				// The right arrow sits margin pixels left of the close button, which is 10 pixels
				// in from the strip's right edge.
				int rightLeft = this.bounds.left + this.bounds.width - buttonWidth - 10 - this.margin - this.rightArea.width;
				this.rightArea.left = rightLeft;
				this.rightArea.top = this.bounds.top + (this.bounds.height - this.rightArea.height) / 2;
				this.viewportWidth = this.rightArea.left - this.margin - this.leftArea.left - this.leftArea.width - this.margin;
				// Example: 5 items of 150 with gap 10 give 5 * 160 - 10 = 790.
				this.contentWidth = this.items.size() * (this.itemSize + this.gap) - this.gap;
			}

			int border = 2;
			// A REPLACE with the whole screen resets any clip left from earlier drawing.
			canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			ChatLayout.getSizePaint();
			Paint paint = ChatLayout.getPaintBelow1();
			paint.setARGB(0xFF, 0, 0, 0xFF);
			canvas.drawRect(((float)this.bounds.left), ((float)this.bounds.top), ((float)(this.bounds.left + this.bounds.width)), ((float)(this.bounds.top + this.bounds.height)), paint);
			if(this.items == null) {
				return;
			}

			// The left arrow appears only when content is scrolled left; a held arrow gets a dark
			// red backing 3 px larger.
			if(this.scrollOffset < 0) {
				if(this.leftPressed) {
					paint.setARGB(0xFF, 0x80, 0, 0);
					canvas.drawRect(((float)this.leftArea.left - 3f), ((float)this.leftArea.top - 3f), ((float)(this.leftArea.left + this.leftArea.width)) + 3f, ((float)(this.leftArea.top + this.leftArea.height + 3)), paint);
				}

				canvas.drawBitmap(this.leftArrow.bitmap, ((float)this.leftArea.left), ((float)this.leftArea.top), null);
			}

			// start and end are the cell area edges; x is the left of the current cell after
			// scrolling.
			int start = this.leftArea.left + this.leftArea.width + this.margin;
			int end = this.rightArea.left - this.margin;
			int x = start + this.scrollOffset;
			int rowTop = this.bounds.top;
			canvas.clipRect(this.leftArea.left + this.leftArea.width, this.bounds.top, this.rightArea.left, this.bounds.top + this.bounds.height, Region.Op.INTERSECT);
			for(int i = 0; i < this.items.size(); ++i) {
				try {
					// items scrolled out past the left edge are skipped
					if(this.itemSize + x < start) {
						x = this.itemSize + this.gap + x;
						continue;
					}

					PhotoItem item = (PhotoItem)this.items.get(i);
					if(item != null && !FrameCursor.isEmpty(item.entry)) {
						int width = item.entry.frames.width;
						int height = item.entry.frames.height;
						int drawWidth;
						// Images that fit are drawn at natural size; larger ones scale so the
						// longer side is itemSize, e.g. 300x200 becomes 150x100 and 200x400
						// becomes 75x150.
						if(width <= this.itemSize && height <= this.itemSize) {
							drawWidth = width;
						}
						else if(width >= height) {
							drawWidth = this.itemSize;
							height = height * drawWidth / width;
						}
						else {
							int size = this.itemSize;
							drawWidth = width * size / height;
							height = size;
						}

						int boundsTop = this.bounds.top;
						// The image is centred in its cell horizontally and in the strip
						// vertically.
						int drawTop = (this.bounds.height - height) / 2 + boundsTop;
						int drawLeft = x + (this.itemSize - drawWidth) / 2;
						BitmapHolder frame = item.entry.currentFrame();
						if(frame != null) {
							frame.drawable.setBounds(drawLeft, drawTop, drawLeft + drawWidth, drawTop + height);
							frame.drawable.draw(canvas);
							// Valid cursors get a pool piece by slot number, reusing earlier
							// pieces before adding new ones, so the timer can step them.
							if(FrameCursor.isValid(item.entry)) {
								int slot = this.poolUsed;
								if(this.viewPool == null) {
									this.viewPool = new ViewPool();
								}

								Piece piece;
								if(slot < this.viewPool.size) {
									piece = ViewPool.get(this.viewPool, slot);
								}
								else {
									piece = new Piece(this.cacheKey);
									ViewPool.add(this.viewPool, piece);
								}

								this.poolUsed++;
								piece.clip = this.bounds;
								piece.cursor = item.entry;
								piece.setBounds(drawLeft, drawTop, drawWidth, height);
								piece.active = true;
							}
						}
					}

					// Selection and focus frames are 2 px-outset strokes around the full cell,
					// whatever the image size.
					if(this.selectedIndex == i) {
						int frameTop = this.bounds.top + (this.bounds.height - this.itemSize) / 2 - border;
						int frameLeft = x - border;
						paint.setARGB(0xFF, 0xFF, 0xFF, 0);
						paint.setStyle(Paint.Style.STROKE);
						canvas.drawRect(((float)frameLeft), ((float)frameTop), ((float)(frameLeft + this.itemSize + (border << 1))), ((float)(frameTop + this.itemSize + (border << 1))), paint);
						paint.setStyle(Paint.Style.FILL);
					}

					if(this.focusIndex == i) {
						int frameTop = this.bounds.top + (this.bounds.height - this.itemSize) / 2 - border;
						int frameLeft = x - border;
						paint.setARGB(0xFF, 0, 0xFF, 0xFF);
						paint.setStyle(Paint.Style.STROKE);
						canvas.drawRect(((float)frameLeft), ((float)frameTop), ((float)(frameLeft + this.itemSize + (border << 1))), ((float)(frameTop + this.itemSize + (border << 1))), paint);
						paint.setStyle(Paint.Style.FILL);
					}
				}
				catch(Throwable error) {
					// The per-item catch keeps one bad thumbnail from stopping the rest of the
					// row.
					error.printStackTrace();
				}

				x = this.itemSize + this.gap + x;
				// Stops at the first cell starting at or past the right edge of the cell area.
				if(x >= end) {
					break;
				}
			}

			canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			// The right arrow appears only while content still extends past the viewport's right
			// edge.
			if(this.viewportWidth - this.scrollOffset < this.contentWidth) {
				if(this.rightPressed) {
					paint.setARGB(0xFF, 0x80, 0, 0);
					canvas.drawRect(((float)this.rightArea.left) - 3f, ((float)this.rightArea.top) - 3f, ((float)(this.rightArea.left + this.rightArea.width)) + 3f, ((float)(this.rightArea.top + this.rightArea.height + 3)), paint);
				}

				canvas.drawBitmap(this.rightArrow.bitmap, ((float)this.rightArea.left), ((float)this.rightArea.top), null);
			}

			this.closeButton.draw(canvas);
			// A timer is needed only while some animated thumbnail was painted.
			if(this.poolUsed > 0) {
				this.scheduleRedraw();
			}

			return;
		}
		catch(Throwable error) {
			error.printStackTrace();
		}
	}

	@Override
	public final void onItemAction(Layout event, int type) {
		// event.width holds the scroller's horizontal shift; it is added to scrollOffset and
		// clamped, e.g. viewport 600, content 790, offset -150 and shift -100 give -250, clamped
		// to -190.
		if(this.contentWidth > this.viewportWidth) {
			int offset = event.width;
			if(offset != 0) {
				offset += this.scrollOffset;
				if(offset > 0) {
					offset = 0;
				}
				else if(this.viewportWidth - offset > this.contentWidth) {
					offset = this.viewportWidth - this.contentWidth;
				}

				if(this.scrollOffset != offset) {
					this.scrollOffset = offset;
					this.redraw();
				}
			}
		}
	}

	@Override
	public final void setVisible(boolean visible) {
	}

	public final void scheduleRedraw() {
		// Only one timer is pending at a time, and none after reset2.
		if(this.destroyed) {
		}
		else if(this.timer == null) {
			this.timer = new Timer();
			StripRedrawTask task = new StripRedrawTask(this);
			this.timerTask = task;
			this.timer.schedule(this.timerTask, 80L);
		}
	}

	@Override
	public final void setPosition(int x, int y) {
		if(this.contentWidth > this.viewportWidth) {
			if(this.pressed) {
				// Moves smaller than lineHeight from the press are ignored; the first larger one
				// turns the press into a drag and drops the focus, so the release will not select.
				if(!this.dragging) {
					int distance = Math.abs(x - this.downX);
					if(distance < ChatLayout.lineHeight) {
						return;
					}

					this.dragging = true;
					this.focusIndex = -1;
				}

				this.downX = x;
				this.downY = y;
				Layout event = new Layout();
				event.flags = 1;
				event.left = x;
				event.top = y;
				event.index = ((int)(System.currentTimeMillis() - this.downTime));
				TT365.scroller.addPoint(event);
				this.ownsTouch = false;
			}
		}
	}

	@Override
	public final void setEnabled(boolean enabled) {
	}

	@Override
	public final void setScroll(int x, int y) {
		this.touchActive = false;
		// A held close button is handled before a held arrow, which comes before a tap or the end
		// of a drag.
		if(this.closeButton.disabled) {
			this.closeButton.disabled = false;
			this.closeButton.drawToSurface();
			if(this.closeButton.containsPoint(x, y)) {
				// Releasing over the close button pops the overlay and releases the host;
				// releasing elsewhere only restores the button.
				TT365View.popOverlay(true);
				this.host.release();
			}
		}
		else if(this.leftPressed) {
			this.leftPressed = false;
			if(this.leftArea.contains(x, y)) {
				if(this.scrollOffset < 0) {
					// Arrow taps scroll one cell (itemSize + gap); e.g. offset -100 with a 160
					// cell gives 60, clamped to 0.
					int offset = this.scrollOffset + this.itemSize + this.gap;
					if(offset > 0) {
						offset = 0;
					}

					this.scrollOffset = offset;
				}
			}

			this.redraw();
		}
		else if(this.rightPressed) {
			this.rightPressed = false;
			if(this.rightArea.contains(x, y)) {
				if(this.viewportWidth - this.scrollOffset < this.contentWidth) {
					int offset = this.scrollOffset - this.itemSize - this.gap;
					if(this.viewportWidth - offset > this.contentWidth) {
						offset = this.viewportWidth - this.contentWidth;
					}

					this.scrollOffset = offset;
				}
			}

			this.redraw();
		}
		else if(!this.pressed) {
			this.pressed = false;
			this.dragging = false;
			if(this.focusIndex == -1) {
			}
			else {
				int previous = this.focusIndex;
				this.focusIndex = -1;
				int index = (x - this.leftArea.left - this.leftArea.width - this.margin - this.scrollOffset) / (this.itemSize + this.gap);
				int count = this.items.size();
				if(index >= 0 && index < count) {
					// A tap selects only when the release lands on the cell that was pressed and
					// that cell is not already selected; host.selectPage then gets the new index.
					if(previous == index) {
						if(this.selectedIndex != index) {
							this.selectedIndex = index;
							this.host.selectPage(index);
						}
					}
				}

				this.redraw();
			}
		}
		else {
			if(!this.dragging) {
				this.pressed = false;
				this.dragging = false;
				if(this.focusIndex == -1) {
				}
				else {
					int previous = this.focusIndex;
					this.focusIndex = -1;
					int index = (x - this.leftArea.left - this.leftArea.width - this.margin - this.scrollOffset) / (this.itemSize + this.gap);
					int count = this.items.size();
					if(index >= 0 && index < count) {
						if(previous == index) {
							if(this.selectedIndex != index) {
								this.selectedIndex = index;
								this.host.selectPage(index);
							}
						}
					}

					this.redraw();
				}
			}
			else {
				// A drag ends by sending the scroller an up point (flags 2) with the elapsed time.
				this.pressed = false;
				this.dragging = false;
				Layout event = new Layout();
				event.flags = 2;
				event.left = x;
				event.top = y;
				event.index = ((int)(System.currentTimeMillis() - this.downTime));
				TT365.scroller.addPoint(event);
			}
		}
	}

	@Override
	public final void reset2() {
		// destroyed stops scheduleRedraw and makes any queued StripRedrawTask clear timer instead
		// of drawing.
		this.destroyed = true;
		this.cancelTimer();
		BitmapHolder.recycle(this.rightArrow);
		BitmapHolder.recycle(this.leftArrow);
	}

	@Override
	public final boolean isFinished() {
		return false;
	}

	@Override
	public final boolean isPlaying() {
		return false;
	}

	@Override
	public final boolean isReady() {
		// StripRedrawTask stops animating when the host is not the active view or is busy.
		boolean ready = this.host.isActiveView() && !this.host.isBusy() ? true : false;
		return ready;
	}

	@Override
	public final void release() {
	}

	@Override
	public final Frame getController() {
		// Returns the live bounds Frame, so callers see later setBounds4 changes.
		return this.bounds;
	}
}
