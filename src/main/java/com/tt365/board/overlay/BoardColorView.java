/*
 * Draws and drives a side panel for picking a board background: a vertical title strip, a
 * line-color label with a swatch and a button, and a horizontally scrolling grid of board
 * previews. The constructor loads thirteen bundled previews plus any files in the user's boards
 * folder, then lays out. setBounds marks the layout stale, and drawPanel redoes it before drawing.
 * onTouchDown hit-tests and records a press, onTouchMove and onTouchUp2 queue move and lift events
 * on TT365.touchHandler, onDrag scrolls the grid, and onRelease acts on a lift. Each visible state
 * change repaints the panel's rectangle through onVisibility.
 */
package com.tt365.board.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TextButton;
import com.tt365.ValueHolder;
import com.tt365.filetree.BoardListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;

// 棋盘材质选择面板
public final class BoardColorView implements ScrollListener, ValueHolder, Marker {

	/**
	 * Image drawn over the line-color swatch. It is static, so all instances share it: the first
	 * constructor that finds it null loads it, and release clears it so a later instance reloads
	 * it.
	 */
	public static BitmapHolder cursorImage = null; // 线条颜色色块
	public ChessController controller = null;
	public Frame bounds = new Frame();
	/**
	 * gridWidth x gridHeight is a preview cell, and cellHeight adds room for the size label under
	 * it. columnCount holds how many cells are stacked in each grid column, contentHeight holds
	 * the grid's horizontal extent in pixels, and scrollOffset holds the horizontal scroll, which
	 * is zero or negative.
	 */
	public int sideWidth = 24, topPadding = 10, gridWidth = 45, gridHeight = 58,
			cellHeight = 58, columnCount = 1, contentHeight = 0,
			scrollOffset = 0;
	/**
	 * Touch position that drag deltas are measured from; it moves forward on each drag step that
	 * passes the threshold.
	 */
	public int dragAnchorX = 0, dragAnchorY = 0;
	/**
	 * scrollable is decided for each touch in onTouchDown. scrolled turns true once a drag moves
	 * the grid, and it makes onRelease ignore the lift.
	 */
	public boolean scrollable = false;
	public boolean scrolled = false;
	/**
	 * Preview indices, with -1 meaning none. markedIndex is the chosen board, pressedIndex is the
	 * preview under the current press, and removeIndex is a user board whose delete corner is
	 * pressed; a press sets at most one of the last two.
	 */
	public int markedIndex = -1, pressedIndex = -1, removeIndex = -1;
	/**
	 * User board files; the preview at index i from 13 onward comes from boardFiles[i - 13].
	 */
	public File[] boardFiles = new File[0];
	public BitmapHolder[] previewImages = new BitmapHolder[0];
	/**
	 * Source size of each preview, used for scaling and shown as WxH under each cell.
	 */
	public int[] imageWidths = new int[0];
	public int[] imageHeights = new int[0];
	public BitmapHolder deleteIcon = null;
	public BoardListener sender = null;
	public boolean released = false, ready = false, touchActive = false,
			needsLayout = true;
	/**
	 * Hit area of the label and swatch block, which scrolls with the grid.
	 */
	public HitBox layout = new HitBox();
	public boolean colorPressed = false;
	public TextButton colorButton = new TextButton("自制棋盘", 0);
	public String hint = "棋盘线条颜色：";
	/**
	 * Horizontal distance from the start of the label block to the first grid column, set by
	 * layoutPanel.
	 */
	public int gridLeft = 20;
	/**
	 * Time of the last press; queued touch events carry the milliseconds elapsed since it.
	 */
	public long downTime = 0L;

	public BoardColorView(ChessController controller) {
		this.controller = controller;
		// Leaves one line of the smaller font below each preview for its size label.
		cellHeight = gridHeight + ChatLayout.lineHeightBelow1;
		int uploadCount = 0;
		// If listing fails, or the folder is missing or yields null, uploadCount stays zero and
		// only the bundled boards are shown.
		try { // boards stored by the user
			File root = new File(TT365.dataDir, "wzq");
			File dir = new File(root, "boards");
			if (dir.exists()) {
				boardFiles = dir.listFiles();
				if (boardFiles != null)
					uploadCount = boardFiles.length;
			}
		} catch (Throwable t) {
		}
		// The thirteen bundled previews come first, then one slot for each user file.
		previewImages = new BitmapHolder[13 + uploadCount];
		imageWidths = new int[13 + uploadCount];
		imageHeights = new int[13 + uploadCount];
		int[] builtInWidths = new int[] { 45, 45, 45, 45, 275, 260, 283, 249,
				244, 138, 145, 142, 285 };
		int[] builtInHeights = new int[] { 58, 58, 58, 58, 194, 194, 144, 198,
				153, 164, 143, 157, 195 };
		// The four GIF previews keep the fixed sizes from the tables above.
		for (int i = 0; i < 4; i++) { // built-in boards
			previewImages[i] = new BitmapHolder();
			BitmapHolder.loadFromAssets(previewImages[i], TT365.mainView
					.getResources().getAssets(), "images/bbg" + (i + 1)
					+ ".gif", 1);
			imageWidths[i] = builtInWidths[i];
			imageHeights[i] = builtInHeights[i];
		}
		// Slots 4 to 12 load JPG assets and later slots load user files. Each load has its own
		// try, so a bad file only leaves its own slot without a bitmap, and its size stays zero.
		for (int i = 4; i < previewImages.length; i++) {
			try {
				previewImages[i] = new BitmapHolder();
				if (i < 13)
					BitmapHolder.loadFromAssets(previewImages[i], TT365.mainView
							.getResources().getAssets(), "images/bbg" + (i + 1)
							+ ".jpg", 1);
				else
					BitmapHolder.loadFromFile(previewImages[i],
							boardFiles[i - 13], 1);
				imageWidths[i] = previewImages[i].width;
				imageHeights[i] = previewImages[i].height;
			} catch (Throwable t) {
			}
		}
		deleteIcon = new BitmapHolder();
		BitmapHolder.loadFromAssets(deleteIcon, TT365.mainView.getResources()
				.getAssets(), "tt/iimages/del.png", 1);
		// Keeps the delete icon at least one line wide and high, so the corner tested in
		// onTouchDown stays large enough to tap.
		if (deleteIcon.thumbWidth < ChatLayout.lineHeight)
			deleteIcon.thumbWidth = ChatLayout.lineHeight;
		if (deleteIcon.thumbHeight < ChatLayout.lineHeight)
			deleteIcon.thumbHeight = ChatLayout.lineHeight;
		if (cursorImage == null) { // shared
			cursorImage = new BitmapHolder();
			BitmapHolder.loadFromAssets(cursorImage, TT365.mainView
					.getResources().getAssets(), "tt/iimages/c.png", 1);
			if (cursorImage.thumbWidth < ChatLayout.lineHeight)
				cursorImage.thumbWidth = ChatLayout.lineHeight;
			if (cursorImage.thumbHeight < ChatLayout.lineHeight)
				cursorImage.thumbHeight = ChatLayout.lineHeight;
		}
		// layoutPanel reads cursorImage, so it must run after that image is loaded.
		layoutPanel();
	}

	/**
	 * Runs only when needsLayout is set. It recomputes sizes from bounds and font metrics, placing
	 * the label block, the button and the grid rows.
	 */
	private void layoutPanel() {
		if (!needsLayout)
			return;
		needsLayout = false;
		sideWidth = ChatLayout.lineHeightBelow2 + 4;
		Paint paint = ChatLayout.getPaintBelow2();
		int labelWidth = (int) paint.measureText(hint) + 1;
		int rowHeight = ChatLayout.lineHeightBelow2 + 4;
		int swatchBlockHeight = cursorImage.thumbHeight + rowHeight;
		int buttonHeight = ChatLayout.lineHeightBelow2 + 8;
		int gap = ChatLayout.lineHeight / 3;
		gridWidth = 45;
		// Each cell is at least as wide as a sample label like 1000x100, so the WxH text fits.
		int sw = (int) paint.measureText("1000x100") + 1;
		if (gridWidth < sw)
			gridWidth = sw;
		layout.left = scrollOffset + bounds.left + sideWidth + 10;
		layout.width = labelWidth + 10;
		// The grid starts 20 pixels past the label's measured width.
		labelWidth += 20;
		gridLeft = labelWidth;
		// shrink the gap until the label block fits vertically
		int top = (bounds.height - swatchBlockHeight - gap - buttonHeight) / 2;
		// Example: height 100, block 60, button 30 and gap 12 give top -1; gap then steps down
		// until gap 6 gives top 2. gap never drops below 5, even if the block still doesn't fit.
		for (; top < 2 && gap > 5; gap--, top = (bounds.height
				- swatchBlockHeight - gap - buttonHeight) / 2) {
		}
		layout.top = top + bounds.top;
		layout.height = swatchBlockHeight;
		int buttonWidth = (int) paint.measureText("自制棋盘") + 12;
		colorButton.textSizeIndex = ChatLayout.indexBelow2;
		// Centres the button under the swatch block, gap pixels below it; drawPanel repositions it
		// on each draw.
		colorButton.layout(layout.left + (layout.width - colorButton.width) / 2,
				gap + (layout.top + layout.height), buttonWidth, buttonHeight);
		topPadding = ChatLayout.lineHeight / 3;
		int panelHeight = bounds.height;
		// Rows per grid column: the number of cell-plus-padding heights that fit in the panel, at
		// least one.
		columnCount = panelHeight / (cellHeight + topPadding);
		if (columnCount <= 0)
			columnCount = 1;
		int columns = previewImages.length / columnCount;
		// Grid width is the column count rounded up, times the cell width plus a 10-pixel gap,
		// plus gridLeft. Example: 20 previews in 3 rows need 7 columns, so 7 * 55 + gridLeft with
		// 45-pixel cells.
		contentHeight = (previewImages.length % columnCount != 0 ? columns + 1
				: columns) * (gridWidth + 10) + gridLeft;
		// When the whole grid fits beside the title strip, scrolling resets to the start.
		if (bounds.width - sideWidth >= contentHeight)
			scrollOffset = 0;
		columnCount = panelHeight / (cellHeight + topPadding);
		if (columnCount <= 0)
			columnCount = 1;
		// spread the free height evenly between the rows
		topPadding = (panelHeight - columnCount * cellHeight)
				/ (columnCount + 1);
		// Example: height 200, cellHeight 70 and two rows give (200 - 140) / 3 = 20 pixels above,
		// between and below the rows. The value is floored at 1.
		if (topPadding <= 0)
			topPadding = 1;
		columns = previewImages.length / columnCount;
		contentHeight = (previewImages.length % columnCount != 0 ? columns + 1
				: columns) * (gridWidth + 10) + gridLeft;
	}

	/**
	 * Repaints only the panel rectangle: it locks that region of TT365.mainView.holder, draws and
	 * posts. It does nothing without a surface or while the frame counter is below both limits,
	 * and before stage 3 it calls isReady2 instead. Every error is swallowed.
	 */
	private void onVisibility() { // redraw the panel area
		try {
			if (TT365.surfaceView == null)
				return;
			if (TT365.mainView.frameCounter < TT365.mainView.maxFrames
					&& TT365.mainView.frameCounter < TT365.mainView.minFrames)
				return;
			if (TT365.mainView.stage < 3) {
				TT365.mainView.isReady2();
				return;
			}
			Canvas ca = null;
			boolean locked = false;
			try {
				ca = TT365.mainView.holder.lockCanvas(new Rect(bounds.left,
						bounds.top, bounds.left + bounds.width, bounds.top
								+ bounds.height));
				if (ca != null) {
					locked = true;
					drawPanel(ca);
				}
			} catch (Throwable t) {
			}
			// Only a canvas that was actually locked is unlocked, even if drawing threw.
			if (locked)
				try {
					TT365.mainView.holder.unlockCanvasAndPost(ca);
				} catch (Throwable t) {
				}
		} catch (Throwable t) {
		}
	}

	/**
	 * Marks the view released so drawPanel stops drawing, then recycles its bitmaps, including the
	 * shared cursorImage.
	 */
	public final void release() {
		released = true;
		BitmapHolder.recycle(cursorImage);
		cursorImage = null;
		BitmapHolder.recycle(deleteIcon);
		deleteIcon = null;
		if (previewImages != null) {
			for (int i = 0; i < previewImages.length; i++) {
				BitmapHolder.recycle(previewImages[i]);
				previewImages[i] = null;
			}
		}
	}

	@Override
	public final void setValue(int value) {
		// Hands the new ARGB value to controller.host.dispatchColor, then repaints so the swatch
		// shows the color that getValue reads back.
		ArgbColor color = new ArgbColor(value, false);
		controller.host.dispatchColor(color);
		onVisibility();
	}

	public final void onTouchMove(int x, int y) {
		// Queues a move event (flags 1) with the milliseconds since the press, but only when
		// onTouchDown found the grid scrollable.
		if (scrollable) {
			Layout l = new Layout();
			l.flags = 1;
			l.left = x;
			l.top = y;
			l.index = (int) (System.currentTimeMillis() - downTime);
			TT365.touchHandler.enqueue(l);
		}
	}

	public final void setBounds(int x, int y, int width, int height) {
		// Only a real change marks the layout stale; drawPanel redoes the layout on its next call.
		if (bounds.left != x || bounds.top != y || bounds.width != width
				|| bounds.height != height) {
			bounds.left = x;
			bounds.top = y;
			bounds.width = width;
			bounds.height = height;
			needsLayout = true;
		}
	}

	public final void drawPanel(Canvas canvas) {
		if (released)
			return;
		if (needsLayout)
			layoutPanel();
		// Replaces any earlier clip with the whole screen before the panel clip below is applied.
		canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth,
				ChatLayout.screenHeight, Region.Op.REPLACE);

		Paint paint = ChatLayout.getPaintBelow1();
		Paint paint2 = ChatLayout.getPaintBelow2();
		int paintIndex = PieceSelector.paintIndex;
		Paint paint3 = ChatLayout.paints[paintIndex];
		int textWidth = (int) paint2.measureText("请");
		paint2.setARGB(255, 64, 64, 64);
		canvas.drawRect(bounds.left + sideWidth, bounds.top, bounds.left
				+ bounds.width, bounds.top + bounds.height, paint2);
		// Clips to the area right of the title strip, so scrolled content can't draw over the
		// strip.
		canvas.clipRect(bounds.left + sideWidth, bounds.top, bounds.left
				+ bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);
		{ // line color label, swatch and button
			// The label block moves with scrollOffset, just like the grid.
			layout.left = scrollOffset + bounds.left + sideWidth + 10;
			int tx = layout.left;
			// Splits the free height into three equal margins: above the label, between the swatch
			// and the button, and below the button.
			int margin = (bounds.height - colorButton.height
					- ChatLayout.lineHeightBelow2 - cursorImage.thumbHeight) / 3;
			int ty = bounds.top + margin;
			paint2.setARGB(255, 0, 0, 255);
			canvas.drawText(hint, tx, ChatLayout.ascentBelow2 + ty, paint2);
			ty += ChatLayout.lineHeightBelow2 + 4;
			tx += ChatLayout.lineHeightBelow2;
			if (colorPressed) {
				paint2.setARGB(255, 255, 255, 0);
				canvas.drawRect(tx - 2, ty - 2, cursorImage.thumbWidth + tx
						+ 2, cursorImage.thumbHeight + ty + 2, paint2);
			}
			// Fills the swatch with the current line color and draws the cursor image on top. The
			// same paint then draws a sample line out to the block's right edge.
			paint2.setColor(controller.host.lineColor.getArgb());
			canvas.drawRect(tx, ty, cursorImage.thumbWidth + tx,
					cursorImage.thumbHeight + ty, paint2);
			cursorImage.drawable.setBounds(tx, ty, cursorImage.thumbWidth
					+ tx, cursorImage.thumbHeight + ty);
			cursorImage.drawable.draw(canvas);
			int lx = cursorImage.thumbWidth + 2 + tx;
			int ly = ty + cursorImage.thumbHeight / 2;
			canvas.drawLine(lx, ly, layout.left + layout.width
					- 10, ly, paint2);
			colorButton.x = layout.left + (layout.width - colorButton.width) / 2;
			colorButton.y = bounds.top + margin + ChatLayout.lineHeightBelow2
					+ cursorImage.thumbHeight + margin;
			colorButton.draw(canvas);
		}

		// x is the left edge of the grid column being drawn and ri the next preview index.
		// Previews run down each column, so index = column * columnCount + row.
		int x = scrollOffset + bounds.left + sideWidth + gridLeft;
		int ri = 0;
		do {
			// A column scrolled fully off the left edge is skipped by advancing ri a whole column.
			if (gridWidth + x >= bounds.left + sideWidth) {
				int ry = topPadding + bounds.top;
				for (int col = 0; col < columnCount
						&& ri < previewImages.length; col++) {
					if (previewImages[ri] != null
							&& previewImages[ri].bitmap != null) {
						// GIF previews are drawn at their own size, centred in the cell.
						if (ri < 4) {
							canvas.drawBitmap(previewImages[ri].bitmap,
									(gridWidth - previewImages[ri].width) / 2
											+ x,
									(gridHeight - previewImages[ri].height) / 2
											+ ry, null);
						} else { // scale into 45x58
							// Fits the preview into 45x58 while keeping its aspect ratio. Example:
							// 275x194 gives th = 194 * 45 / 275 = 31, so 45x31. 100x200 gives th
							// 90, which is too tall, so tw = 100 * 58 / 200 = 29 and the result is
							// 29x58.
							int th = imageHeights[ri] * 45 / imageWidths[ri];
							int tw;
							if (th <= 58) {
								tw = 45;
							} else {
								tw = imageWidths[ri] * 58 / imageHeights[ri];
								th = 58;
							}
							previewImages[ri].drawable.setBounds(
									(gridWidth - tw) / 2 + x,
									(gridHeight - th) / 2 + ry,
									tw + ((gridWidth - tw) / 2 + x),
									th + ((gridHeight - th) / 2 + ry));
							previewImages[ri].drawable.draw(canvas);
						}
						if (ri >= 13 && removeIndex == ri) { // delete icon at bottom right
							int ww = deleteIcon.thumbWidth;
							int hh = deleteIcon.thumbHeight;
							paint2.setARGB(255, 0, 255, 0);
							canvas.drawRect(gridWidth + x - 1 - ww - 1,
									gridHeight + ry - 1 - hh - 1, gridWidth + x
											- 1, gridHeight + ry - 1, paint2);
							deleteIcon.drawable.setBounds(gridWidth + x - 1
									- ww, gridHeight + ry - 1 - hh, gridWidth
									+ x - 1, gridHeight + ry - 1);
							deleteIcon.drawable.draw(canvas);
						} else if (pressedIndex == ri) {
							paint2.setARGB(255, 0, 0, 255);
							paint2.setStyle(Paint.Style.STROKE);
							canvas.drawRect(x - 2, ry - 2, gridWidth + x + 2,
									gridHeight + ry + 2, paint2);
							paint2.setStyle(Paint.Style.FILL);
						} else if (markedIndex == ri) {
							paint2.setARGB(255, 255, 0, 0);
							paint2.setStyle(Paint.Style.STROKE);
							canvas.drawRect(x - 2, ry - 2, gridWidth + x + 2,
									gridHeight + ry + 2, paint2);
							paint2.setStyle(Paint.Style.FILL);
						}
					}
					// The WxH label is drawn even when the bitmap failed to load.
					paint3.setARGB(255, 0, 128, 192);
					String sz = new StringBuilder(
							String.valueOf(imageWidths[ri])).append("x")
							.append(imageHeights[ri]).toString();
					canvas.drawText(sz, x
							+ (gridWidth - paint3.measureText(sz)) / 2.0F,
							gridHeight + ry + ChatLayout.ascents[paintIndex]
									+ 2, paint3);
					ry += cellHeight + topPadding;
					ri++;
					if (ri >= previewImages.length)
						break;
				}
				if (ri >= previewImages.length)
					break;
			} else {
				ri += columnCount;
			}
			// Moves to the next column, 10 pixels after this one; drawing stops once x passes the
			// panel's right edge.
			x = gridWidth + 10 + x;
		} while (x < bounds.left + bounds.width);
		// scroll bar
		if ((bounds.width - sideWidth < contentHeight || scrollOffset < 0)
				&& contentHeight > 0) {
			// Bar position and length scale the visible width by the grid width. Example: visible
			// 300, grid 600 and offset -150 give a bar 150 wide that starts 75 pixels into the
			// area.
			int barX = (bounds.width - sideWidth) * (0 - scrollOffset)
					/ contentHeight + bounds.left + sideWidth;
			int barWidth = (bounds.width - sideWidth)
					* (bounds.width - sideWidth) / contentHeight;
			int h = TT365.getColumnCount();
			paint2.setColor(new ArgbColor(ArgbColor.PALETTE_21, true)
					.getArgb());
			canvas.drawRect(barX, bounds.top + bounds.height - 1 - h, barX
					+ barWidth, bounds.top + bounds.height - 1, paint2);
		}
		// vertical title strip on the left
		canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth,
				ChatLayout.screenHeight, Region.Op.REPLACE);
		paint2.setARGB(255, 0, 132, 132);
		canvas.drawRect(bounds.left, bounds.top, bounds.left + sideWidth, bounds.top
				+ bounds.height, paint2);
		char[] chars = "请选择棋盘材质".toCharArray();
		// Centres the title characters vertically, one per line, but never starts above the panel
		// top.
		int vy = bounds.top + (bounds.height - chars.length
				* ChatLayout.lineHeightBelow2) / 2;
		if (vy < bounds.top)
			vy = bounds.top;
		paint2.setARGB(255, 255, 255, 255);
		// textWidth, the width of one glyph, centres each character horizontally in the strip.
		for (int pos = 0; pos < chars.length; pos++) {
			canvas.drawText(
					new StringBuilder(String.valueOf(chars[pos])).toString(),
					bounds.left + (sideWidth - textWidth) / 2,
					ChatLayout.ascentBelow2 + vy, paint2);
			vy += ChatLayout.lineHeightBelow2;
		}
	}

	@Override
	public final void onDrag(Layout obj) {
		// Scrolling starts only after the touch moves at least one line height horizontally from
		// the anchor; after that, every step scrolls. Example: anchor 100 and lineHeight 30: a
		// move to 120 does nothing, and a move to 135 shifts the grid by 35 before clamping.
		boolean redraw = false;
		if (scrollable) {
			int deltaX = obj.left - dragAnchorX;
			if (deltaX < 0)
				deltaX = 0 - deltaX;
			if (scrolled || deltaX >= ChatLayout.lineHeight) {
				// Clamps the offset between 0 and the visible width minus the grid width. Example:
				// visible 300 and grid 600 turn -350 into -300.
				int x = scrollOffset + obj.left - dragAnchorX;
				if (x > 0)
					x = 0;
				if (bounds.width - sideWidth - x > contentHeight)
					x = bounds.width - sideWidth - contentHeight;
				// Any real scroll cancels the pending press, so the lift won't act on it.
				if (scrollOffset != x) {
					scrollOffset = x;
					scrolled = true;
					if (colorButton.pressed)
						colorButton.pressed = false;
					if (colorPressed)
						colorPressed = false;
					pressedIndex = -1;
					removeIndex = -1;
					redraw = true;
				}
				dragAnchorX = obj.left;
				dragAnchorY = obj.top;
			}
		}
		if (redraw)
			onVisibility();
	}

	public final void onTouchDown(int x, int y) {
		touchActive = true;
		downTime = System.currentTimeMillis();
		dragAnchorX = x;
		dragAnchorY = y;
		scrollable = false;
		scrolled = false;
		// Checks, in order, the button, the swatch block and the grid.
		if (colorButton.contains(x, y)) {
			colorButton.pressed = true;
			onVisibility();
		} else if (layout.contains(x, y)) {
			colorPressed = true;
			onVisibility();
		} else {
			int prevPressed = pressedIndex;
			int prevRemove = removeIndex;
			pressedIndex = -1;
			removeIndex = -1;
			// Integer division truncates toward zero, so a point just left of the grid maps to
			// column 0 and then fails the bounds check below. Points in the 10-pixel gaps fail it
			// too: with 45-wide cells, offset 100 maps to column 1, whose cell spans 55 to 99.
			int colIndex = (x - bounds.left - scrollOffset - sideWidth - gridLeft)
					/ (gridWidth + 10);
			int rowIndex = (y - bounds.top - topPadding)
					/ (cellHeight + topPadding);
			int cellY = bounds.top + topPadding + (cellHeight + topPadding)
					* rowIndex;
			int cellX = bounds.left + scrollOffset + sideWidth + gridLeft
					+ (gridWidth + 10) * colIndex;
			if (x >= cellX && x < gridWidth + cellX && y >= cellY
					&& y < gridHeight + cellY) {
				int newPressedIndex = colIndex * columnCount + rowIndex;
				if (newPressedIndex >= 0
						&& newPressedIndex < previewImages.length) {
					// user boards have a delete icon at the bottom right
					if (newPressedIndex >= 13
							&& x > gridWidth + cellX - 2 - deleteIcon.thumbWidth
							&& y >= gridHeight + cellY - 2
									- deleteIcon.thumbHeight) {
						removeIndex = newPressedIndex;
					} else {
						pressedIndex = newPressedIndex;
					}
				}
			}
			// Repaints only when the highlight changed.
			if (prevPressed != pressedIndex || prevRemove != removeIndex)
				onVisibility();
		}
		// Scrolling is allowed for this touch only when the grid is wider than the visible area or
		// is already scrolled.
		if (bounds.width - sideWidth < contentHeight || scrollOffset < 0)
			scrollable = true;
		TT365.touchHandler.reset(this);
	}

	@Override
	public final void onRelease(Layout obj) {
		// A touch that scrolled ends here with no action. The button and swatch act only if the
		// lift is still inside them, so sliding off cancels the press.
		try {
			touchActive = false;
			boolean wasScrolled = scrolled;
			scrollable = false;
			scrolled = false;
			if (wasScrolled)
				return;
			int x = obj.left;
			int y = obj.top;
			if (colorButton.pressed) {
				colorButton.pressed = false;
				onVisibility();
				if (colorButton.contains(x, y)) {
					// Shows a dialog saying the feature isn't supported.
					TT365.mainView.showDialog("本功能暂不支持！", 0, null);
				}
			} else if (colorPressed) {
				colorPressed = false;
				onVisibility();
				if (layout.contains(x, y)) {
					// Makes this view the color source, with getValue and setValue, before logging
					// TT_ColorPDia.
					TT365View.colorSource = this;
					TT365.mainView.log("TT_ColorPDia");
				}
			} else {
				int prevPressed = pressedIndex;
				int prevRemove = removeIndex;
				pressedIndex = -1;
				removeIndex = -1;
				// Same hit test as onTouchDown, applied to the lift point.
				int colIndex = (x - bounds.left - scrollOffset - sideWidth - gridLeft)
						/ (gridWidth + 10);
				int rowIndex = (y - bounds.top - topPadding)
						/ (cellHeight + topPadding);
				int cellY = bounds.top + topPadding + (cellHeight + topPadding)
						* rowIndex;
				int cellX = bounds.left + scrollOffset + sideWidth + gridLeft
						+ (gridWidth + 10) * colIndex;
				int newRemoveIndex;
				int newPressedIndex;
				if (x >= cellX && x < gridWidth + cellX && y >= cellY
						&& y < gridHeight + cellY) {
					newRemoveIndex = colIndex * columnCount + rowIndex;
					if (newRemoveIndex >= 0
							&& newRemoveIndex < previewImages.length) {
						if (newRemoveIndex >= 13
								&& x > gridWidth + cellX - 2 - deleteIcon.thumbWidth
								&& y >= gridHeight + cellY - 2
										- deleteIcon.thumbHeight) {
							newPressedIndex = -1;
						} else {
							newPressedIndex = newRemoveIndex;
							newRemoveIndex = -1;
						}
					} else {
						newRemoveIndex = -1;
						newPressedIndex = -1;
					}
				} else {
					newRemoveIndex = -1;
					newPressedIndex = -1;
				}
				// A tap is a press and a lift on the same preview; only a tap updates markedIndex.
				if (prevPressed != -1 && prevPressed == newPressedIndex)
					markedIndex = newPressedIndex;
				if (prevPressed != -1 || markedIndex != -1 || prevRemove != -1)
					onVisibility();
				// On a tap, the chosen board goes to sender. Built-in boards are sent by asset
				// name, bbg(i+1).gif for 0 to 3 and .jpg for 4 to 12, and user boards by file.
				// Example: markedIndex 5 sends images/bbg6.jpg.
				if ((prevRemove == -1 || prevRemove != newRemoveIndex)
						&& prevPressed != -1 && prevPressed == newPressedIndex
						&& sender != null) {
					ImageInfo info = new ImageInfo();
					info.frames = new AnimatedImage(previewImages[markedIndex]);
					info.width = imageWidths[markedIndex];
					info.height = imageHeights[markedIndex];
					if (markedIndex < 4)
						info.fileName = "images/bbg" + (markedIndex + 1) + ".gif";
					else if (markedIndex < 13)
						info.fileName = "images/bbg" + (markedIndex + 1) + ".jpg";
					else
						info.file = boardFiles[markedIndex - 13];
					sender.onImageLoaded(info, 2, 100, true);
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Queues a lift event (flags 2) with the milliseconds since the press; unlike moves, it is
	 * queued whether or not the grid can scroll.
	 */
	public final void onTouchUp2(int x, int y) {
		try {
			Layout l = new Layout();
			l.flags = 2;
			l.left = x;
			l.top = y;
			l.index = (int) (System.currentTimeMillis() - downTime);
			TT365.touchHandler.enqueue(l);
		} catch (Throwable t) {
		}
	}

	@Override
	public final int getValue() {
		// The host's current line color, which drawPanel also uses to fill the swatch.
		return controller.host.lineColor.getArgb();
	}
}
