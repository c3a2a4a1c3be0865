/*
 * Draws a panel for picking a board image and a color, and handles its touches. The constructor
 * loads 13 bundled images plus any files found in the boards directory, then layout turns
 * gridBounds into cell geometry. onDraw places the images in strips that scroll horizontally,
 * beside a color caption, a swatch and a button, with a vertical caption strip at the far left.
 * onTouchDown records what was pressed, onDrag scrolls, and onRelease turns a press and release on
 * the same cell into a selection sent to listener. drawNow repaints on the main view's surface
 * after each state change, and setValue/getValue route the color through the host's board style.
 */
package com.tt365.chess;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.TT365View;
import com.tt365.CellView;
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

/**
 * <p>
 * Scrollable grid component that lets users choose a chess board style.
 * Displays built-in and custom board images in a horizontally scrollable grid.
 * </p>
 *
 */
public final class BoardView implements BoardMarker, ValueHolder, ScrollListener {

	// === Fields - state ===

	public GameScreen controller;
	/** Grid bounds: left = element X, top = element Y, width = width, height = height. */
	public Frame gridBounds;

	// === Fields - layout ===

	public int cellLeftPad;
	/**
	 * Vertical space between cells in a strip; layout recomputes it so leftover height is spread
	 * evenly.
	 */
	public int rowGap;
	/**
	 * Cell width. layout widens it to fit the text "1000x100", so the size label under each cell
	 * fits.
	 */
	public int cellWidth;
	/**
	 * Box height that thumbnails are centered in. It stays 58, while the 45 default width may grow
	 * in layout.
	 */
	public int cellHeight;
	/**
	 * Vertical step per cell: the image height plus one small-font line for the size label. Set in
	 * the constructor.
	 */
	public int rowPitch;
	/**
	 * Number of cells stacked top to bottom in each scrolled strip, so item i sits in strip i /
	 * columns at slot i % columns.
	 */
	public int columns;
	/**
	 * Horizontal extent of all scrolled content: strips times (cellWidth + 10) plus labelWidth. It
	 * is compared against the visible width.
	 */
	public int contentHeight;
	/**
	 * Horizontal scroll shift, kept at or below 0 by onDrag and added to every x of the color
	 * section and the grid.
	 */
	public int scrollOffset;

	// === Fields - interaction ===

	public int lastTouchX;
	public int lastTouchY;
	/**
	 * Set at touch-down only when content is wider than the visible area or already scrolled. It
	 * gates both sendTouchDown and onDrag.
	 */
	public boolean dragging;
	/**
	 * Set once a drag has actually moved the offset; onRelease then skips all tap handling.
	 */
	public boolean scrollMoved;
	/**
	 * Index chosen by the last completed tap, outlined in red; -1 until a selection happens.
	 */
	public int markedIndex;
	/**
	 * Index under the current touch-down, outlined in blue; reset at each touch-down and release.
	 */
	public int pressIndex;
	/**
	 * Custom item (index 13 or more) whose bottom-right delete corner was touched. It is drawn
	 * with a green backing and the delete icon.
	 */
	public int deleteIndex;

	// === Fields - resources ===

	public File[] boardFiles;
	/**
	 * Slots 0-3 hold the bundled gif boards and 4-12 the bundled jpg boards. Slot 13 onward holds
	 * one entry per file from the boards directory, in boardFiles order.
	 */
	public BitmapHolder[] boardImages;
	/**
	 * Pixel sizes per slot, parallel to boardImages. They drive thumbnail scaling, the size label
	 * and the ImageInfo handed to the listener.
	 */
	public int[] imageWidths;
	public int[] imageHeights;
	public BitmapHolder deleteIcon;
	/**
	 * Receives the chosen board from onRelease; GameScreen sets it to its GameOverPanel.
	 */
	public BoardListener listener;

	// === Fields - state flags ===

	public boolean destroyed;
	public boolean loaded;
	/**
	 * True between onTouchDown and onRelease; GameScreen.dispatchTouch checks it to route move
	 * points here.
	 */
	public boolean touchPending;
	/**
	 * Set by setBounds or by the owner when bounds change; onDraw runs layout lazily while it is
	 * set.
	 */
	public boolean layoutDirty;

	// === Fields - custom color ===

	public HitBox scrollBar;
	/**
	 * True while a touch that began inside the swatch hit box (scrollBar) is held; onDraw then
	 * adds a yellow frame.
	 */
	public boolean colorPressed;
	/**
	 * Button below the swatch. Its disabled flag serves as the pressed state between touch-down
	 * and release.
	 */
	public CellView colorButton;
	public String colorLabel;
	public int labelWidth;
	public long startTime;
	/**
	 * Static icon drawn over the color swatch. The first instance loads it and all instances share
	 * it; release recycles it and sets it to null, so the next instance reloads it.
	 */
	public static BitmapHolder sharedDeleteIcon = null;

	// === Constructor ===

	public BoardView(GameScreen ctrl) {
		this.controller = null;
		this.gridBounds = new Frame();
		this.cellLeftPad = 24;
		this.rowGap = 10;
		this.cellWidth = 45;
		this.cellHeight = 58;
		this.rowPitch = 58;
		this.columns = 1;
		this.contentHeight = 0;
		this.scrollOffset = 0;
		this.lastTouchX = 0;
		this.lastTouchY = 0;
		this.dragging = false;
		this.scrollMoved = false;
		this.markedIndex = -1;
		this.pressIndex = -1;
		this.deleteIndex = -1;
		this.boardFiles = new File[0];
		this.boardImages = new BitmapHolder[0];
		this.imageWidths = new int[0];
		this.imageHeights = new int[0];
		this.deleteIcon = null;
		this.listener = null;
		this.destroyed = false;
		this.loaded = false;
		this.touchPending = false;
		this.layoutDirty = true;
		this.scrollBar = new HitBox();
		this.colorPressed = false;
		this.colorButton = new CellView("\u81ea\u5236\u68cb\u76d8", 0);
		this.colorLabel = "\u68cb\u76d8\u7ebf\u6761\u989c\u8272\uff1a";
		this.labelWidth = 20;
		this.startTime = 0;

		// Runs after the field defaults: rowPitch adds one small-font line under each image for
		// its size label.
		this.controller = ctrl;
		this.rowPitch = this.cellHeight + ChatLayout.lineHeightBelow1;
		// Custom boards come from dataDir/go/boards. A missing directory, a null listing or any
		// exception leaves fileCount at 0, so only the 13 bundled boards appear.
		int fileCount = 0;
		try {
			File goDir = new File(TT365.dataDir, "go");
			File boardsDir = new File(goDir, "boards");
			if (boardsDir.exists()) {
				this.boardFiles = boardsDir.listFiles();
				if (this.boardFiles != null) {
					fileCount = this.boardFiles.length;
				}
			}
		} catch (Throwable ex) {
		}
		// Thirteen bundled slots plus one per custom file; for example, 2 files give 15 slots, the
		// custom ones at indices 13 and 14.
		this.boardImages = new BitmapHolder[fileCount + 13];
		this.imageWidths = new int[fileCount + 13];
		this.imageHeights = new int[fileCount + 13];
		int[] defaultWidths = { 45, 45, 45, 45, 275, 260, 283, 249, 244, 138, 145, 142, 285 };
		int[] defaultHeights = { 58, 58, 58, 58, 194, 194, 144, 198, 153, 164, 143, 157, 195 };
		// The four gif boards take the fixed 45x58 sizes from the tables rather than their decoded
		// size.
		for(int i = 0; i < 4; i++) {
			this.boardImages[i] = new BitmapHolder();
			BitmapHolder.loadFromAssets(this.boardImages[i], TT365.mainView.getResources().getAssets(), "images/bbg" + (i + 1) + ".gif", 1);
			this.imageWidths[i] = defaultWidths[i];
			this.imageHeights[i] = defaultHeights[i];
		}
		// Each jpg or custom slot takes its size from the loaded holder. A failure is caught per
		// image, so one bad file does not stop the rest; if the load throws, that slot's sizes
		// stay 0.
		for(int i = 4; i < this.boardImages.length; i++) {
			try {
				this.boardImages[i] = new BitmapHolder();
				if(i < 13) {
					BitmapHolder.loadFromAssets(this.boardImages[i], TT365.mainView.getResources().getAssets(),
							"images/bbg" + (i + 1) + ".jpg", 1);
				} else {
					// Custom slot i maps to boardFiles[i - 13]; onRelease uses the same offset.
					BitmapHolder.loadFromFile(this.boardImages[i], this.boardFiles[i - 13], 1);
				}
				this.imageWidths[i] = this.boardImages[i].width;
				this.imageHeights[i] = this.boardImages[i].height;
			} catch (Throwable ex) {
			}
		}
		// Thumbnail sizes are raised to at least one text line. onTouchDown sizes the delete hit
		// zone from the same values.
		this.deleteIcon = new BitmapHolder();
		BitmapHolder.loadFromAssets(this.deleteIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);
		if (this.deleteIcon.thumbWidth < ChatLayout.lineHeight) {
			this.deleteIcon.thumbWidth = ChatLayout.lineHeight;
		}
		if (this.deleteIcon.thumbHeight < ChatLayout.lineHeight) {
			this.deleteIcon.thumbHeight = ChatLayout.lineHeight;
		}
		// Must be loaded before layout runs, because layout reads its thumbHeight.
		if (BoardView.sharedDeleteIcon == null) {
			BoardView.sharedDeleteIcon = new BitmapHolder();
			BitmapHolder.loadFromAssets(BoardView.sharedDeleteIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/c.png", 1);
			if(BoardView.sharedDeleteIcon.thumbWidth < ChatLayout.lineHeight) {
				BoardView.sharedDeleteIcon.thumbWidth = ChatLayout.lineHeight;
			}
			if(BoardView.sharedDeleteIcon.thumbHeight < ChatLayout.lineHeight) {
				BoardView.sharedDeleteIcon.thumbHeight = ChatLayout.lineHeight;
			}
		}
		// gridBounds is still empty here, so layout falls back to one cell per strip. setBounds
		// marks the layout dirty for a real pass later.
		this.layout();
	}

	// === Methods ===

	private void layout() {
		// Recomputes all geometry from gridBounds and the current fonts. It returns at once unless
		// layoutDirty is set, and clears the flag before working.
		if (!this.layoutDirty) {
			return;
		}
		this.layoutDirty = false;
		this.cellLeftPad = ChatLayout.lineHeightBelow2 + 4;
		Paint paint = ChatLayout.getPaintBelow2();
		int colorLabelWidth = (int) paint.measureText(this.colorLabel) + 1;
		// Height of the color block: one small-font line for the caption, plus 4 px, plus the
		// swatch icon height.
		int scrollBarRight = ChatLayout.lineHeightBelow2 + 4 + BoardView.sharedDeleteIcon.thumbHeight;
		int buttonHeight = ChatLayout.lineHeightBelow2 + 8;
		int topMargin = ChatLayout.lineHeight / 3;
		this.cellWidth = 45;
		int minLabelWidth = (int) paint.measureText("1000x100") + 1;
		if (this.cellWidth < minLabelWidth) {
			this.cellWidth = minLabelWidth;
		}
		// Hit box around the color caption and swatch, shifted by scrollOffset so it scrolls with
		// the grid. labelWidth reserves its width plus 20 px before the first grid strip.
		this.scrollBar.left = this.scrollOffset + this.gridBounds.left + this.cellLeftPad + 10;
		this.scrollBar.width = colorLabelWidth + 10;
		this.labelWidth = colorLabelWidth + 20;
		// Splits leftover height evenly; if the gap is under 2 px, the margin above the button
		// shrinks toward 5. For example, height 120, block 44, margin 8 and button 24 give gap =
		// (120-44-8-24)/2 = 22.
		int gap = (this.gridBounds.height - scrollBarRight - topMargin - buttonHeight) / 2;
		while (gap < 2 && topMargin > 5) {
			topMargin--;
			gap = (this.gridBounds.height - scrollBarRight - topMargin - buttonHeight) / 2;
		}
		this.scrollBar.top = gap + this.gridBounds.top;
		this.scrollBar.height = scrollBarRight;
		// The button is sized to its caption plus 12 px and placed below the color block after
		// topMargin.
		int buttonWidth = (int) paint.measureText("\u81ea\u5236\u68cb\u76d8") + 12;
		this.colorButton.paintSlot = ChatLayout.lowIndex1;
		this.colorButton.setBounds(this.scrollBar.left + (this.scrollBar.width - this.colorButton.width) / 2,
				this.scrollBar.top + this.scrollBar.height + topMargin, buttonWidth, buttonHeight);
		this.rowGap = ChatLayout.lineHeight / 3;
		int availHeight = this.gridBounds.height;
		// Cells that fit stacked in the height, forced to at least 1 so the divisions below never
		// use 0.
		this.columns = availHeight / (this.rowPitch + this.rowGap);
		if (this.columns <= 0) {
			this.columns = 1;
		}
		int totalRows = this.boardImages.length / this.columns;
		if (this.boardImages.length % this.columns != 0) {
			totalRows++;
		}
		// First estimate of the content extent. When everything already fits in the visible width,
		// any scroll is dropped.
		this.contentHeight = totalRows * (this.cellWidth + 10) + this.labelWidth;
		if (this.gridBounds.width - this.cellLeftPad >= this.contentHeight) {
			this.scrollOffset = 0;
		}
		this.columns = availHeight / (this.rowPitch + this.rowGap);
		if (this.columns <= 0) {
			this.columns = 1;
		}
		// Spreads the height left after the cells over columns + 1 gaps, minimum 1. For example,
		// height 300, rowPitch 78 and rowGap 10 give columns = 300/88 = 3 and rowGap = (300 -
		// 234)/4 = 16.
		this.rowGap = availHeight - this.columns * this.rowPitch;
		this.rowGap /= this.columns + 1;
		if (this.rowGap <= 0) {
			this.rowGap = 1;
		}
		int rowCount = this.boardImages.length / this.columns;
		if (this.boardImages.length % this.columns != 0) {
			rowCount++;
		}
		// Equals the first estimate; for example, 15 images at 3 per strip give 5 * (cellWidth +
		// 10) + labelWidth.
		this.contentHeight = rowCount * this.cellWidth + this.labelWidth + rowCount * 10;
	}
	/**
	 * Draws the panel at once on a canvas locked from the main view's surface holder,
	 * or only requests a redraw while the main view is not ready.
	 */
	private void drawNow() {
		try {
			// Skips drawing when there is no surface, or while frameCounter is below minFrames
			// (checked only when it is also below maxFrames). Before stage 3 it defers to isReady2
			// instead of locking the surface.
			if (TT365.surfaceView == null) {
				return;
			}
			if (TT365.mainView.frameCounter < TT365.mainView.maxFrames) {
				if (TT365.mainView.frameCounter < TT365.mainView.minFrames) {
					return;
				}
			}
			if (TT365.mainView.stage < 3) {
				TT365.mainView.isReady2();
				return;
			}
			Canvas canvas = null;
			boolean locked = false;
			try {
				// Locks only the panel's rectangle. unlockCanvasAndPost runs only when a canvas
				// was obtained, so a failed lock never posts.
				canvas = TT365.mainView.holder.lockCanvas(new Rect(this.gridBounds.left, this.gridBounds.top,
						this.gridBounds.left + this.gridBounds.width, this.gridBounds.top + this.gridBounds.height));
				if (canvas != null) {
					locked = true;
					this.onDraw(canvas);
				}
			} catch (Throwable e) {
			}
			if (locked) {
				try {
					TT365.mainView.holder.unlockCanvasAndPost(canvas);
				} catch (Throwable ex) {
				}
			}
		} catch (Throwable ex) {
		}
	}

	/** Recycles all bitmaps and nulls out references. */
	public final void release() {
		// Set first, so a draw that runs after release returns early in onDraw. Recycling the
		// static icon affects every instance.
		this.destroyed = true;
		BitmapHolder.recycle(BoardView.sharedDeleteIcon);
		BoardView.sharedDeleteIcon = null;
		BitmapHolder.recycle(this.deleteIcon);
		this.deleteIcon = null;
		if (this.boardImages != null) {
			for (int i = 0; i < this.boardImages.length; i++) {
				BitmapHolder.recycle(this.boardImages[i]);
				this.boardImages[i] = null;
			}
		}
	}

	// === ValueHolder implementation ===

	@Override
	public final void setValue(int color32) {
		// Stores the picked color on the host's board style and redraws. getValue and the swatch
		// in onDraw read it back from host.boardStyle.
		ArgbColor argbColor = new ArgbColor(color32, false);
		this.controller.host.setBoardStyle(argbColor);
		this.drawNow();
	}

	@Override
	public final int getValue() {
		return this.controller.host.boardStyle.getArgb();
	}

	public final void sendTouchDown(int x, int y) {
		// Move points are queued only while dragging; event.index carries milliseconds since
		// startTime.
		if (this.dragging) {
			Layout event = new Layout();
			event.flags = 1;
			event.left = x;
			event.top = y;
			event.index = (int) (System.currentTimeMillis() - this.startTime);
			TT365.eventHandler.enqueue(event);
		}
	}

	public final void setBounds(int left, int top, int width, int height) {
		// Identical bounds return early so layout is not redone; otherwise layout waits for the
		// next onDraw.
		if (this.gridBounds.left == left && this.gridBounds.top == top && this.gridBounds.width == width && this.gridBounds.height == height) {
			return;
		}
		this.gridBounds.left = left;
		this.gridBounds.top = top;
		this.gridBounds.width = width;
		this.gridBounds.height = height;
		this.layoutDirty = true;
	}
	/**
	 * Renders the board selection grid, color picker, and label panel.
	 * Draws: background, color picker widget, scrollable image grid, scroll bar and label sidebar.
	 */
	public final void onDraw(Canvas canvas) {
		if (this.destroyed) {
			return;
		}
		if (this.layoutDirty) {
			this.layout();
		}
		// Set canvas clip rectangle
		canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		// Get paints
		Paint paint0 = ChatLayout.getPaintBelow1();
		Paint paint1 = ChatLayout.getPaintBelow2();
		// PieceChooser.paintIndex selects both the paint and the ascent used for the size labels
		// under each cell.
		int availWidth = PieceChooser.paintIndex;
		Paint paint2_0 = ChatLayout.paints[availWidth];
		// Measure label width
		int labelWidth = (int) paint1.measureText("\u8bf7");
		// Draw background
		paint1.setARGB(255, 64, 64, 64);
		canvas.drawRect((float) (this.gridBounds.left + this.cellLeftPad), (float) this.gridBounds.top,
				(float) (this.gridBounds.left + this.gridBounds.width), (float) (this.gridBounds.top + this.gridBounds.height),
				paint1);

		// Clips to the area right of the caption strip so scrolled content never covers it. The
		// strip itself is painted after the clip is widened again at the end.
		canvas.clipRect((float) (this.gridBounds.left + this.cellLeftPad), (float) this.gridBounds.top, (float) (this.gridBounds.left + this.gridBounds.width), (float) (this.gridBounds.top + this.gridBounds.height), Region.Op.INTERSECT);
		this.scrollBar.left = this.scrollOffset + this.gridBounds.left + this.cellLeftPad + 10;
		int startX = this.scrollBar.left;
		// Divides leftover height into three gaps: above the caption, between the swatch and the
		// button, and below.
		int gap = (this.gridBounds.height - this.colorButton.height - ChatLayout.lineHeightBelow2 - BoardView.sharedDeleteIcon.thumbHeight) / 3;
		int topMargin = this.gridBounds.top + gap;
		paint1.setARGB(255, 0, 0, 255);
		canvas.drawText(this.colorLabel, (float) startX, (float) (topMargin + ChatLayout.ascentBelow2), paint1);
		int marginTop = topMargin + ChatLayout.lineHeightBelow2 + 4;
		int squareX = startX + ChatLayout.lineHeightBelow2;
		// Yellow frame 2 px larger than the swatch, shown while the swatch is pressed.
		if (this.colorPressed) {
			paint1.setARGB(255, 255, 255, 0);
			canvas.drawRect((float) (squareX - 2), (float) (marginTop - 2), (float) (squareX + BoardView.sharedDeleteIcon.thumbWidth + 2), (float) (marginTop + BoardView.sharedDeleteIcon.thumbHeight + 2), paint1);
		}
		// Fills the swatch with the current board color and draws the icon over it, then a line in
		// the same color to 10 px before the hit box's right edge.
		paint1.setColor(this.controller.host.boardStyle.getArgb());
		canvas.drawRect((float) squareX, (float) marginTop, (float) (squareX + BoardView.sharedDeleteIcon.thumbWidth), (float) (marginTop + BoardView.sharedDeleteIcon.thumbHeight), paint1);
		BoardView.sharedDeleteIcon.drawable.setBounds(squareX, marginTop, squareX + BoardView.sharedDeleteIcon.thumbWidth, marginTop + BoardView.sharedDeleteIcon.thumbHeight);
		BoardView.sharedDeleteIcon.drawable.draw(canvas);
		int lineX = squareX + BoardView.sharedDeleteIcon.thumbWidth + 2;
		int lineY = marginTop + BoardView.sharedDeleteIcon.thumbHeight / 2;
		int lineEnd = this.scrollBar.left + this.scrollBar.width - 10;
		canvas.drawLine((float) lineX, (float) lineY, (float) lineEnd, (float) lineY, paint1);
		this.colorButton.left = this.scrollBar.left + (this.scrollBar.width - this.colorButton.width) / 2;
		this.colorButton.top = this.gridBounds.top + gap + ChatLayout.lineHeightBelow2 + BoardView.sharedDeleteIcon.thumbHeight + gap;
		this.colorButton.draw(canvas);
		// Board image grid
		int gridStartX = this.scrollOffset + this.gridBounds.left + this.cellLeftPad + this.labelWidth;
		int imageIndex = 0;
		while (true) {
			// Strips wholly left of the visible area advance the index by a full strip without
			// drawing.
			if (this.cellWidth + gridStartX < this.gridBounds.left + this.cellLeftPad) {
				imageIndex += this.columns;
			} else {
				// Cells fill top to bottom within a strip; the index carries on, so the next strip
				// continues the sequence.
				int cellY = this.gridBounds.top;
				int rowY = cellY + this.rowGap;
				for (int col = 0; col < this.columns && imageIndex < this.boardImages.length; col++) {
					if (this.boardImages[imageIndex] != null && this.boardImages[imageIndex].bitmap != null) {
						// Gif boards are drawn unscaled and centered in the cell.
						if (imageIndex < 4) {
							canvas.drawBitmap(this.boardImages[imageIndex].bitmap,
									(float) (gridStartX + (this.cellWidth - this.boardImages[imageIndex].width) / 2),
									(float) (rowY + (this.cellHeight - this.boardImages[imageIndex].height) / 2),
									(Paint) null);
						} else {
							// Other images are scaled to fit 45x58 keeping their aspect. 275x194
							// gives height 194*45/275 = 31 at width 45; 100x200 gives height 90 >
							// 58, so width 100*58/200 = 29 at height 58.
							int thumbH = this.imageHeights[imageIndex] * 45 / this.imageWidths[imageIndex];
							int thumbW;
							if (thumbH > 58) {
								thumbW = this.imageWidths[imageIndex] * 58 / this.imageHeights[imageIndex];
								thumbH = 58;
							} else {
								thumbW = 45;
							}
							int drawX = gridStartX + (this.cellWidth - thumbW) / 2;
							int drawY = rowY + (this.cellHeight - thumbH) / 2;
							this.boardImages[imageIndex].drawable.setBounds(drawX, drawY,
									drawX + thumbW, drawY + thumbH);
							this.boardImages[imageIndex].drawable.draw(canvas);
						}
						// Highlight precedence: the delete corner for a custom item, else a blue
						// outline for the pressed item, else a red outline for the selected one.
						if (imageIndex >= 13 && this.deleteIndex == imageIndex) {
							int delW = this.deleteIcon.thumbWidth;
							int delH = this.deleteIcon.thumbHeight;
							paint1.setARGB(255, 0, 255, 0);
							canvas.drawRect((float) (gridStartX + this.cellWidth - 1 - delW - 1),
									(float) (rowY + this.cellHeight - 1 - delH - 1),
									(float) (gridStartX + this.cellWidth - 1),
									(float) (rowY + this.cellHeight - 1), paint1);
							this.deleteIcon.drawable.setBounds(gridStartX + this.cellWidth - 1 - delW,
									rowY + this.cellHeight - 1 - delH,
									gridStartX + this.cellWidth - 1,
									rowY + this.cellHeight - 1);
							this.deleteIcon.drawable.draw(canvas);
						} else if (this.pressIndex == imageIndex) {
							paint1.setARGB(255, 0, 0, 255);
							paint1.setStyle(Paint.Style.STROKE);
							canvas.drawRect((float) (gridStartX - 2), (float) (rowY - 2),
									(float) (gridStartX + this.cellWidth + 2),
									(float) (rowY + this.cellHeight + 2), paint1);
							paint1.setStyle(Paint.Style.FILL);
						} else if (this.markedIndex == imageIndex) {
							paint1.setARGB(255, 255, 0, 0);
							paint1.setStyle(Paint.Style.STROKE);
							canvas.drawRect((float) (gridStartX - 2), (float) (rowY - 2),
									(float) (gridStartX + this.cellWidth + 2),
									(float) (rowY + this.cellHeight + 2), paint1);
							paint1.setStyle(Paint.Style.FILL);
						}
					}
					// Draw dimension text below image
					paint2_0.setARGB(255, 0, 128, 192);
					// The size label is drawn for every slot, including one whose bitmap is
					// missing, centered below the cell.
					String sizeStr = this.imageWidths[imageIndex] + "x" + this.imageHeights[imageIndex];
					float textLeft = (float) gridStartX + (this.cellWidth - paint2_0.measureText(sizeStr)) / 2.0F;
					canvas.drawText(sizeStr, textLeft,
							(float) (rowY + this.cellHeight + ChatLayout.ascents[availWidth] + 2), paint2_0);
					rowY += this.rowPitch + this.rowGap;
					imageIndex++;
					if (imageIndex >= this.boardImages.length) {
						break;
					}
				}
				if (imageIndex >= this.boardImages.length) {
					break;
				}
			}
			// Stops once the next strip would start past the right edge, or when every image is
			// placed.
			gridStartX += this.cellWidth + 10;
			if (gridStartX >= this.gridBounds.left + this.gridBounds.width) {
				break;
			}
		}
		// A horizontal thumb appears when content overflows or is scrolled, with position and
		// length scaled by visible/content. For example, visible 200, content 500 and offset -150
		// give a thumb 60 px in and 80 px long.
		if ((this.gridBounds.width - this.cellLeftPad < this.contentHeight || this.scrollOffset < 0)
				&& this.contentHeight > 0) {
			// The value returned by getColumnCount sets the thumb's thickness at the panel's
			// bottom edge.
			int sbWidth = TT365.getColumnCount();
			int hbLeft = (this.gridBounds.width - this.cellLeftPad) * (0 - this.scrollOffset) / this.contentHeight + this.gridBounds.left + this.cellLeftPad;
			int hbWidth = (this.gridBounds.width - this.cellLeftPad) * (this.gridBounds.width - this.cellLeftPad) / this.contentHeight;
			paint1.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
			canvas.drawRect((float) hbLeft, (float) (this.gridBounds.top + this.gridBounds.height - 1 - sbWidth),
					(float) (hbLeft + hbWidth), (float) (this.gridBounds.top + this.gridBounds.height - 1), paint1);
		}
		// Clip reset so the caption strip left of the grid can be painted.
		canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		paint1.setARGB(255, 0, 132, 132);
		canvas.drawRect((float) this.gridBounds.left, (float) this.gridBounds.top, (float) (this.gridBounds.left + this.cellLeftPad), (float) (this.gridBounds.top + this.gridBounds.height), paint1);
		char[] charArray = "\u8bf7\u9009\u62e9\u68cb\u76d8\u6750\u8d28".toCharArray();
		// Vertical caption, one character per line, centered in the panel height but never
		// starting above its top.
		int labelStartY = this.gridBounds.top + (this.gridBounds.height - charArray.length * ChatLayout.lineHeightBelow2) / 2;
		if (labelStartY < this.gridBounds.top) {
			labelStartY = this.gridBounds.top;
		}
		paint1.setARGB(255, 255, 255, 255);
		for (int c = 0; c < charArray.length; c++) {
			String ch = charArray[c] + "";
			// labelWidth here is the local width of one measured glyph, used to center each
			// character in the strip.
			canvas.drawText(ch, (float) (this.gridBounds.left + (this.cellLeftPad - labelWidth) / 2), (float) (labelStartY + ChatLayout.ascentBelow2), paint1);
			labelStartY = labelStartY + ChatLayout.lineHeightBelow2;
		}
	}
	/**
	 * Dispatches a release event (flags 2) at the given point to the event handler.
	 */
	public final void sendTouchUp(int x, int y) {
		// Unlike sendTouchDown, this event is queued whatever the drag state.
		try {
			Layout event = new Layout();
			event.flags = 2;
			event.left = x;
			event.top = y;
			event.index = (int) (System.currentTimeMillis() - this.startTime);
			TT365.eventHandler.enqueue(event);
		} catch (Throwable ex) {}
	}

	/**
	 * Processes drag/scroll input.
	 * Scrolls horizontally by the distance moved since the last point once the
	 * movement passes the threshold; scrolling cancels any button press.
	 */
	@Override
	public final void onDrag(Layout event) {
		boolean needRedraw = false;

		if (this.dragging) {
			int dx = event.left - this.lastTouchX;
			if (dx < 0) {
				dx = -dx;
			}
			// Until the first scroll, the finger must travel at least lineHeight horizontally from
			// the touch-down point, because lastTouchX does not advance below the threshold. After
			// that, every move scrolls.
			if (!this.scrollMoved && dx < ChatLayout.lineHeight) {
				// Below scroll threshold -- do nothing
			} else {
				int newScrollOffset = this.scrollOffset + event.left - this.lastTouchX;
				// Clamped between 0 and visible width minus content extent; for example, visible
				// 200 and content 500 keep the offset in -300..0.
				if (newScrollOffset > 0) {
					newScrollOffset = 0;
				}
				if (this.gridBounds.width - this.cellLeftPad - newScrollOffset > this.contentHeight) {
					newScrollOffset = this.gridBounds.width - this.cellLeftPad - this.contentHeight;
				}
				// A real scroll cancels a pending button or swatch press, so the release does not
				// trigger it.
				if (this.scrollOffset != newScrollOffset) {
					this.scrollOffset = newScrollOffset;
					this.scrollMoved = true;
					if (this.colorButton.disabled) {
						this.colorButton.disabled = false;
					}
					if (this.colorPressed) {
						this.colorPressed = false;
					}
					needRedraw = true;
				}
				this.lastTouchX = event.left;
				this.lastTouchY = event.top;
			}
		}
		if (needRedraw) {
			this.drawNow();
		}
	}
	/**
	 * Processes touch-down: checks color button, color swatch, then scrollable grid items.
	 * Supports drag-to-scroll if horizontal scrolling is needed.
	 */
	public final void onTouchDown(int x, int y) {
		this.touchPending = true;
		this.lastTouchX = x;
		this.lastTouchY = y;
		this.dragging = false;
		this.scrollMoved = false;
		// Tests run in order: button, then swatch hit box, then grid; only the first match is
		// pressed.
		if (this.colorButton.containsPoint(x, y)) {
			this.colorButton.disabled = true;
			this.drawNow();
		} else if (this.scrollBar.contains(x, y)) {
			this.colorPressed = true;
			this.drawNow();
		} else {
			// Redraws only when the press or delete highlight changed.
			int prevPress = this.pressIndex;
			int prevDelete = this.deleteIndex;
			this.pressIndex = -1;
			this.deleteIndex = -1;
			// Hit-test grid cells
			int cellCol = (x - this.gridBounds.left - this.scrollOffset - this.cellLeftPad - this.labelWidth) / (this.cellWidth + 10);
			int cellRow = (y - this.gridBounds.top - this.rowGap) / (this.rowPitch + this.rowGap);
			int itemY = this.gridBounds.top + this.rowGap + cellRow * (this.rowPitch + this.rowGap);
			int itemX = this.gridBounds.left + this.scrollOffset + this.cellLeftPad + this.labelWidth + cellCol * (this.cellWidth + 10);
			if (x >= itemX && x < itemX + this.cellWidth && y >= itemY && y < itemY + this.cellHeight) {
				// Column-major index as in onDraw. Custom items have a delete zone in their
				// bottom-right corner the size of deleteIcon plus 2 px.
				int itemIndex = cellCol * this.columns + cellRow;
				if (itemIndex >= 0 && itemIndex < this.boardImages.length) {
					if (itemIndex >= 13 &&
							x > itemX + this.cellWidth - 2 - this.deleteIcon.thumbWidth && y >= itemY + this.cellHeight - 2 - this.deleteIcon.thumbHeight) {
						this.deleteIndex = itemIndex;
					} else {
						this.pressIndex = itemIndex;
					}
				}
			}
			if (this.pressIndex != prevPress || this.deleteIndex != prevDelete) {
				this.drawNow();
			}
		}
		// Dragging is armed only when there is something to scroll.
		if (this.gridBounds.width - this.cellLeftPad < this.contentHeight || this.scrollOffset < 0) {
			this.dragging = true;
		}
		// Passes this panel to the event handler's reset once the press state is settled.
		TT365.eventHandler.reset(this);
	}

	/**
	 * Processes touch-release: custom board button, color swatch color picker,
	 * scroll completion, or selection of a board item.
	 */
	@Override
	public final void onRelease(Layout event) {
		try {
			// Mark touch released
			this.touchPending = false;
			// A release that ends a scroll triggers no button, swatch or cell action.
			boolean wasScrolled = this.scrollMoved;
			this.dragging = false;
			this.scrollMoved = false;
			// If scroll was in progress, skip selection
			if (wasScrolled) {
				return;
			}

			int x = event.left;
			int y = event.top;
			// Check color button
			if (this.colorButton.disabled) {
				this.colorButton.disabled = false;
				this.drawNow();
				if (this.colorButton.containsPoint(x, y)) {
					// Custom boards not supported yet
					TT365.mainView.showDialog("\u672c\u529f\u80fd\u6682\u4e0d\u652f\u6301\uff01", 0, null);
				}
			} else if (this.colorPressed) {
				// Color swatch
				this.colorPressed = false;
				this.drawNow();
				// Released on the swatch: records this panel as TT365View.colorSource, then logs a
				// fixed tag through mainView.
				if (this.scrollBar.contains(x, y)) {
					TT365View.colorSource = this;
					TT365.mainView.log("TT_ColorPDia");
				}
			} else {
				// Hit-test grid cells
				int prevPress = this.pressIndex;
				int prevDelete = this.deleteIndex;
				this.pressIndex = -1;
				this.deleteIndex = -1;
				// Same hit test as onTouchDown, giving the index under the release point.
				int cellCol = (x - this.gridBounds.left - this.scrollOffset - this.cellLeftPad - this.labelWidth) / (this.cellWidth + 10);
				int cellRow = (y - this.gridBounds.top - this.rowGap) / (this.rowPitch + this.rowGap);
				int itemY = this.gridBounds.top + this.rowGap + cellRow * (this.rowPitch + this.rowGap);
				int itemX = this.gridBounds.left + this.scrollOffset + this.cellLeftPad + this.labelWidth + cellCol * (this.cellWidth + 10);
				int deleteHit = -1;
				int hitIndex = -1;
				if (x >= itemX && x < itemX + this.cellWidth && y >= itemY && y < itemY + this.cellHeight) {
					int itemIndex = cellCol * this.columns + cellRow;
					if (itemIndex >= 0 && itemIndex < this.boardImages.length) {
						if (itemIndex >= 13 &&
								x > itemX + this.cellWidth - 2 - this.deleteIcon.thumbWidth && y >= itemY + this.cellHeight - 2 - this.deleteIcon.thumbHeight) {
							deleteHit = itemIndex;
						} else {
							hitIndex = itemIndex;
						}
					}
				}
				// Released on the pressed item: it becomes the selected board
				if (prevPress != -1 && prevPress == hitIndex) {
					this.markedIndex = hitIndex;
				}
				// Redraws to clear the press highlight or to show the new selection.
				if (prevPress != -1 || this.markedIndex != -1 || prevDelete != -1) {
					this.drawNow();
				}
				// Notify listener of the selected board unless the release hit the pressed delete icon
				if (prevDelete == -1 || prevDelete != deleteHit) {
					if (prevPress != -1 && prevPress == hitIndex && this.listener != null) {
						// The listener gets the selected bitmap wrapped in an AnimatedImage, its
						// size, and its source: an asset path for slots 0-12, or the File for
						// custom slots.
						ImageInfo info = new ImageInfo();
						info.frames = new AnimatedImage(this.boardImages[this.markedIndex]);
						info.width = this.imageWidths[this.markedIndex];
						info.height = this.imageHeights[this.markedIndex];
						if (this.markedIndex < 4) {
							info.fileName = "images/bbg" + (this.markedIndex + 1) + ".gif";
						} else if (this.markedIndex < 13) {
							info.fileName = "images/bbg" + (this.markedIndex + 1) + ".jpg";
						} else {
							info.file = this.boardFiles[this.markedIndex - 13];
						}
						this.listener.onImageLoaded(info, 2, 100, true);
					}
				}
			}
		} catch (Throwable ex) {
		}
	}

}
