/*
 * Splits a page into a file tree pane and an album pane separated by a divider bar, and routes
 * touches between them. A press on the divider starts a drag in which onDrag slides the copy
 * dragRect inside contentRect and onRelease copies it into headerRect and recomputes both pane
 * rectangles. Presses elsewhere go to the pane that contains them, and later moves and releases
 * follow whichever pane reports it is being touched. The stacked flag chooses between a horizontal
 * divider with panes above and below and a vertical divider with panes left and right.
 */
package com.tt365.album;

import android.graphics.Canvas;
import android.graphics.Region;

import com.tt365.CanvasRegion;
import com.tt365.ChatLayout;
import com.tt365.ListItem;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.filetree.FileTreeView;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

public final class SplitPanel implements CanvasRegion, ScrollListener {
	public int pageIndex = 0;
	public Frame contentRect = new Frame();
	public PhotoAlbumView owner = null;
	/**
	 * When true the panes sit above and below a horizontal divider and drags move it vertically
	 * (dragMode 2); otherwise drags move it horizontally (dragMode 1).
	 */
	public boolean stacked = false;
	public Frame headerRect = new Frame();
	/**
	 * 1 while the divider is being dragged, -1 otherwise; dragMode is -1 when no drag is active.
	 */
	public int dragState = -1;
	public Frame dragRect = new Frame();
	/**
	 * Last pointer position seen during a drag, so each onDrag moves the divider by the change
	 * since the previous event.
	 */
	public int dragStartX = 0;
	public int dragStartY = 0;
	public int dragMode = -1;
	/**
	 * Where the drag arrow is drawn; on the drag axis it is kept one pixel inside dragRect.
	 */
	public int pendingX = 0;
	public int pendingY = 0;
	public ListItem scroller = null;
	public int dividerSize = 28;
	public FileTreeView topPanel = null;
	public AlbumPanel bottomPanel = null;
	public boolean touching = false;
	public boolean hidden = false;
	public boolean enabled = true;
	public long pressTime = 0L;

	public SplitPanel(PhotoAlbumView owner, int pageIndex) {
		super();
		this.owner = owner;
		this.pageIndex = pageIndex;
		this.topPanel = new FileTreeView(1, FileTreeView.MODE_STORAGE_ROOT, pageIndex);
		this.bottomPanel = new AlbumPanel(this, pageIndex);
		// The tree's fileOpener is the album pane of the same page.
		this.topPanel.fileOpener = this.bottomPanel;
	}

	@Override
	public final void onPointerDown(int x, int y) {
		this.touching = true;
		this.dragState = -1;
		// the divider is grabbed with an extra 8 px of slack across its thin side
		if(this.stacked) {
			if(x >= this.headerRect.left && x < this.headerRect.left + this.headerRect.width && y >= this.headerRect.top - 8 && y < this.headerRect.top + this.headerRect.height + 8) {
				this.dragState = 1;
				this.dragMode = 2;
			}
		}
		else if(x >= this.headerRect.left - 8 && x < this.headerRect.left + this.headerRect.width + 8 && y >= this.headerRect.top && y < this.headerRect.top + this.headerRect.height) {
			this.dragState = 1;
			this.dragMode = 1;
		}

		// dragRect starts as a copy of the divider and is what moves during the drag; headerRect
		// only changes on release.
		if(this.dragState == 1) {
			this.dragRect.set(this.headerRect);
			this.dragStartX = x;
			this.dragStartY = y;
			this.pendingX = x;
			this.pendingY = y;
			if(this.dragMode == 2) {
				this.pendingY = this.dragRect.top + 1;
			}
			else {
				this.pendingX = this.dragRect.left + 1;
			}

			TT365.mainView.isReady2();
			// While a drag is active, moves and releases are posted through touchDispatcher and come back
			// as onDrag and onRelease.
			TT365.touchDispatcher.reset(this);
		}
		else if(this.topPanel.viewport.containsPoint(x, y)) {
			// Not on the divider: the press goes to whichever pane contains it, the tree taking
			// precedence.
			this.topPanel.onPress(x, y);
		}
		else if(this.bottomPanel.bounds.containsPoint(x, y)) {
			this.bottomPanel.setSize(x, y);
		}
	}

	@Override
	public final void draw(Canvas canvas) {
		try {
			if(this.hidden) {
				return;
			}

			// Each pane is drawn clipped to its own rectangle. The REPLACEs between panes widen the
			// clip again, so the next intersect is not limited to the previous pane.
			canvas.clipRect(((float)0), ((float)0), ((float)ChatLayout.screenWidth), ((float)ChatLayout.screenHeight), Region.Op.REPLACE);
			canvas.clipRect(((float)this.topPanel.viewport.left), ((float)this.topPanel.viewport.top), ((float)(this.topPanel.viewport.left + this.topPanel.viewport.width)), ((float)(this.topPanel.viewport.top + this.topPanel.viewport.height)), Region.Op.INTERSECT);
			this.topPanel.draw(canvas);
			canvas.clipRect(((float)this.contentRect.left), ((float)this.contentRect.top), ((float)(this.contentRect.left + this.contentRect.width)), ((float)(this.contentRect.top + this.contentRect.height)), Region.Op.REPLACE);
			canvas.clipRect(((float)this.bottomPanel.bounds.left), ((float)this.bottomPanel.bounds.top), ((float)(this.bottomPanel.bounds.left + this.bottomPanel.bounds.width)), ((float)(this.bottomPanel.bounds.top + this.bottomPanel.bounds.height)), Region.Op.INTERSECT);
			this.bottomPanel.draw(canvas);
			canvas.clipRect(((float)this.contentRect.left), ((float)this.contentRect.top), ((float)(this.contentRect.left + this.contentRect.width)), ((float)(this.contentRect.top + this.contentRect.height)), Region.Op.REPLACE);
			// The divider is filled after the clip was widened back to contentRect, so it is not
			// cut off by the album pane's clip.
			TT365.mainView.fillLeftRect(canvas, this.headerRect);
			if(this.dragState == -1) {
				return;
			}

			// During a drag the moving copy and its arrow are drawn over the fixed divider.
			TT365.mainView.fillRightRect(canvas, this.dragRect);
			if(this.dragMode == -1) {
				return;
			}

			TT365.mainView.drawArrowButton(canvas, this.pendingX, this.pendingY, this.dragMode);
		}
		catch(Throwable error) {
			error.printStackTrace();
		}
	}

	@Override
	public final void onDrag(Layout event) {
		if(this.dragState != 1) {
			return;
		}

		if(this.dragMode == 2) {
			// Example: dragRect.top 560, height 28, contentRect top 100 height 500 and delta +20
			// give 580, which is clamped to 100 + 500 - 1 - 28 = 571.
			int delta = event.top - this.dragStartY;
			if(delta == 0) {
				return;
			}

			this.dragRect.top += delta;
			if(this.dragRect.top < this.contentRect.top) {
				this.dragRect.top = this.contentRect.top;
			}

			if(this.dragRect.top + this.dragRect.height > this.contentRect.top + this.contentRect.height - 1) {
				this.dragRect.top = this.contentRect.top + this.contentRect.height - 1 - this.dragRect.height;
			}

			// Storing the latest position makes the next delta incremental rather than measured
			// from the press.
			this.dragStartY = event.top;
			this.pendingY = this.dragRect.top + 1;
			TT365.mainView.isReady2();
			return;
		}

		// Horizontal mode uses event.left and the same clamping against contentRect's left and
		// right edges.
		int delta = event.left - this.dragStartX;
		if(delta == 0) {
			return;
		}

		this.dragRect.left += delta;
		if(this.dragRect.left < this.contentRect.left) {
			this.dragRect.left = this.contentRect.left;
		}

		if(this.dragRect.left + this.dragRect.width > this.contentRect.left + this.contentRect.width - 1) {
			this.dragRect.left = this.contentRect.left + this.contentRect.width - 1 - this.dragRect.width;
		}

		this.dragStartX = event.left;
		this.pendingX = this.dragRect.left + 1;
		TT365.mainView.isReady2();
	}

	@Override
	public final void onRelease(Layout event) {
		if(this.dragState != 1) {
			return;
		}

		// The pane rectangles below are derived from headerRect, so it must be updated first.
		this.dragState = -1;
		this.dragMode = -1;
		this.headerRect.set(this.dragRect);
		if(this.stacked) {
			this.topPanel.viewport.left = this.contentRect.left;
			this.topPanel.viewport.width = this.contentRect.width;
			this.topPanel.viewport.top = this.contentRect.top;
			// Example: contentRect top 100 height 500 and divider top 300 height 28 give a tree of
			// height 200 and an album pane starting at 328 with height 272.
			this.topPanel.viewport.height = this.headerRect.top - this.contentRect.top;
			this.bottomPanel.bounds.left = this.contentRect.left;
			this.bottomPanel.bounds.width = this.contentRect.width;
			this.bottomPanel.bounds.top = this.headerRect.top + this.headerRect.height;
			this.bottomPanel.bounds.height = this.contentRect.top + this.contentRect.height - this.bottomPanel.bounds.top;
		}
		else {
			this.topPanel.viewport.left = this.contentRect.left;
			// Side by side, the tree takes the width left of the divider and the album pane
			// everything right of it.
			this.topPanel.viewport.width = this.headerRect.left - this.contentRect.left;
			this.topPanel.viewport.top = this.contentRect.top;
			this.topPanel.viewport.height = this.contentRect.height;
			this.bottomPanel.bounds.left = this.headerRect.left + this.headerRect.width;
			this.bottomPanel.bounds.width = this.contentRect.left + this.contentRect.width - this.bottomPanel.bounds.left;
			this.bottomPanel.bounds.top = this.contentRect.top;
			this.bottomPanel.bounds.height = this.contentRect.height;
		}

		TT365.mainView.isReady2();
	}

	@Override
	public final void onPointerMove(int x, int y) {
		// flags 1 marks a move; index carries the milliseconds since pressTime.
		if(this.dragState == 1) {
			Layout event = new Layout();
			event.flags = 1;
			event.left = x;
			event.top = y;
			event.index = ((int)(System.currentTimeMillis() - this.pressTime));
			TT365.touchDispatcher.enqueue(event);
			return;
		}

		// Without a drag, moves go to the pane that took the press.
		if(this.topPanel.pointerDown) {
			this.topPanel.onDrag(x, y);
		}
		else if(this.bottomPanel.touchActive) {
			this.bottomPanel.setPosition(x, y);
		}
	}

	@Override
	public final void onPointerUp(int x, int y) {
		this.touching = false;
		if(this.dragState == 1) {
			Layout event = new Layout();
			// flags 2 marks the release that ends the drag through onRelease.
			event.flags = 2;
			event.left = x;
			event.top = y;
			event.index = ((int)(System.currentTimeMillis() - this.pressTime));
			TT365.touchDispatcher.enqueue(event);
			return;
		}

		if(this.topPanel.pointerDown) {
			this.topPanel.onRelease(x, y);
		}
		else if(this.bottomPanel.touchActive) {
			this.bottomPanel.setScroll(x, y);
		}
	}
}
