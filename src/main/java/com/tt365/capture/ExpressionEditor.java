/*
 * Draws and drives a panel inside the surface view that sets an emoticon's width and height, each
 * from 22 to 100, and previews the cropped animated image at that size. onPositionChanged stores
 * the crop geometry and a frame cursor, and onImageLoaded records file details. Either of them can
 * ask postFrame to lock the panel's rectangle and call draw. draw lays out once, then paints the
 * value rows, spinners, preview, size label, popup and four buttons, and starts a one-shot timer
 * whose FrameTask redraws only the preview area and reschedules itself. showPopup opens a list of
 * sizes whose clicks come back through onItemClick, which copies the chosen pair to the board
 * view.
 */
package com.tt365.capture;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ArrowButton;
import com.tt365.ChatLayout;
import com.tt365.PositionListener;
import com.tt365.TT365;
import com.tt365.CellView;
import com.tt365.filetree.BoardListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.util.Timer;

public final class ExpressionEditor implements PositionListener, BoardListener, ItemClickListener {

	/**
	 * Passed to ScrollableList as its third argument when the popup is first built.
	 */
	public int kind = 0;

	public CaptureController host = null;

	/**
	 * Surface rectangle this panel owns; every layout step, canvas lock and full clip in this
	 * class is measured from it.
	 */
	public Frame bounds = new Frame();
	/**
	 * When true, the next draw recomputes the font index, header height, panel width and button
	 * grid, and clears the flag first.
	 */
	public boolean needsLayout = true;

	/**
	 * Cursor over the current animated image; onPositionChanged replaces it and FrameTask advances
	 * its index.
	 */
	public FrameCursor animation = null;
	/**
	 * timer is the single pending one-shot timer, and task names the live FrameTask so that one
	 * left over after cancelTimer returns without drawing.
	 */
	public Timer timer = null;
	public FrameTask task = null;

	/**
	 * Chosen size in image pixels; the popup maps its rows to 22..100.
	 */
	public int widthValue = 35;
	public int heightValue = 35;
	/**
	 * Screen rectangle of the preview, set by draw; FrameTask locks and clips only this area.
	 */
	public Frame clipArea = new Frame();
	public long lastFrameTime = 0L;
	/**
	 * Sizes FrameTask scales the crop geometry by when it redraws a frame.
	 */
	public int imageWidth = 35;
	public int imageHeight = 35;

	/**
	 * Crop geometry from onPositionChanged, in the board view's coordinates: the source image
	 * size, the crop origin and the visible crop size.
	 */
	public int sourceWidth = 100;
	public int sourceHeight = 100;
	public int offsetX = 0;
	public int offsetY = 0;
	public int viewWidth = 100;
	public int viewHeight = 100;

	public ImageInfo currentFile = null;
	public String fileBaseName = "";
	public String fileExtension = "";
	public int fileSize = 0;

	public CellView takeButton = new CellView("拍照", 0);
	public CellView albumButton = new CellView("相册", 0);
	public CellView saveButton = new CellView("保存", 0);
	public CellView cancelButton = new CellView("取消", 0);

	public int panelWidth = 120;
	public int headerHeight = 24;

	/**
	 * Hit areas of the width and height rows; draw fills their position and height, and showPopup
	 * anchors the list to them.
	 */
	public HitBox[] valueBoxes = new HitBox[2];
	public ArrowButton[] spinners = new ArrowButton[2];
	public long lastSavedTime = 0L;

	/**
	 * Index into the ChatLayout per-size tables, refreshed on layout.
	 */
	public int fontIndex = 5;
	public boolean disposed = false;

	public boolean dirty = false;

	public ScrollableList popupMenu = null;
	/**
	 * Which value the popup edits: 0 for width, 1 for height.
	 */
	public int selectedIndex = 0;
	public boolean popupDismissed = false;

	/**
	 * Only fills the two hit boxes and two spinners; their geometry comes later from bounds during
	 * draw.
	 */
	public ExpressionEditor(CaptureController screen, int mode) {
		host = screen;
		kind = 0;
		int index;
		for (index = 0; index < valueBoxes.length; ) {
			valueBoxes[index] = new HitBox();
			index++;
		}
		for (index = 0; index < spinners.length; ) {
			spinners[index] = new ArrowButton(ArrowButton.DIR_DOWN, 0);
			index++;
		}
	}

	/**
	 * Repaints the whole panel: it locks the bounds rectangle, calls draw and posts the result,
	 * and every failure is swallowed.
	 */
	private void postFrame() {
		try {
			if (TT365.surfaceView == null) return;
			// While the frame counter is below both limits, or the surface stage is under 3,
			// isReady2 is called and nothing is drawn.
			if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
				TT365.surfaceView.isReady2();
				return;
			}
			if (TT365.surfaceView.stage < 3) {
				TT365.surfaceView.isReady2();
				return;
			}
			// This local shadows the field and only records that a canvas was locked, so
			// unlockCanvasAndPost runs for that canvas even when draw throws.
			boolean dirty = false;
			Canvas canvas = null;
			try {
				canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
				if (canvas != null) {
					dirty = true;
					draw(canvas);
				}
			} catch (Throwable error) {
			}
			if (dirty) {
				try {
					TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
				} catch (Throwable error) {
				}
			}
		} catch (Throwable error) {
		}
	}

	/**
	 * Only the first call does anything: it sets disposed, which makes draw, scheduleFrame and
	 * onPositionChanged return early, and stops the timer.
	 */
	public final void release() {
		if (disposed) return;

		disposed = true;
		cancelTimer();
	}

	@Override
	public final void onItemClick(int index, String label, Object source) {
		boolean changed = false;
		if (source == popupMenu) {
			if (selectedIndex == 0) {
				if (widthValue != index + 22) {
					widthValue = index + 22;
					changed = true;
				}
			} else if (selectedIndex == 1) {
				if (heightValue != index + 22) {
					heightValue = index + 22;
					changed = true;
				}
			}

			if (!changed) {
				return;
			}

			// Both values are copied together, so the crop view's default size always holds the
			// pair shown in this panel.
			host.view.boardView.defaultW = widthValue;
			host.view.boardView.defaultH = heightValue;
			// A context menu on the board that is being dragged is closed and the board redrawn.
			if (host.view.boardView.contextMenu != null && host.view.boardView.contextMenu.dragging) {
				host.view.boardView.contextMenu.dragging = false;
				host.view.boardView.postRedraw();
			}
			// Hides the popup before postFrame so the repaint leaves it out.
			popupMenu.dragging = false;
			postFrame();
		}
	}

	public final void draw(Canvas canvas) {
		if (disposed) return;

		if (needsLayout) {
			needsLayout = false;
			fontIndex = ChatLayout.getSizeIndex();
			headerHeight = ChatLayout.lineHeights[fontIndex] + 4;
			Paint sizePaint = ChatLayout.getSizePaint();
			valueBoxes[0].width = ((int) sizePaint.measureText("宽：100") + ChatLayout.lineHeight * 2 / 3) + 10;
			valueBoxes[1].width = valueBoxes[0].width;
			panelWidth = ((int) ChatLayout.paints[fontIndex].measureText("表情预览") + valueBoxes[0].width) + 4;
			// Buttons are three line heights wide and 1.5 high, in a 2 by 2 grid right of the
			// panel; with lineHeight 20, bounds width 400 and panelWidth 150, buttonWidth is 60
			// and hGap is (400 - 150 - 120) / 3 = 43.
			int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
			int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
			// The panel is narrowed so both button columns fit inside bounds.
			if (panelWidth + buttonWidth * 2 > bounds.width) {
				panelWidth = bounds.width - buttonWidth * 2;
			}
			int hGap = (bounds.width - panelWidth - buttonWidth * 2) / 3;
			int vGap = (bounds.height - buttonHeight * 2) / 3;
			if (hGap <= 0) hGap = 1;
			int hIndent = bounds.left + panelWidth;
			saveButton.setBounds(hGap + hIndent, bounds.top + vGap, buttonWidth, buttonHeight);
			cancelButton.setBounds(buttonWidth + hGap * 2 + hIndent, bounds.top + vGap, buttonWidth, buttonHeight);
			takeButton.setBounds(hIndent + hGap, bounds.top + vGap + buttonHeight + vGap, buttonWidth, buttonHeight);
			albumButton.setBounds(buttonWidth + hGap * 2 + hIndent, vGap + (bounds.top + buttonHeight) + vGap, buttonWidth, buttonHeight);
		}
		// REPLACE discards any clip left on the canvas by an earlier draw.
		canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		Paint paint = ChatLayout.paints[fontIndex];
		paint.setARGB(255, 255, 255, 255);
		canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
		paint.setARGB(255, 0, 132, 132);
		canvas.drawRect(bounds.left, bounds.top, bounds.left + panelWidth, bounds.top + headerHeight, paint);
		paint.setARGB(255, 0, 0, 0);
		canvas.drawText("最终表情", bounds.left + 2, bounds.top + (headerHeight - ChatLayout.lineHeights[fontIndex]) / 2 + ChatLayout.ascents[fontIndex], paint);
		paint.setARGB(255, 255, 255, 255);
		canvas.drawRect(bounds.left, bounds.top + headerHeight, bounds.left + panelWidth, bounds.top + bounds.height, paint);
		paint.setARGB(255, 255, 255, 192);
		canvas.drawRect(bounds.left + panelWidth, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
		try {
			int textX = 2 + bounds.left;
			int top = headerHeight + bounds.top;
			// Spacing between the header and the two rows; when it falls under 1.5 lines it is
			// recomputed as a third of what remains after two lines, floored at 0.
			int available = bounds.height - ChatLayout.lineHeight * 3 - ChatLayout.lineHeight / 2;
			int gap = (available - headerHeight) / 2;
			if (gap < ChatLayout.lineHeight + ChatLayout.lineHeight / 2) {
				gap = (bounds.height - headerHeight) - ChatLayout.lineHeight * 2;
				if (gap < 0) gap = 0;
				gap = gap / 3;
			}
			int textY = gap + top;
			Paint sizePaint = ChatLayout.getSizePaint();
			sizePaint.setARGB(255, 0, 0, 0);
			canvas.drawText("宽：" + widthValue, textX, ChatLayout.ascent + textY, sizePaint);
			int arrowX = (int) sizePaint.measureText("宽：100") + textX;
			int arrowSize = ChatLayout.lineHeight * 2 / 3;
			int boxHeight = ChatLayout.lineHeight + 10;
			int arrowHeight = arrowSize * 2 / 3;
			spinners[0].arrowWidth = arrowSize;
			spinners[0].arrowHeight = arrowHeight;
			spinners[0].width = 4 + arrowSize;
			spinners[0].height = 4 + arrowSize;
			spinners[0].left = arrowX;
			// Centres the spinner on the text row, two pixels above centre.
			spinners[0].top = textY + ChatLayout.lineHeight / 2 - arrowSize / 2 - 2;
			spinners[0].drawButton(canvas);
			valueBoxes[0].left = textX;
			valueBoxes[0].top = textY - 5;
			valueBoxes[0].height = boxHeight;
			int nextY = textY + ChatLayout.lineHeight + gap;
			canvas.drawText("高：" + heightValue, textX, nextY + ChatLayout.ascent, sizePaint);
			spinners[1].arrowWidth = arrowSize;
			spinners[1].arrowHeight = arrowHeight;
			spinners[1].width = 4 + arrowSize;
			spinners[1].height = 4 + arrowSize;
			spinners[1].left = arrowX;
			spinners[1].top = nextY + ChatLayout.lineHeight / 2 - arrowSize / 2 - 2;
			spinners[1].drawButton(canvas);
			valueBoxes[1].left = textX;
			valueBoxes[1].top = nextY - 5;
			valueBoxes[1].height = boxHeight;
			if (!FrameCursor.isEmpty(animation)) {
				int scale = TT365.displayScale;
				if (scale <= 0) scale = 1;
				int scaledWidth = widthValue * scale;
				int drawWidth = 100;
				int drawHeight = heightValue * scale;
				// Fit the preview into a 100-pixel box, keeping its aspect ratio
				if (scaledWidth == drawHeight) {
					if (scaledWidth > 100) {
						drawHeight = 100;
					} else {
						drawWidth = scaledWidth;
					}
				} else if (scaledWidth > drawHeight) {
					if (scaledWidth > 100) {
						drawHeight = drawHeight * 100 / scaledWidth;
					} else {
						drawWidth = scaledWidth;
					}
				} else if (drawHeight > 100) {
					drawWidth = scaledWidth * 100 / drawHeight;
					drawHeight = 100;
				} else {
					drawWidth = scaledWidth;
				}
				// Centred horizontally in the panel space right of the value boxes, and vertically
				// above the size label; a negative drawY is floored at 0.
				int drawX = valueBoxes[0].width + (panelWidth - valueBoxes[0].width - drawWidth) / 2;
				int drawY = (bounds.height - headerHeight - drawHeight - ChatLayout.lineHeights[fontIndex]) / 2;
				if (drawY < 0) drawY = 0;
				BitmapHolder frame = animation.currentFrame();
				if (frame != null) {
					// Recorded so FrameTask redraws exactly this box.
					clipArea.setBounds(bounds.left + drawX, bounds.top + headerHeight + drawY, drawWidth, drawHeight);
					canvas.clipRect(drawX + bounds.left, headerHeight + bounds.top + drawY, bounds.left + drawX + drawWidth, bounds.top + headerHeight + drawY + drawHeight, Region.Op.INTERSECT);
					// Crop values are scaled from view to preview pixels and the drawable shifted
					// by the scaled offset so the crop origin sits at the box corner; viewWidth
					// 100, drawWidth 50, offsetX 40 and sourceWidth 200 give a 100-pixel-wide
					// drawable starting 20 pixels left of the box. A zero viewWidth or viewHeight
					// throws ArithmeticException, caught below.
					int offsetWidth = offsetX * drawWidth / viewWidth;
					int offsetHeight = offsetY * drawHeight / viewHeight;
					int boundsWidth = sourceWidth * drawWidth / viewWidth;
					int boundsHeight = sourceHeight * drawHeight / viewHeight;
					frame.drawable.setBounds(bounds.left + drawX - offsetWidth, bounds.top + headerHeight + drawY - offsetHeight, bounds.left + drawX + boundsWidth + -offsetWidth, bounds.top + headerHeight + drawY + boundsHeight + -offsetHeight);
					frame.drawable.draw(canvas);
					// A REPLACE with the bounds undoes the INTERSECT above before the label and
					// buttons are drawn.
					canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.REPLACE);
				}
				paint.setARGB(255, 0, 0, 0);
				String sizeText = new StringBuilder(String.valueOf(widthValue)).append("x").append(heightValue).toString();
				int labelOffset;
				int labelCandidate = ChatLayout.lineHeights[fontIndex] / 2;
				labelOffset = labelCandidate;
				// Pull the size label up until it fits inside the panel
				while (labelOffset > 0 && ((headerHeight + drawY) + drawHeight) + labelOffset + ChatLayout.lineHeights[fontIndex] >= bounds.height) {
					labelOffset--;
				}
				canvas.drawText(sizeText, bounds.left + valueBoxes[0].width + (panelWidth - valueBoxes[0].width - ((int) paint.measureText(sizeText))) / 2, bounds.top + headerHeight + drawY + drawHeight + labelOffset + ChatLayout.ascents[fontIndex], paint);
				// Only a valid cursor starts animation; scheduleFrame ignores the call while a
				// timer is pending.
				if (FrameCursor.isValid(animation)) {
					scheduleFrame();
				}
			}
			if (popupMenu != null && popupMenu.dragging) {
				popupMenu.draw(canvas);
			}
		} catch (Throwable error) {
			error.printStackTrace();
		}
		saveButton.draw(canvas);
		cancelButton.draw(canvas);
		takeButton.draw(canvas);
		albumButton.draw(canvas);
	}

	@Override
	public final void onImageLoaded(ImageInfo info, int index, int total, boolean shouldPost) {
		currentFile = info;
		String fileName = info.file.getName();
		int dotIndex = fileName.indexOf('.');
		if (dotIndex != -1) {
			fileBaseName = fileName.substring(0, dotIndex);
			fileExtension = fileName.substring(dotIndex + 1);
		} else {
			fileBaseName = fileName;
			fileExtension = "";
		}
		fileSize = (int) info.file.length();
		if (shouldPost) {
			postFrame();
		}
	}

	@Override
	public final void onPositionChanged(AnimatedImage image, int sourceWidth, int sourceHeight, int offsetX, int offsetY, int viewWidth, int viewHeight, boolean preview) {
		if (disposed || AnimatedImage.isEmpty(image)) return;

		// Setting lastFrameTime a second ahead keeps now - lastFrameTime negative for that second,
		// so FrameTask holds the first frame for at least one second plus its delay.
		lastFrameTime = System.currentTimeMillis() + 1000L;
		animation = new FrameCursor(image);
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		if (preview) {
			postFrame();
		}
	}

	/**
	 * Nulling task makes an already queued FrameTask see that it is stale and return; nulling
	 * timer lets scheduleFrame start a new chain.
	 */
	public final void cancelTimer() {
		try {
			if (timer != null) timer.cancel();
		} catch (Throwable error) {
		}
		task = null;
		timer = null;
	}

	/**
	 * Runs once after 80 ms; the timer field is the guard against a second pending task, and
	 * FrameTask clears it before calling back here to continue the chain.
	 */
	public final void scheduleFrame() {
		if (disposed || timer != null) return;

		timer = new Timer();
		task = new FrameTask(this);
		timer.schedule(task, 80L);
	}

	public final void showPopup() {
		int index;
		int y;
		int x;
		// The list is built once with 79 labels from "22" to "100"; later calls only refresh the
		// check marks.
		if (popupMenu == null) {
			popupMenu = new ScrollableList(1, ChatLayout.lineHeight, kind);
			String[] labels = new String[79];
			index = 0;
			while (index < labels.length) {
				labels[index] = "" + (index + 22);
				index++;
			}
			popupMenu.labels = labels;
			boolean[] checked = new boolean[labels.length];
			index = 0;
			while (index < checked.length) {
				// Checks only the row whose value equals the field selectedIndex picks.
				if (selectedIndex == 0 && widthValue == index + 22) {
					checked[index] = true;
				} else if (selectedIndex == 1 && heightValue == index + 22) {
					checked[index] = true;
				} else {
					checked[index] = false;
				}
				index++;
			}
			popupMenu.checked = checked;
			popupMenu.listener = this;
		} else {
			index = 0;
			while (index < popupMenu.checked.length) {
				if (selectedIndex == 0 && widthValue == index + 22) {
					popupMenu.checked[index] = true;
				} else if (selectedIndex == 1 && heightValue == index + 22) {
					popupMenu.checked[index] = true;
				} else {
					popupMenu.checked[index] = false;
				}
				index++;
			}
		}
		int rowHeight = ChatLayout.lineHeight * 2;
		popupMenu.setRowHeight(rowHeight);
		popupMenu.enabled = true;
		if (selectedIndex == 0) {
			// Anchors the list 10 pixels inside the right edge of the edited row's box, at its
			// vertical middle.
			x = (valueBoxes[0].left + valueBoxes[0].width) - 10;
			y = valueBoxes[0].top + valueBoxes[0].height / 2;
		} else {
			x = (valueBoxes[1].left + valueBoxes[1].width) - 10;
			y = valueBoxes[1].top + valueBoxes[1].height / 2;
		}
		// Tall enough for every row plus 5; width starts at 70 and grows to the widest label plus
		// two line heights.
		int height = rowHeight * popupMenu.labels.length + 5;
		int width = 70;
		Paint paint = ChatLayout.getPaintBelow1();
		index = 0;
		while (index < popupMenu.labels.length) {
			int candidateWidth = ChatLayout.lineHeight * 2 + (int) paint.measureText(popupMenu.labels[index]);
			if (width < candidateWidth) {
				width = candidateWidth;
			}
			index++;
		}
		// The right edge is clamped first and the left edge second, so a list wider than bounds
		// ends up aligned to the left edge.
		if (x + width > bounds.left + bounds.width) {
			x = (bounds.left + bounds.width) - width;
		}
		if (x < bounds.left) {
			x = bounds.left;
		}
		if (height > bounds.height) {
			height = bounds.height;
		}
		// Height is capped at the bounds height, then the list is centred on the anchor and
		// shifted to stay within the top and bottom of bounds.
		int top = y - height / 2;
		if (top < bounds.top) {
			top = bounds.top;
		}
		if (top + height > bounds.top + bounds.height) {
			top = (bounds.top + bounds.height) - height;
		}
		popupMenu.setBounds(x, top, width, height);
		// While dragging is true, draw paints the list and FrameTask skips its frame work.
		popupMenu.dragging = true;
	}
}
