/*
 * Lets the user edit the text styles of two pieces and four board colors of a Junqi board in a
 * scrollable panel. All edits go to local copies, which reach owner.parent only when the OK button
 * is released. The constructor loads the images and copies the current settings. draw paints
 * everything and also places the fourteen hitAreas, autoSaveBox and both buttons, so hit-testing
 * uses the layout of the last draw. onPress records the pressed target, onDrag scrolls, and
 * onRelease or onButtonClick act only when the release lands on that same target. Colors pass
 * through pendingSlot via getValue and setValue, and fonts through the dropdown and onItemClick.
 */
package com.tt365.i.board;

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
import com.tt365.chess2.RankNames;
import com.tt365.chess2.TextStyle;
import com.tt365.filetree.BoardListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FilePanel;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.ItemListener;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

public final class ColorPanel implements BoardListener, ItemClickListener, ValueHolder, ScrollListener, ItemListener {

	/**
	 * The screen that created this panel. owner.parent holds the committed styles and colors that
	 * loadColors reads and that the OK button writes back.
	 */
	public JunqiBoardScreen owner = null;
	public Frame bounds = new Frame();

	/**
	 * Set by onImageLoaded when the load state is 2. draw shows its first frame as a preview only
	 * while that frame has a drawable.
	 */
	public ImageInfo picture = null;

	/**
	 * Recomputed by every draw from ChatLayout.lineHeightBelow2, so onPress and onDrag use
	 * whatever value the last draw left.
	 */
	public int titleHeight = 24;

	public boolean enabled = false;
	public int panelHeight = 80;
	/**
	 * Anchor of the current drag. onDrag measures vertical movement from dragY and moves both
	 * coordinates only on moves it accepts.
	 */
	public int dragX = 0;
	public int dragY = 0;
	/**
	 * onPress sets dragging only when the content is taller than the body or is already scrolled.
	 * scrolling turns true once a drag has changed scrollOffset, and that makes onRelease skip its
	 * click handling.
	 */
	public boolean dragging = false;
	public boolean scrolling = false;
	/**
	 * scrollOffset is zero or negative, and content is drawn shifted up by its size. maxScroll is
	 * the content height found by the last draw, measured from the top of the body with no scroll
	 * applied.
	 */
	public int scrollOffset = 0;
	public int maxScroll = 0;
	/**
	 * Size of the dropdown arrow in each font field. The constructor replaces these defaults with
	 * values derived from ChatLayout.lineHeightBelow1.
	 */
	public int iconSize = 21;
	public int iconHeight = 14;
	/**
	 * Working copies of the two piece styles. Index 0 is edited through slots 0-4 and index 1
	 * through slots 5-9.
	 */
	public TextStyle[] styles = new TextStyle[2];
	/**
	 * Working board colors for slots 10-13. loadColors replaces these with the parent's objects,
	 * and each edit assigns a new ArgbColor rather than changing the one held.
	 */
	public ArgbColor campColor = new ArgbColor(255, 255, 255);
	public ArgbColor stationColor = new ArgbColor(255, 255, 255);
	public ArgbColor lineColor = new ArgbColor(0, 0, 0);
	public ArgbColor railColor = new ArgbColor(0, 0, 0);
	/**
	 * Swatch frame and the bold and italic toggle images. While one is null, draw neither places
	 * nor paints the hit areas that use it.
	 */
	public BitmapHolder frameImage = null;
	public BitmapHolder boldImage = null;
	public BitmapHolder italicImage = null;
	// Slots 0-4 and 5-9 belong to the two piece rows, 10-13 to the board colors
	public HitBox[] hitAreas = new HitBox[14];
	/**
	 * Hit area index under the current press, or -1. It highlights the matching cell in draw, and
	 * onRelease acts only if the release target equals it.
	 */
	public int hoverIndex = -1;
	public ScrollableList dropdown = null;
	/**
	 * editingSlot is the style index (0 or 1) that the open font list edits. pendingSlot is the
	 * hit area index whose color getValue and setValue read and write, or -1.
	 */
	public int editingSlot = -1;
	public int pendingSlot = -1;
	/**
	 * onPress sets a button's disabled flag to show it pressed, and onButtonClick clears it.
	 * onPress does not check the flag before a press.
	 */
	public CellView defaultButton = new CellView("默认配置", 0);
	public CellView okButton = new CellView("确定", 0);
	/**
	 * Starts from owner.parent.autoSaveEnabled and flips on each press inside autoSaveBox. It
	 * reaches the parent through setAutoSave only when OK is released.
	 */
	public boolean autoSave = true;
	public FilePanel activeView = null;
	public int tapCount = 0;
	public BoardElement undoSnapshot = null;
	public BoardElement redoSnapshot = null;
	public boolean destroyed = false;
	public boolean moved = false;
	public boolean touchDown = false;
	/**
	 * setBounds sets this only when the rectangle actually changes.
	 */
	public boolean needsRedraw = true;
	/**
	 * Placed by draw around the auto-save check box and its label, twice lineHeightBelow1 tall.
	 */
	public HitBox autoSaveBox = new HitBox();
	/**
	 * Set by any edit, including the default reset. The OK button calls owner.parent.saveBoard
	 * only when this is true.
	 */
	public boolean dirty = false;
	/**
	 * Base time for the elapsed milliseconds that sendClick and onButtonClick put into each
	 * forwarded event's index.
	 */
	public long pressTime = 0L;

	/**
	 * Static, so one image is shared by every panel. Each constructor loads a fresh one into the
	 * field, and release recycles it and sets it to null.
	 */
	private static BitmapHolder checkMark = null;

	/**
	 * owner must be set before loadColors reads owner.parent, and all fourteen HitBox objects must
	 * exist before any draw or touch uses them.
	 */
	public ColorPanel(JunqiBoardScreen parent) {
		owner = parent;
		autoSave = parent.parent.autoSaveEnabled;
		styles[0] = new TextStyle();
		styles[1] = new TextStyle();
		checkMark = new BitmapHolder();
		BitmapHolder.loadFromAssets(checkMark, TT365.mainView.getResources().getAssets(),
				"images/selected.png", 1);
		frameImage = new BitmapHolder();
		BitmapHolder.loadFromAssets(frameImage, TT365.mainView.getResources().getAssets(),
				"tt/iimages/c.png", 1);
		// Each thumb is raised to at least ChatLayout.lineHeight, and draw uses the thumb as the
		// swatch size. With lineHeight 24, a 16-pixel image is laid out 24 wide and gets a hit box
		// 28 wide.
		if (frameImage.thumbWidth < ChatLayout.lineHeight) {
			frameImage.thumbWidth = ChatLayout.lineHeight;
		}
		if (frameImage.thumbHeight < ChatLayout.lineHeight) {
			frameImage.thumbHeight = ChatLayout.lineHeight;
		}
		boldImage = new BitmapHolder();
		BitmapHolder.loadFromAssets(boldImage, TT365.mainView.getResources().getAssets(),
				"tt/iimages/b.png", 1);
		if (boldImage.thumbWidth < ChatLayout.lineHeight) {
			boldImage.thumbWidth = ChatLayout.lineHeight;
		}
		if (boldImage.thumbHeight < ChatLayout.lineHeight) {
			boldImage.thumbHeight = ChatLayout.lineHeight;
		}
		italicImage = new BitmapHolder();
		BitmapHolder.loadFromAssets(italicImage, TT365.mainView.getResources().getAssets(),
				"tt/iimages/i.png", 1);
		if (italicImage.thumbWidth < ChatLayout.lineHeight) {
			italicImage.thumbWidth = ChatLayout.lineHeight;
		}
		if (italicImage.thumbHeight < ChatLayout.lineHeight) {
			italicImage.thumbHeight = ChatLayout.lineHeight;
		}
		for (int i = 0; i < hitAreas.length; i++) {
			hitAreas[i] = new HitBox();
		}
		loadColors();
		// With lineHeightBelow1 42, iconSize is 21 and iconHeight is 14, the same as the field
		// defaults.
		iconSize = ChatLayout.lineHeightBelow1 / 2;
		iconHeight = iconSize * 2 / 3;
	}

	/**
	 * Places the font list directly above the field at hitAreas[fieldIndex], so it opens upward.
	 * The list is built once. Later calls only move the check mark to the entry equal to
	 * TT365.chatFont.fontName.
	 */
	private void layoutDropdown(int fieldIndex) {
		// The first call builds a list of three fixed family names and marks the one equal to the
		// chat font. The loop stops at the first match, and no entry is marked if none matches.
		if (dropdown == null) {
			dropdown = new ScrollableList(1, ChatLayout.lineHeight, 0);
			dropdown.enabled = true;
			String[] fonts = { "sans", "serif", "monospace" };
			dropdown.labels = fonts;
			boolean[] marked = new boolean[3];
			for (int i = 0; i < fonts.length; i++) {
				if (fonts[i].equals(TT365.chatFont.fontName)) {
					marked[i] = true;
					break;
				}
			}
			dropdown.checked = marked;
			dropdown.listener = this;
		} else {
			// Later calls clear every mark first, so at most one entry stays checked.
			for (int i = 0; i < dropdown.checked.length; i++) {
				dropdown.checked[i] = false;
			}
			for (int i = 0; i < dropdown.labels.length; i++) {
				if (dropdown.labels[i].equals(TT365.chatFont.fontName)) {
					dropdown.checked[i] = true;
					break;
				}
			}
		}
		// With lineHeight 20, rows are 40 high and the list is 3 * 40 + 5 = 125 high, so its top
		// sits 125 pixels above the field's top.
		int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
		dropdown.setRowHeight(rowHeight);
		int listHeight = dropdown.labels.length * rowHeight + 5;
		int listTop = hitAreas[fieldIndex].top - listHeight;
		int listWidth = hitAreas[fieldIndex].width;
		int listLeft = hitAreas[fieldIndex].left;
		Paint measurePaint = ChatLayout.getPaintBelow1();
		// Widens the list to fit the widest label plus room for the check and padding. It is never
		// narrower than the field it opens from.
		for (int i = 0; i < dropdown.labels.length; i++) {
			int itemWidth = ChatLayout.lineHeight + 20 + ChatLayout.lineHeightBelow1 * 4 / 5
					+ (int) measurePaint.measureText(dropdown.labels[i]);
			if (listWidth < itemWidth) {
				listWidth = itemWidth;
			}
		}
		dropdown.setBounds(listLeft, listTop, listWidth, listHeight);
		dropdown.dragging = true;
	}

	/**
	 * Fills the working state from the parent: both piece styles through TextStyle.copyStyle, and
	 * the four board colors by reference. The OK branch of onButtonClick writes all of them back
	 * the other way.
	 */
	private void loadColors() {
		for (int i = 0; i < styles.length; i++) {
			TextStyle.copyStyle(owner.parent.pieceStyles[i], styles[i]);
		}
		campColor = owner.parent.defaultCamp;
		stationColor = owner.parent.defaultStation;
		lineColor = owner.parent.defaultLine;
		railColor = owner.parent.defaultRail;
	}

	/**
	 * Repaints just the panel rectangle. While the dropdown is open, or TT365.mainView.stage is
	 * below 3, it hands off to TT365.mainView.isReady2() instead. All errors are swallowed, so a
	 * failed frame never aborts touch handling.
	 */
	private void drawToSurface() {
		try {
			// Nothing is drawn unless TT365.surfaceView exists and frameCounter has reached
			// minFrames or maxFrames.
			if (TT365.surfaceView != null) {
				if (TT365.mainView.frameCounter >= TT365.mainView.maxFrames
						|| TT365.mainView.frameCounter >= TT365.mainView.minFrames) {
					if (dropdown != null) {
						TT365.mainView.isReady2();
						return;
					}
					if (TT365.mainView.stage < 3) {
						TT365.mainView.isReady2();
						return;
					}
					boolean handled = false;
					Canvas canvas = null;
					try {
						// Locks only the panel rectangle as the dirty area, so the rest of the
						// surface keeps its pixels.
						canvas = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top,
								bounds.left + bounds.width, bounds.top + bounds.height));
						if (canvas != null) {
							handled = true;
							draw(canvas);
						}
					} catch (Throwable e) {
					}
					// handled is set before draw runs, so the canvas is still posted and unlocked
					// even when draw throws. Posting is skipped only when no canvas was obtained.
					if (handled) {
						try {
							TT365.mainView.holder.unlockCanvasAndPost(canvas);
						} catch (Throwable e) {
						}
					}
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Marks the panel destroyed, so later draw calls paint nothing, then recycles the images.
	 * Because checkMark is static, clearing it affects every panel.
	 */
	public final void release() {
		destroyed = true;
		BitmapHolder.recycle(checkMark);
		checkMark = null;
		BitmapHolder.recycle(frameImage);
		frameImage = null;
		BitmapHolder.recycle(boldImage);
		boldImage = null;
		BitmapHolder.recycle(italicImage);
		italicImage = null;
	}

	/**
	 * Stores a picked color in the field named by pendingSlot, using the same slot table as
	 * getValue. Style colors also clear that style's paint. Any other pendingSlot value changes no
	 * color but still sets dirty and redraws.
	 */
	@Override
	public final void setValue(int color) {
		if (pendingSlot == 0) {
			styles[0].accentColor = new ArgbColor(color, false);
			styles[0].paint = null;
		} else if (pendingSlot == 1) {
			styles[0].backgroundColor = new ArgbColor(color, false);
			styles[0].paint = null;
		} else if (pendingSlot == 5) {
			styles[1].accentColor = new ArgbColor(color, false);
			styles[1].paint = null;
		} else if (pendingSlot == 6) {
			styles[1].backgroundColor = new ArgbColor(color, false);
			styles[1].paint = null;
		} else if (pendingSlot == 10) {
			campColor = new ArgbColor(color, false);
		} else if (pendingSlot == 11) {
			stationColor = new ArgbColor(color, false);
		} else if (pendingSlot == 12) {
			lineColor = new ArgbColor(color, false);
		} else if (pendingSlot == 13) {
			railColor = new ArgbColor(color, false);
		}
		dirty = true;
		drawToSurface();
	}

	/**
	 * Tests targets in this order: auto-save box, OK, default button, then the scrolling body.
	 * Only the body branch resets TT365.touchDispatcher and may start a drag.
	 */
	public final void onPress(int x, int y) {
		touchDown = true;
		try {
			// The auto-save box toggles on press, not on release.
			if (autoSaveBox.contains(x, y)) {
				autoSave = !autoSave;
				drawToSurface();
			} else if (okButton.containsPoint(x, y)) {
				okButton.disabled = true;
				okButton.drawToSurface();
			} else if (defaultButton.containsPoint(x, y)) {
				defaultButton.disabled = true;
				defaultButton.drawToSurface();
			} else if (y >= bounds.top + titleHeight
					&& y < bounds.top + bounds.height - (ChatLayout.screenHeight - ChatLayout.dividerY)) {
				// This branch covers the band from below the title to above the bottom action
				// strip, whose height is screenHeight minus dividerY.
				hoverIndex = -1;
				// There is no break, so when hit areas overlap the highest index wins. onRelease
				// takes the lowest.
				for (int i = 0; i < hitAreas.length; i++) {
					if (hitAreas[i].contains(x, y)) {
						hoverIndex = i;
					}
				}
				if (hoverIndex != -1) {
					drawToSurface();
				}
				TT365.touchDispatcher.reset(this);
				// Content that fits while unscrolled needs no drag. With a body 300 high, a
				// maxScroll of 250 returns here, and a maxScroll of 500 starts a drag.
				if (bounds.height - titleHeight >= maxScroll && scrollOffset >= 0) {
					return;
				}
				dragging = true;
				dragX = x;
				dragY = y;
			}
			return;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * needsRedraw is set only when some value differs. An equal rectangle leaves the flag as it
	 * was.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		if (bounds.left != x || bounds.top != y || bounds.width != width || bounds.height != height) {
			bounds.left = x;
			bounds.top = y;
			bounds.width = width;
			bounds.height = height;
			needsRedraw = true;
		}
	}

	/**
	 * Only clicks from the font dropdown are handled. The chosen label becomes the fontFamily of
	 * the style picked by editingSlot. Setting dropdown to null closes the list, since draw and
	 * drawToSurface both test it for null.
	 */
	@Override
	public final void onItemClick(int itemIndex, String item, Object sourceList) {
		try {
			if (sourceList == dropdown) {
				styles[editingSlot].fontFamily = item;
				styles[editingSlot].paint = null;
				dirty = true;
				dropdown = null;
				TT365.mainView.isReady2();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints the title, preview, auto-save row, the two piece rows, the board colors, the
	 * scrollbar and the buttons, from top to bottom, and places every hit box it paints. Each
	 * content y adds scrollOffset, so the boxes follow the scroll.
	 */
	public final void draw(Canvas canvas) {
		if (!destroyed) {
			// REPLACE drops any clip left by earlier drawing, before the body clip below narrows
			// it.
			canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			titleHeight = ChatLayout.lineHeightBelow2 + 6;
			int startX = bounds.left;
			int startY = bounds.top;
			Paint boldPaint = ChatLayout.getSizePaint();
			Paint smallPaint = ChatLayout.getPaintBelow1();
			Paint measurePaint = ChatLayout.getPaintBelow2();
			int fontIndex = JunqiBoardScreen.colorIndex;
			Paint iconPaint = ChatLayout.paints[fontIndex];
			measurePaint.setARGB(255, 0, 132, 132);
			canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width,
					bounds.top + titleHeight, measurePaint);
			measurePaint.setARGB(255, 0, 0, 0);
			canvas.drawText("最终选定", bounds.left + 5,
					bounds.top + (titleHeight + ChatLayout.ascentBelow2) / 2, measurePaint);
			measurePaint.setARGB(255, 240, 240, 192);
			canvas.drawRect(bounds.left, bounds.top + titleHeight, bounds.left + bounds.width,
					bounds.top + bounds.height, measurePaint);
			// Clipping to the body under the title keeps scrolled content from covering the title
			// bar.
			canvas.clipRect(bounds.left, bounds.top + titleHeight, bounds.left + bounds.width,
					bounds.top + bounds.height, Region.Op.INTERSECT);
			String label = "棋局结束自动存谱";
			int labelWidth = (int) smallPaint.measureText(label) + ChatLayout.lineHeight
					+ ChatLayout.lineHeight / 4;
			int okTextWidth = (int) boldPaint.measureText("确定");
			int okWidth = okTextWidth + ChatLayout.lineHeight / 2;
			int resetTextWidth = (int) boldPaint.measureText("默认配置");
			int resetWidth = resetTextWidth + ChatLayout.lineHeight / 2;
			int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
			// Sets minimum sizes: OK is at least 70 wide, and both buttons are at least 35 high.
			if (okWidth < 70) {
				okWidth = 70;
			}
			if (buttonHeight < 35) {
				buttonHeight = 35;
			}
			int pieceRowHeight = ChatLayout.ascents[fontIndex] + 68;
			int imageWidth = 58;
			int imageHeight = 58;
			int dynamicWidth = 58;
			// A preview that fits within 58 on both sides is drawn at its own size. Otherwise it
			// is drawn 45 wide with height by ratio, or 58 high if that height would exceed 58.
			// For example, 200x100 gives 45x22, while 100x200 gives 45x90 and so becomes 29x58.
			if (picture != null && picture.frames != null && picture.frames.frames[0].drawable != null) {
				int rawWidth = picture.frames.frames[0].width;
				int rawHeight = picture.frames.frames[0].height;
				if (rawWidth > 58 || rawHeight > 58) {
					imageWidth = 45;
					imageHeight = 45 * rawHeight / rawWidth;
					if (imageHeight > 58) {
						imageWidth = 58 * rawWidth / rawHeight;
						imageHeight = 58;
					}
				} else {
					imageWidth = rawWidth;
					imageHeight = rawHeight;
				}
				// Once a picture is shown, dynamicWidth is never less than imageWidth.
				dynamicWidth = (int) iconPaint.measureText("");
				if (dynamicWidth < imageWidth) {
					dynamicWidth = imageWidth;
				}
			}
			// Divides the width left over after the preview and the auto-save label into thirds,
			// each at least lineHeight.
			int spacing = (bounds.width - dynamicWidth - labelWidth) / 3;
			if (spacing < ChatLayout.lineHeight) {
				spacing = ChatLayout.lineHeight;
			}
			int pieceLeft = bounds.left + spacing;
			if (picture != null && picture.frames != null && picture.frames.frames[0].drawable != null) {
				int pieceTop = scrollOffset + bounds.top + titleHeight + 5;
				picture.frames.frames[0].drawable.setBounds(pieceLeft, pieceTop, pieceLeft + imageWidth,
						pieceTop + imageHeight);
				picture.frames.frames[0].drawable.draw(canvas);
				iconPaint.setARGB(255, 0, 0, 255);
				// The caption under the preview shows picture.width and picture.height, not the
				// scaled size.
				String dimensions = new StringBuilder(String.valueOf(picture.width))
						.append("x").append(picture.height).toString();
				int textOffset = (int) (imageWidth - iconPaint.measureText(dimensions)) / 2;
				canvas.drawText(dimensions, pieceLeft + textOffset, pieceTop + imageHeight + 5
						+ ChatLayout.ascents[fontIndex], iconPaint);
			}
			boldPaint.setARGB(255, 128, 128, 128);
			int separatorY = scrollOffset + bounds.top + titleHeight + 5 + imageHeight + 5
					+ ChatLayout.ascents[fontIndex] + 5;
			canvas.drawLine(bounds.left + ChatLayout.lineHeight / 4, separatorY,
					bounds.left + bounds.width - ChatLayout.lineHeight / 4, separatorY, boldPaint);
			// The auto-save box follows the preview and a gap. It is pulled left to fit inside the
			// right edge, but never placed left of bounds.left plus 68, which is 5 + 58 + 5 around
			// the largest preview.
			int checkX = bounds.left + spacing + dynamicWidth + spacing;
			if (checkX + labelWidth > bounds.left + bounds.width - 1) {
				checkX = bounds.left + bounds.width - 1 - labelWidth;
			}
			if (checkX < bounds.left + 5 + 58 + 5) {
				checkX = bounds.left + 5 + 58 + 5;
			}
			// Centers the auto-save row in a band pieceRowHeight tall. Its hit box starts half a
			// lineHeightBelow1 above that center line and is twice that line tall.
			int rowCenter = scrollOffset + bounds.top + titleHeight
					+ (pieceRowHeight - ChatLayout.lineHeightBelow1) / 2;
			autoSaveBox.left = checkX;
			autoSaveBox.width = labelWidth;
			autoSaveBox.top = rowCenter - ChatLayout.lineHeightBelow1 / 2;
			autoSaveBox.height = ChatLayout.lineHeightBelow1 * 2;
			smallPaint.setARGB(255, 0, 0, 255);
			canvas.drawText(label, checkX + ChatLayout.lineHeight + ChatLayout.lineHeight / 4,
					rowCenter + ChatLayout.ascentBelow1, smallPaint);
			int checkBoxY = rowCenter + (ChatLayout.lineHeightBelow1 - ChatLayout.lineHeight) / 2;
			smallPaint.setARGB(255, 255, 255, 255);
			canvas.drawRect(checkX, checkBoxY, checkX + ChatLayout.lineHeight,
					checkBoxY + ChatLayout.lineHeight, smallPaint);
			// The check mark is drawn only while autoSave is on. The white box and its stroked
			// outline are always drawn.
			if (autoSave) {
				checkMark.drawable.setBounds(checkX, checkBoxY, checkX + ChatLayout.lineHeight,
						checkBoxY + ChatLayout.lineHeight);
				checkMark.drawable.draw(canvas);
			}
			smallPaint.setARGB(255, 0, 0, 0);
			smallPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(checkX, checkBoxY, checkX + ChatLayout.lineHeight,
					checkBoxY + ChatLayout.lineHeight, smallPaint);
			smallPaint.setStyle(Paint.Style.FILL);
			int fieldWidth = owner.parent.labelWidth;
			int rowPadding = owner.parent.rowSpacing;
			int swatchWidth = ChatLayout.lineHeight;
			int swatchHeight = ChatLayout.lineHeight;
			if (frameImage != null) {
				swatchWidth = frameImage.thumbWidth;
				swatchHeight = frameImage.thumbHeight;
			}
			// Baseline of the first piece row. It lies below the title, preview, caption and
			// separator, with quarter-line gaps between them.
			int rowTop = scrollOffset + bounds.top + titleHeight + ChatLayout.lineHeight / 4
					+ imageHeight + ChatLayout.lineHeight / 4
					+ ChatLayout.ascents[fontIndex] + ChatLayout.lineHeight / 4
					+ ChatLayout.lineHeightBelow1 / 2 + ChatLayout.lineHeightBelow1;
			// Running hit area index. Each row uses five slots, so row 0 fills 0-4 and row 1
			// starts at 5.
			int slotIndex = -1;
			for (int pieceIndex = 0; pieceIndex < styles.length; pieceIndex++) {
				int currentX = bounds.left + ChatLayout.lineHeight / 4;
				String rowLabel = new StringBuilder("棋子").append(pieceIndex + 1).toString();
				smallPaint.setARGB(255, 0, 0, 255);
				canvas.drawText(rowLabel, currentX, rowTop, smallPaint);
				// Previews the working style on the rankArmyGeneral piece, centered under the row
				// label.
				owner.parent.drawPieceStyle(canvas, RankNames.rankArmyGeneral,
						currentX + fieldWidth / 2, rowTop + ChatLayout.lineHeight / 2
								+ rowPadding / 2, 1, styles[pieceIndex]);
				smallPaint.setARGB(255, 0, 0, 255);
				int labelCellWidth = (int) smallPaint.measureText(rowLabel);
				if (labelCellWidth < owner.parent.labelWidth) {
					labelCellWidth = owner.parent.labelWidth;
				}
				currentX += labelCellWidth + 25;
				// A wrapped second line starts under the first color column
				int colorColumnX = currentX;
				int slotBase = slotIndex + 1;
				canvas.drawText("底色", currentX, rowTop, smallPaint);
				if (frameImage != null) {
					hitAreas[slotBase].width = swatchWidth + 4;
					hitAreas[slotBase].height = swatchHeight + 4;
					hitAreas[slotBase].left = currentX;
					hitAreas[slotBase].top = rowTop + ChatLayout.lineHeight / 2
							+ (rowPadding - hitAreas[slotBase].height) / 2;
					if (hoverIndex == slotBase) {
						smallPaint.setARGB(255, 0, 0, 255);
						canvas.drawRect(hitAreas[slotBase].left, hitAreas[slotBase].top,
								hitAreas[slotBase].left + hitAreas[slotBase].width,
								hitAreas[slotBase].top + hitAreas[slotBase].height, smallPaint);
					}
					// The inner square shows the working color, and the frame image is drawn over
					// it two pixels in.
					smallPaint.setColor(styles[pieceIndex].accentColor.argb);
					canvas.drawRect(hitAreas[slotBase].left + 2, hitAreas[slotBase].top + 2,
							hitAreas[slotBase].left + swatchWidth - 2,
							hitAreas[slotBase].top + swatchHeight - 2, smallPaint);
					frameImage.drawable.setBounds(hitAreas[slotBase].left + 2, hitAreas[slotBase].top + 2,
							hitAreas[slotBase].left + 2 + swatchWidth, hitAreas[slotBase].top + 2 + swatchHeight);
					frameImage.drawable.draw(canvas);
				}
				slotBase++;
				int colorCellWidth = (int) smallPaint.measureText("底色") + 25;
				currentX += colorCellWidth;
				smallPaint.setARGB(255, 0, 0, 255);
				canvas.drawText("字色", currentX, rowTop, smallPaint);
				if (frameImage != null) {
					hitAreas[slotBase].width = swatchWidth + 4;
					hitAreas[slotBase].height = swatchHeight + 4;
					hitAreas[slotBase].left = currentX;
					hitAreas[slotBase].top = rowTop + ChatLayout.lineHeight / 2
							+ (rowPadding - hitAreas[slotBase].height) / 2;
					if (hoverIndex == slotBase) {
						smallPaint.setARGB(255, 0, 0, 255);
						canvas.drawRect(hitAreas[slotBase].left, hitAreas[slotBase].top,
								hitAreas[slotBase].left + hitAreas[slotBase].width,
								hitAreas[slotBase].top + hitAreas[slotBase].height, smallPaint);
					}
					smallPaint.setColor(styles[pieceIndex].backgroundColor.argb);
					canvas.drawRect(hitAreas[slotBase].left + 2, hitAreas[slotBase].top + 2,
							hitAreas[slotBase].left + swatchWidth - 2,
							hitAreas[slotBase].top + swatchHeight - 2, smallPaint);
					frameImage.drawable.setBounds(hitAreas[slotBase].left + 2, hitAreas[slotBase].top + 2,
							hitAreas[slotBase].left + 2 + swatchWidth, hitAreas[slotBase].top + 2 + swatchHeight);
					frameImage.drawable.draw(canvas);
				}
				colorCellWidth = (int) smallPaint.measureText("字色") + 25;
				currentX += colorCellWidth;
				slotBase++;
				smallPaint.setARGB(255, 0, 0, 255);
				canvas.drawText("字体", currentX, rowTop, smallPaint);
				// The font field is placed even when images are missing. It is five
				// lineHeightBelow1 wide and shows the style's fontFamily with an arrow at its
				// right edge.
				hitAreas[slotBase].width = ChatLayout.lineHeightBelow1 * 5 + 4;
				hitAreas[slotBase].height = ChatLayout.lineHeightBelow1 + 4;
				hitAreas[slotBase].left = currentX;
				hitAreas[slotBase].top = rowTop + ChatLayout.lineHeight / 2
						+ (rowPadding - hitAreas[slotBase].height) / 2;
				smallPaint.setARGB(255, 255, 255, 255);
				canvas.drawRect(hitAreas[slotBase].left, hitAreas[slotBase].top,
						hitAreas[slotBase].left + hitAreas[slotBase].width,
						hitAreas[slotBase].top + hitAreas[slotBase].height, smallPaint);
				smallPaint.setARGB(255, 0, 0, 0);
				String fontName = styles[pieceIndex].fontFamily;
				canvas.drawText(fontName, hitAreas[slotBase].left + 5, hitAreas[slotBase].top
						+ (hitAreas[slotBase].height - ChatLayout.lineHeightBelow1) / 2
						+ ChatLayout.ascentBelow1, smallPaint);
				TT365 arrowRenderer = TT365.instance;
				int dropLeft = hitAreas[slotBase].left + hitAreas[slotBase].width - iconSize
						+ iconSize / 2 - 2;
				int dropTop = hitAreas[slotBase].top + (hitAreas[slotBase].height - iconHeight) / 2;
				TT365.drawArrow(canvas, dropLeft, dropTop, iconSize, iconHeight,
						hoverIndex == slotBase, 1);
				if (hoverIndex == slotBase) {
					smallPaint.setARGB(255, 255, 0, 0);
				} else {
					smallPaint.setARGB(255, 96, 224, 224);
				}
				smallPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(hitAreas[slotBase].left, hitAreas[slotBase].top,
						hitAreas[slotBase].left + hitAreas[slotBase].width,
						hitAreas[slotBase].top + hitAreas[slotBase].height, smallPaint);
				smallPaint.setStyle(Paint.Style.FILL);
				currentX = hitAreas[slotBase].width + 25 + currentX;
				// slotIndex now names this row's bold toggle, one past the font field.
				slotIndex = slotBase + 1;
				labelCellWidth = (int) smallPaint.measureText("字体") + 25;
				// If bold and italic would run past the right edge, they move down one line and
				// start under the first color column.
				if (currentX + labelCellWidth * 2 - 25 > bounds.left + bounds.width) {
					rowTop += ChatLayout.lineHeight / 2 + owner.parent.rowSpacing + ChatLayout.lineHeight;
					currentX = colorColumnX;
				}
				smallPaint.setARGB(255, 0, 0, 255);
				canvas.drawText("加粗", currentX, rowTop, smallPaint);
				if (boldImage != null) {
					hitAreas[slotIndex].width = swatchWidth + 4;
					hitAreas[slotIndex].height = swatchHeight + 4;
					hitAreas[slotIndex].left = currentX;
					hitAreas[slotIndex].top = rowTop + ChatLayout.lineHeight / 2
							+ (rowPadding - hitAreas[slotIndex].height) / 2;
					if (hoverIndex == slotIndex) {
						smallPaint.setARGB(255, 0, 0, 255);
						canvas.drawRect(hitAreas[slotIndex].left, hitAreas[slotIndex].top,
								hitAreas[slotIndex].left + hitAreas[slotIndex].width,
								hitAreas[slotIndex].top + hitAreas[slotIndex].height, smallPaint);
					} else if (styles[pieceIndex].fontStyle > 0) {
						// Yellow marks an active toggle, and the hover blue in the branch above
						// takes precedence over it. The italic toggle below tests textAlign the
						// same way.
						smallPaint.setARGB(255, 255, 255, 0);
						canvas.drawRect(hitAreas[slotIndex].left, hitAreas[slotIndex].top,
								hitAreas[slotIndex].left + hitAreas[slotIndex].width,
								hitAreas[slotIndex].top + hitAreas[slotIndex].height, smallPaint);
					}
					boldImage.drawable.setBounds(hitAreas[slotIndex].left + 2, hitAreas[slotIndex].top + 2,
							hitAreas[slotIndex].left + 2 + swatchWidth, hitAreas[slotIndex].top + 2 + swatchHeight);
					boldImage.drawable.draw(canvas);
				}
				currentX += (int) smallPaint.measureText("加粗") + 25;
				slotIndex++;
				smallPaint.setARGB(255, 0, 0, 255);
				canvas.drawText("斜体", currentX, rowTop, smallPaint);
				if (italicImage != null) {
					hitAreas[slotIndex].width = swatchWidth + 4;
					hitAreas[slotIndex].height = swatchHeight + 4;
					hitAreas[slotIndex].left = currentX;
					hitAreas[slotIndex].top = rowTop + ChatLayout.lineHeight / 2
							+ (rowPadding - hitAreas[slotIndex].height) / 2;
					if (hoverIndex == slotIndex) {
						smallPaint.setARGB(255, 0, 0, 255);
						canvas.drawRect(hitAreas[slotIndex].left, hitAreas[slotIndex].top,
								hitAreas[slotIndex].left + hitAreas[slotIndex].width,
								hitAreas[slotIndex].top + hitAreas[slotIndex].height, smallPaint);
					} else if (styles[pieceIndex].textAlign > 0) {
						smallPaint.setARGB(255, 255, 255, 0);
						canvas.drawRect(hitAreas[slotIndex].left, hitAreas[slotIndex].top,
								hitAreas[slotIndex].left + hitAreas[slotIndex].width,
								hitAreas[slotIndex].top + hitAreas[slotIndex].height, smallPaint);
					}
					italicImage.drawable.setBounds(hitAreas[slotIndex].left + 2, hitAreas[slotIndex].top + 2,
							hitAreas[slotIndex].left + 2 + swatchWidth, hitAreas[slotIndex].top + 2 + swatchHeight);
					italicImage.drawable.draw(canvas);
				}
				// Moves past this row, draws a divider, then leaves room for the next row's
				// labels.
				int rowHeight = ChatLayout.lineHeight / 2 + owner.parent.rowSpacing + ChatLayout.lineHeight / 2;
				rowTop += rowHeight;
				smallPaint.setARGB(255, 128, 128, 128);
				canvas.drawLine(bounds.left + ChatLayout.lineHeight / 4, rowTop,
						bounds.left + bounds.width - ChatLayout.lineHeight / 4, rowTop, smallPaint);
				rowTop += ChatLayout.lineHeight / 2 + ChatLayout.lineHeightBelow1;
			}
			// Slots 10-12 go left to right, each label followed by its swatch and a 25-pixel gap.
			int campLabelX = bounds.left + ChatLayout.lineHeight / 4;
			smallPaint.setARGB(255, 0, 0, 255);
			canvas.drawText("行营色", campLabelX, rowTop, smallPaint);
			if (frameImage != null) {
				hitAreas[10].width = swatchWidth + 4;
				hitAreas[10].height = swatchHeight + 4;
				hitAreas[10].left = campLabelX;
				hitAreas[10].top = rowTop + ChatLayout.lineHeight / 2
						+ (rowPadding - hitAreas[10].height) / 2;
				if (hoverIndex == 10) {
					smallPaint.setARGB(255, 0, 0, 255);
					canvas.drawRect(hitAreas[10].left, hitAreas[10].top,
							hitAreas[10].left + hitAreas[10].width,
							hitAreas[10].top + hitAreas[10].height, smallPaint);
				}
				smallPaint.setColor(campColor.argb);
				canvas.drawRect(hitAreas[10].left + 2, hitAreas[10].top + 2,
						hitAreas[10].left + 2 + swatchWidth,
						hitAreas[10].top + 2 + swatchHeight, smallPaint);
				frameImage.drawable.setBounds(hitAreas[10].left + 2, hitAreas[10].top + 2,
						hitAreas[10].left + 2 + swatchWidth, hitAreas[10].top + 2 + swatchHeight);
				frameImage.drawable.draw(canvas);
			}
			smallPaint.setARGB(255, 0, 0, 255);
			campLabelX += (int) smallPaint.measureText("行营色") + 25;
			canvas.drawText("兵站色", campLabelX, rowTop, smallPaint);
			if (frameImage != null) {
				hitAreas[11].width = swatchWidth + 4;
				hitAreas[11].height = swatchHeight + 4;
				hitAreas[11].left = campLabelX;
				hitAreas[11].top = rowTop + ChatLayout.lineHeight / 2
						+ (rowPadding - hitAreas[11].height) / 2;
				if (hoverIndex == 11) {
					smallPaint.setARGB(255, 0, 0, 255);
					canvas.drawRect(hitAreas[11].left, hitAreas[11].top,
							hitAreas[11].left + hitAreas[11].width,
							hitAreas[11].top + hitAreas[11].height, smallPaint);
				}
				smallPaint.setColor(stationColor.argb);
				canvas.drawRect(hitAreas[11].left + 2, hitAreas[11].top + 2,
						hitAreas[11].left + 2 + swatchWidth,
						hitAreas[11].top + 2 + swatchHeight, smallPaint);
				frameImage.drawable.setBounds(hitAreas[11].left + 2, hitAreas[11].top + 2,
						hitAreas[11].left + 2 + swatchWidth, hitAreas[11].top + 2 + swatchHeight);
				frameImage.drawable.draw(canvas);
			}
			campLabelX += (int) smallPaint.measureText("兵站色") + 25;
			smallPaint.setARGB(255, 0, 0, 255);
			canvas.drawText("线条色", campLabelX, rowTop, smallPaint);
			if (frameImage != null) {
				hitAreas[12].width = swatchWidth + 4;
				hitAreas[12].height = swatchHeight + 4;
				hitAreas[12].left = campLabelX;
				hitAreas[12].top = rowTop + ChatLayout.lineHeight / 2
						+ (rowPadding - hitAreas[12].height) / 2;
				if (hoverIndex == 12) {
					smallPaint.setARGB(255, 0, 0, 255);
					canvas.drawRect(hitAreas[12].left, hitAreas[12].top,
							hitAreas[12].left + hitAreas[12].width,
							hitAreas[12].top + hitAreas[12].height, smallPaint);
				}
				smallPaint.setColor(lineColor.argb);
				canvas.drawRect(hitAreas[12].left + 2, hitAreas[12].top + 2,
						hitAreas[12].left + 2 + swatchWidth,
						hitAreas[12].top + 2 + swatchHeight, smallPaint);
				frameImage.drawable.setBounds(hitAreas[12].left + 2, hitAreas[12].top + 2,
						hitAreas[12].left + 2 + swatchWidth, hitAreas[12].top + 2 + swatchHeight);
				frameImage.drawable.draw(canvas);
			}
			campLabelX += (int) smallPaint.measureText("线条色") + 25;
			// If less than two label widths remain, the rail swatch wraps to the left margin on a
			// new line below slot 12's box.
			if (campLabelX + (int) smallPaint.measureText("线条色") * 2 > bounds.left + bounds.width) {
				campLabelX = bounds.left + ChatLayout.lineHeight / 4;
				rowTop = hitAreas[12].top + hitAreas[12].height + ChatLayout.lineHeight / 2
						+ ChatLayout.lineHeight;
			}
			smallPaint.setARGB(255, 0, 0, 255);
			canvas.drawText("铁轨色", campLabelX, rowTop, smallPaint);
			if (frameImage != null) {
				hitAreas[13].width = swatchWidth + 4;
				hitAreas[13].height = swatchHeight + 4;
				hitAreas[13].left = campLabelX;
				hitAreas[13].top = rowTop + ChatLayout.lineHeight / 2
						+ (rowPadding - hitAreas[13].height) / 2;
				if (hoverIndex == 13) {
					smallPaint.setARGB(255, 0, 0, 255);
					canvas.drawRect(hitAreas[13].left, hitAreas[13].top,
							hitAreas[13].left + hitAreas[13].width,
							hitAreas[13].top + hitAreas[13].height, smallPaint);
				}
				smallPaint.setColor(railColor.argb);
				canvas.drawRect(hitAreas[13].left + 2, hitAreas[13].top + 2,
						hitAreas[13].left + 2 + swatchWidth,
						hitAreas[13].top + 2 + swatchHeight, smallPaint);
				frameImage.drawable.setBounds(hitAreas[13].left + 2, hitAreas[13].top + 2,
						hitAreas[13].left + 2 + swatchWidth, hitAreas[13].top + 2 + swatchHeight);
				frameImage.drawable.draw(canvas);
			}
			// rowTop includes scrollOffset, bounds.top and titleHeight, so subtracting them makes
			// maxScroll the unscrolled content height, whatever the current scroll.
			int contentHeight = rowTop + ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2
					+ owner.parent.rowSpacing * 2;
			maxScroll = contentHeight - scrollOffset - bounds.top - titleHeight;
			// The thumb is the visible fraction of the track. With a body 300 high, maxScroll 600
			// and scrollOffset -150, the thumb starts 75 below the title and is 150 tall.
			if (maxScroll > bounds.height - titleHeight || scrollOffset < 0) {
				int maxScrollOffset = 0 - scrollOffset;
				int scrollThumbY = bounds.top + titleHeight
						+ maxScrollOffset * (bounds.height - titleHeight) / maxScroll;
				int scrollThumbH = (bounds.height - titleHeight) * (bounds.height - titleHeight) / maxScroll;
				// The thumb width comes from TT365.getColumnCount().
				int scrollbarReserve = TT365.getColumnCount();
				smallPaint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
				canvas.drawRect(bounds.left + bounds.width - 1 - scrollbarReserve, scrollThumbY,
						bounds.left + bounds.width - 1, scrollThumbY + scrollThumbH, smallPaint);
			}
			// Buttons are centered vertically in the strip from dividerY to the screen bottom, and
			// the gaps are equal thirds of the leftover panel width. With width 400, OK 70 and
			// default 90, each gap is 80.
			int actionTop = ChatLayout.dividerY
					+ (ChatLayout.screenHeight - ChatLayout.dividerY - buttonHeight) / 2;
			boldPaint.setARGB(255, 192, 192, 192);
			canvas.drawRect(0.0f, ChatLayout.dividerY, ChatLayout.screenWidth,
					ChatLayout.screenHeight, boldPaint);
			int actionGap = (bounds.width - okWidth - resetWidth) / 3;
			int okLeft = bounds.left + actionGap;
			okButton.setBounds(okLeft, actionTop, okWidth, buttonHeight);
			defaultButton.setBounds(actionGap + okWidth + okLeft, actionTop, resetWidth, buttonHeight);
			okButton.draw(canvas);
			defaultButton.draw(canvas);
			// Restores a full-screen clip so the dropdown, which opens above its field, is not cut
			// off by the body clip.
			canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			if (dropdown != null) {
				dropdown.draw(canvas);
			}
		}
	}

	/**
	 * Scrolling starts only after the finger moves at least lineHeight vertically, and once
	 * scrolling every move counts. The new offset is kept between bounds.height - titleHeight -
	 * maxScroll and 0.
	 */
	@Override
	public final void onDrag(Layout event) {
		boolean shouldDraw = false;
		if (dragging) {
			int delta = event.top - dragY;
			int moveAmount = delta;
			if (moveAmount < 0) {
				moveAmount = 0 - delta;
			}
			if (scrolling || moveAmount >= ChatLayout.lineHeight) {
				// With a body 300 high and maxScroll 500, the offset stays in -200..0, so a drag
				// toward -260 stops at -200. When the content fits, the lower bound is positive
				// and the cap at 0 wins.
				int candidateScroll = scrollOffset + event.top - dragY;
				if (bounds.height - titleHeight - candidateScroll > maxScroll) {
					candidateScroll = bounds.height - titleHeight - maxScroll;
				}
				if (candidateScroll > 0) {
					candidateScroll = 0;
				}
				if (scrollOffset != candidateScroll) {
					scrollOffset = candidateScroll;
					scrolling = true;
					shouldDraw = true;
					// Scrolling clears the hover highlight, so no cell stays highlighted while the
					// content moves.
					hoverIndex = -1;
				}
				// The anchor moves only on accepted moves, so before scrolling starts, movement is
				// measured from the press point.
				dragX = event.left;
				dragY = event.top;
			}
		}
		if (shouldDraw) {
			drawToSurface();
		}
	}

	/**
	 * Acts only on load state 2, and takes the loaded image as the preview.
	 */
	@Override
	public final void onImageLoaded(ImageInfo info, int loadState, int requestId, boolean refresh) {
		if (loadState == 2) {
			try {
				picture = info;
				if (picture.fileName != null && picture.fileName.endsWith("bbg0.gif")) {
					// A file name ending in bbg0.gif sets the parent's defaultLine to 0xffff0000
					// before the image is applied with that color.
					owner.parent.defaultLine = new ArgbColor(0xffff0000, false);
				}
				owner.parent.applyImage(picture, owner.parent.defaultLine);
				// Redraws only when the caller passes refresh.
				if (refresh) {
					drawToSurface();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onItem(String item, int index, boolean selected) {
	}

	/**
	 * Forwards moves to TT365.touchDispatcher as flags 1 events, only while dragging. index holds
	 * milliseconds since pressTime.
	 */
	public final void sendClick(int x, int y) {
		try {
			if (dragging) {
				Layout event = new Layout();
				event.flags = 1;
				event.left = x;
				event.top = y;
				event.index = (int) (System.currentTimeMillis() - pressTime);
				TT365.touchDispatcher.enqueue(event);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * A release after a scroll is not treated as a click. Otherwise it acts only when the released
	 * hit area equals the pressed one. Slots 2 and 7 open the font list, slots 3, 4, 8 and 9 flip
	 * the bold and italic flags, and color slots start a color pick.
	 */
	@Override
	public final void onRelease(Layout event) {
		try {
			boolean shouldDraw = false;
			ArgbColor initialColor = null;
			touchDown = false;
			boolean wasScrolling = scrolling;
			dragging = false;
			scrolling = false;
			if (!wasScrolling) {
				int x = event.left;
				int y = event.top;
				int previousHover = hoverIndex;
				hoverIndex = -1;
				int clickedIndex = -1;
				// The first match wins here, unlike the scan in onPress.
				for (int i = 0; i < hitAreas.length; i++) {
					if (hitAreas[i].contains(x, y)) {
						clickedIndex = i;
						break;
					}
				}
				// A pressed cell needs a redraw to drop its highlight, even when the release
				// misses it.
				if (previousHover != -1) {
					shouldDraw = true;
				}
				if (previousHover == clickedIndex && previousHover != -1) {
					if (clickedIndex == 2 || clickedIndex == 7) {
						if (clickedIndex == 2) {
							editingSlot = 0;
							layoutDropdown(2);
						} else {
							editingSlot = 1;
							layoutDropdown(7);
						}
					} else if (clickedIndex == 3) {
						// Each toggle turns 0 into 1, and any other value back into 0.
						if (styles[0].fontStyle == 0) {
							styles[0].fontStyle = 1;
						} else {
							styles[0].fontStyle = 0;
						}
						styles[0].paint = null;
						dirty = true;
					} else if (clickedIndex == 4) {
						if (styles[0].textAlign == 0) {
							styles[0].textAlign = 1;
						} else {
							styles[0].textAlign = 0;
						}
						styles[0].paint = null;
						dirty = true;
					} else if (clickedIndex == 8) {
						if (styles[1].fontStyle == 0) {
							styles[1].fontStyle = 1;
						} else {
							styles[1].fontStyle = 0;
						}
						styles[1].paint = null;
						dirty = true;
					} else if (clickedIndex == 9) {
						if (styles[1].textAlign == 0) {
							styles[1].textAlign = 1;
						} else {
							styles[1].textAlign = 0;
						}
						styles[1].paint = null;
						dirty = true;
					} else {
						// pendingSlot is set before colorSource is assigned, so getValue and
						// setValue see this slot. initialColor only tests whether clickedIndex is
						// a color slot, and any other index resets pendingSlot to -1.
						pendingSlot = clickedIndex;
						if (clickedIndex == 0) {
							initialColor = styles[0].accentColor;
						} else if (clickedIndex == 1) {
							initialColor = styles[0].backgroundColor;
						} else if (clickedIndex == 5) {
							initialColor = styles[1].accentColor;
						} else if (clickedIndex == 6) {
							initialColor = styles[1].backgroundColor;
						} else if (clickedIndex == 10) {
							initialColor = campColor;
						} else if (clickedIndex == 11) {
							initialColor = stationColor;
						} else if (clickedIndex == 12) {
							initialColor = lineColor;
						} else if (clickedIndex == 13) {
							initialColor = railColor;
						}
						if (initialColor != null) {
							TT365View.colorSource = this;
							TT365.mainView.log("TT_ColorPDia");
						} else {
							pendingSlot = -1;
						}
					}
				}
				// dirty also forces a redraw, so the panel repaints after any earlier edit, not
				// only this one.
				if (shouldDraw || dirty) {
					drawToSurface();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * A button acts only if onPress marked it pressed and the release is still inside it. Either
	 * way its pressed look is cleared. Any other release goes to TT365.touchDispatcher as a flags 2 event.
	 */
	public final void onButtonClick(int x, int y) {
		try {
			touchDown = false;
			if (okButton.disabled) {
				okButton.disabled = false;
				okButton.drawToSurface();
				if (okButton.containsPoint(x, y)) {
					// OK hides and drops the parent's dialog panel, then commits styles, board
					// colors and auto-save to owner.parent and destroys the owner. The board is
					// saved last, and only when something was edited.
					if (owner.parent.dialogPanel != null) {
						owner.parent.dialogPanel.visible = false;
						owner.parent.dialogPanel = null;
					}
					for (int i = 0; i < styles.length; i++) {
						TextStyle.copyStyle(styles[i], owner.parent.pieceStyles[i]);
					}
					owner.parent.defaultCamp = campColor;
					owner.parent.defaultStation = stationColor;
					owner.parent.defaultLine = lineColor;
					owner.parent.defaultRail = railColor;
					// The parent's paints are cleared after the copy, the same way every local
					// edit clears a style's paint.
					for (int i = 0; i < styles.length; i++) {
						owner.parent.pieceStyles[i].paint = null;
					}
					owner.parent.setAutoSave(autoSave);
					owner.destroy();
					owner.parent.setDirty(false);
					TT365.mainView.isReady2();
					if (dirty) {
						owner.parent.saveBoard();
					}
					return;
				}
			} else if (defaultButton.disabled) {
				defaultButton.disabled = false;
				defaultButton.drawToSurface();
				if (defaultButton.containsPoint(x, y)) {
					// Default resets only the working copies. Nothing reaches owner.parent until
					// OK is released.
					campColor = new ArgbColor(255, 255, 255);
					stationColor = new ArgbColor(255, 255, 255);
					lineColor = new ArgbColor(0, 0, 0);
					railColor = new ArgbColor(0, 0, 0);
					// The two pieces get different accent colors. Both get white backgrounds, the
					// serif font and both toggles off.
					styles[0].accentColor = new ArgbColor(128, 32, 32);
					styles[1].accentColor = new ArgbColor(32, 32, 164);
					for (int i = 0; i < styles.length; i++) {
						styles[i].backgroundColor = new ArgbColor(255, 255, 255);
						styles[i].fontFamily = "serif";
						styles[i].fontStyle = 0;
						styles[i].textAlign = 0;
						styles[i].paint = null;
					}
					dirty = true;
					drawToSurface();
					return;
				}
			} else {
				// With neither button pressed, the release is forwarded as a flags 2 event.
				Layout event = new Layout();
				event.flags = 2;
				event.left = x;
				event.top = y;
				event.index = (int) (System.currentTimeMillis() - pressTime);
				TT365.touchDispatcher.enqueue(event);
			}
			return;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the ARGB of the slot named by pendingSlot, using the same slot table as setValue. It
	 * returns 0 when pendingSlot is -1 or not a color slot.
	 */
	@Override
	public final int getValue() {
		ArgbColor currentColor = null;
		int fallback = 0;
		if (pendingSlot == 0) {
			currentColor = styles[0].accentColor;
		} else if (pendingSlot == 1) {
			currentColor = styles[0].backgroundColor;
		} else if (pendingSlot == 5) {
			currentColor = styles[1].accentColor;
		} else if (pendingSlot == 6) {
			currentColor = styles[1].backgroundColor;
		} else if (pendingSlot == 10) {
			currentColor = campColor;
		} else if (pendingSlot == 11) {
			currentColor = stationColor;
		} else if (pendingSlot == 12) {
			currentColor = lineColor;
		} else if (pendingSlot == 13) {
			currentColor = railColor;
		}
		if (currentColor != null) {
			fallback = currentColor.argb;
		}
		return fallback;
	}

	/**
	 * Only clears activeView. All other panel state is left as it was.
	 */
	@Override
	public final void onDone() {
		activeView = null;
	}
}
