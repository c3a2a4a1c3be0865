/*
 * Collects group search conditions in a scrollable panel: a group ID, a category, a location
 * (country plus an optional city), a keyword and a title, and a checkbox that says whether the
 * panel opens automatically. When a touch lands on the rows, onTouchDown registers the panel with
 * TT365.touchHandler, and queued events come back to onDrag, which scrolls, or to onRelease, which
 * acts on a tap. The category and location fields open typePopup, and location entry 1 also opens
 * subPopup; the chosen rows return through onItemClick. The text fields hand off to a shared input
 * box, whose result consumeTextInput reads on tick or on the next touch. draw lays out and paints
 * everything, and drawToSurface and invalidateField repaint the whole panel or a single field.
 */
package com.tt365.net;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.tt365.ArrowButton;
import com.tt365.ChatLayout;
import com.tt365.InputIds;
import com.tt365.Releasable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.Tickable;
import com.tt365.CellView;
import com.tt365.storage.AutoSearchFlag;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

/**
 * Panel for setting the group search conditions.
 */
public final class GroupSearchPanel extends ChatLayout implements Tickable, ItemClickListener, ScrollListener {

	/**
	 * Style value passed unchanged to both buttons and both popups by the constructor.
	 */
	public int type = 0;
	public boolean expanded = false;
	/**
	 * Vertical gap between rows. Each layout pass in draw resets it to ChatLayout.lineHeight.
	 */
	public int rowHeight = 15;
	/**
	 * Vertical scroll of the rows, added to the first row's y. onDrag keeps it at zero or below,
	 * and no lower than the visible height minus contentHeight.
	 */
	public int scrollOffset18 = 0;
	public int touchX = 0;
	/**
	 * onDrag advances this after each applied move, so the next dy is measured from the last
	 * position used.
	 */
	public int lastTouchY = 0;
	/**
	 * Width of the picker arrow. The constructor derives it from the line height, and checkHeight
	 * is two thirds of it.
	 */
	public int checkSize = 21;
	public int checkHeight = 14;

	/**
	 * Index into fieldBoxes of the field under the current tap, or -1 for none. onItemClick and
	 * consumeTextInput use it to decide which value a result belongs to.
	 */
	public int selectedIndex = -1;
	public CellView confirmButton = null;

	public CellView cancelButton = null;

	public int headerHeight = 0;
	public int footerHeight = 40;

	/**
	 * Height of the five rows with their gaps, computed in the layout pass. Scrolling happens only
	 * while it exceeds the space between header and footer.
	 */
	public int contentHeight = 0;
	/**
	 * Set by setBounds when the frame changes, so the next draw recomputes the button and row
	 * layout.
	 */
	public boolean layoutDirty = true;

	/**
	 * True from a touch landing in the row area until its release. It gates forwarding of events
	 * to touchHandler and scrolling in onDrag.
	 */
	public boolean touchActive = false;
	/**
	 * Becomes true once a move passes one line height. The release then counts as a scroll and not
	 * as a tap.
	 */
	public boolean dragStarted = false;
	public com.tt365.util.Frame bounds = new com.tt365.util.Frame();

	/**
	 * Hit areas of the five rows, rebuilt on every draw. They are also handed to the settings
	 * screen so the input box can open over the chosen field.
	 */
	public HitBox[] fieldBoxes = new HitBox[5];
	/**
	 * Down arrow drawn at the right end of the category or location field while that field is
	 * selected.
	 */
	public ArrowButton checkMark = new ArrowButton(ArrowButton.DIR_DOWN, 0);

	/**
	 * Tap area covering the checkbox and its text. It is only set when the checkbox image has
	 * loaded.
	 */
	public com.tt365.util.Frame hintArea = new com.tt365.util.Frame();
	public boolean hintChecked = false;

	/**
	 * True from onTouchDown until onRelease. It makes the picker arrow draw in its pressed state.
	 */
	public boolean pressed = false;
	public boolean ready = false;

	/**
	 * forwardTouchMove calls its release2 when a touch ends on the confirm button and its reset
	 * when a touch ends on the cancel button.
	 */
	public Releasable changeListener = null;

	/**
	 * Popup for categories or countries. Its dragging flag serves as "shown": it is drawn and
	 * receives touches only while the flag is true.
	 */
	public ScrollableList typePopup = null;
	/**
	 * City popup, opened beside typePopup when location entry 1 is chosen.
	 */
	public ScrollableList subPopup = null;

	/**
	 * Category labels, where index 0 means no restriction. categoryIndex indexes this array.
	 */
	public String[] categoryNames = { "不限", "同学类", "同事类", "亲友类", "粉丝类", "美食类", "旅游类", "购物类", "游戏类",
			"股票类", "房价类", "汽车类", "留学类", "移民类", "考试类", "读书类", "兴趣类", "反腐类", "扫黄类", "其它类" };
	public int categoryIndex = 0;
	public int pendingIndex = 0;

	public String keywordText = "";
	public String filterText = "";
	/**
	 * A non-empty groupId makes onItemClick and consumeTextInput show the notice from
	 * showGroupIdHint when other conditions are also set.
	 */
	public String groupId = "";
	public String groupTitle = "";
	public String remarkText = "";
	public String nickText = "";

	public boolean searchPending = false;
	/**
	 * Index into TT365.countryCodes, where 0 means no restriction. subIndex indexes
	 * TT365.cityCodes and is kept only while locationIndex is 1.
	 */
	public int locationIndex = 0;
	public String searchHint = "";
	public int subIndex = 0;
	public String sortKey = "";
	public int pageIndex = 0;

	public int resultCount = 0;
	public long lastSearchTime = 0;
	/**
	 * Checkbox tick image shared by all instances. The first constructor loads it from assets, and
	 * draw checks its bitmap before drawing the checkbox.
	 */
	private static BitmapHolder selectedImage = null;

	/**
	 * Builds both buttons, the five empty hit boxes and both popups, then fills the city list and
	 * reads the stored auto-popup flag. Both popups start hidden, with dragging set to false.
	 */
	public GroupSearchPanel(int v) {
		type = v;
		confirmButton = new CellView("确定", type);
		cancelButton = new CellView("取消", type);

		for (int i = 0; i < fieldBoxes.length; i++) {
			fieldBoxes[i] = new HitBox();
		}
		typePopup = new ScrollableList(0, ChatLayout.lineHeight, type);
		typePopup.transport = 1;
		typePopup.hoverRow = 0;
		// Choices made in the popup come back through onItemClick, which compares sourceView
		// against each popup.
		typePopup.listener = this;
		typePopup.dragging = false;

		subPopup = new ScrollableList(0, ChatLayout.lineHeight, type);
		subPopup.transport = 1;
		subPopup.hoverRow = 0;
		subPopup.listener = this;
		subPopup.dragging = false;
		// The location lists must be loaded before cityCodes is read just below.
		TT365.loadLocationLists();
		// The array matches the size of cityCodes, and slot 0 is overwritten with the no-limit
		// label afterwards, so the copy starts at index 1. An empty list still yields a
		// one-element array holding only that label.
		if (TT365.cityCodes.size() <= 0) {
			subPopup.labels = new String[1];
		} else {
			subPopup.labels = new String[TT365.cityCodes.size()];
			for (int i = 1; i < TT365.cityCodes.size(); i++) {
				subPopup.labels[i] = (String) TT365.cityCodes.get(i);
			}
		}
		subPopup.labels[0] = "不限";

		if (selectedImage == null) {
			selectedImage = new BitmapHolder();
			BitmapHolder.loadFromAssets(selectedImage, TT365.mainView.getResources().getAssets(), "images/selected.png", 1);
		}
		hintChecked = AutoSearchFlag.isAutoSearchEnabled();

		// Example: with a lineHeight of 18, checkSize = 90/9 = 10 and checkHeight = 20/3 = 6.
		checkSize = ChatLayout.lineHeight * 5 / 9;
		checkHeight = (checkSize * 2) / 3;
	}

	/**
	 * Routes a new touch in priority order: an open subPopup when the touch is inside it, then an
	 * open typePopup, then the row area, then the footer buttons. A touch outside an open
	 * typePopup closes both popups, clears the selection and is not used any further.
	 */
	public void onTouchDown(int x, int y) {
		this.pressed = true;
		// Reset touchActive and dragStarted on new touch
		this.touchActive = false;
		this.dragStarted = false;
		this.touchX = x;
		this.lastTouchY = y;
		if (this.subPopup != null && this.subPopup.dragging && this.subPopup.contains(x, y)) {
			this.subPopup.onTouchDown(x, y);
			return;
		}
		if (this.typePopup != null && this.typePopup.dragging) {
			if (this.typePopup.contains(x, y)) {
				this.typePopup.onTouchDown(x, y);
			} else {
				this.selectedIndex = -1;
				this.typePopup.dragging = false;
				this.subPopup.dragging = false;
				drawToSurface();
			}
			return;
		}

		TT365.panelTouched = true;

		if (TT365.surfaceView.playing) {
			TT365.mainView.pause2();
		}
		// A finished text edit is stored before any new field is selected. When it returns true,
		// the whole panel is repainted instead of a single field.
		boolean needRefresh = consumeTextInput();

		// This is the row area, between the bottom of the header and the top of the footer.
		if (y >= this.bounds.top + this.headerHeight && y < this.bounds.top + this.bounds.height - this.footerHeight) {
			if (hintArea.containsPoint(x, y)) {
				// Toggles the checkbox and returns without registering with touchHandler, so this
				// touch cannot scroll.
				this.hintChecked = !this.hintChecked ? true : false;
				drawToSurface();
				return;
			}
			for (int i = 0; i < this.fieldBoxes.length; i++) {
				// The hit test reaches 18 pixels past the right edge of each box, the same as in
				// onRelease.
				if (x > this.fieldBoxes[i].left && x < this.fieldBoxes[i].left + this.fieldBoxes[i].width + 18
						&& y > this.fieldBoxes[i].top && y < this.fieldBoxes[i].top + this.fieldBoxes[i].height) {
					this.selectedIndex = i;
					// A full repaint follows anyway when needRefresh is set, so the partial
					// repaint is skipped.
					if (!needRefresh) {
						invalidateField(i, true);
					}
					break;
				}
			}
			if (needRefresh)
				drawToSurface();

			// Register for touch polling via touchHandler
			this.touchActive = true;
			// From here on, moves and the release arrive through touchHandler as events for onDrag
			// and onRelease.
			TT365.touchHandler.reset(this);
			return;
		} else if (y >= this.bounds.top + this.headerHeight) {
			if (this.confirmButton.containsPoint(x, y)) {
				this.confirmButton.disabled = true;
				this.confirmButton.drawToSurface();
			} else if (this.cancelButton.containsPoint(x, y)) {
				this.cancelButton.disabled = true;
				this.cancelButton.drawToSurface();
			}
		}
		if (needRefresh) {
			drawToSurface();
		}
	}

	/**
	 * Marks the layout dirty only when a value actually changes, so repeated calls with the same
	 * frame do not force a new layout.
	 */
	public void setBounds(int x, int y, int w, int h) {
		if (this.bounds.left != x || this.bounds.top != y || this.bounds.width != w || this.bounds.height != h) {
			this.bounds.left = x;
			this.bounds.top = y;
			this.bounds.width = w;
			this.bounds.height = h;
			this.layoutDirty = true;
		}
	}

	@Override
	public void onItemClick(int selectedIndex, String label, Object sourceView) {
		try {
			if (sourceView == this.typePopup) {
				if (this.selectedIndex == 1) {
					this.categoryIndex = selectedIndex;
					if (this.categoryIndex > 0 && this.groupId != null && this.groupId.length() > 0) {
						showGroupIdHint();
					}
				} else if (this.selectedIndex == 2) {
					this.locationIndex = selectedIndex;
					// Cities belong only to location entry 1, so any other choice clears the city.
					if (selectedIndex != 1) {
						this.subIndex = 0;
					}
					if (this.locationIndex > 0 && this.groupId != null && this.groupId.length() > 0) {
						showGroupIdHint();
					}
				}
				if (selectedIndex == 1 && this.selectedIndex == 2) {
					this.typePopup.hoverRow = 1;
					release2();
					this.subPopup.redraw();
				} else {
					reset();
					this.selectedIndex = -1;
					drawToSurface();
				}
			} else if (sourceView == this.subPopup) {
				// The city is stored only while the location field is active. Both popups then
				// close.
				if (this.selectedIndex == 2) {
					this.subIndex = selectedIndex;
				}
				reset();
				this.selectedIndex = -1;
				drawToSurface();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Draws the whole panel.
	 */
	@Override
	public void draw(Canvas canvas) {
		// Paints the background and header, then the clipped scrollable rows and scrollbar, then
		// the footer buttons, then any open popups on top. The layout block runs only when
		// layoutDirty is set.
		try {
			if (this.layoutDirty) {
				this.layoutDirty = false;

				this.headerHeight = lineHeightBelow1 + 7;

				this.rowHeight = ChatLayout.lineHeight;
				// Example with a lineHeight of 18: buttonW 54, buttonH 27, footerHeight 36,
				// spacing 36, so both buttons and the spacing take 144. For a width of 300,
				// remaining is 156 and 78 >= 36, so pad is 78 and gap is 36. For a width of 180,
				// 18 < 36, so pad and gap are both (180-108)/3 = 24.
				int buttonW = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
				int buttonH = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				this.footerHeight = buttonH + ChatLayout.lineHeight / 2;
				int buttonY = this.bounds.top + this.bounds.height - this.footerHeight
						+ (this.footerHeight - buttonH) / 2;
				int buttonSpacing = ChatLayout.lineHeight * 2;
				int totalButtonsW = buttonW * 2 + buttonSpacing;
				int remaining = this.bounds.width - totalButtonsW;
				int pad;
				int gap;
				if (remaining / 2 >= buttonSpacing) {
					pad = remaining / 2;
					gap = buttonSpacing;
				} else {
					pad = (this.bounds.width - buttonW * 2) / 3;
					gap = pad;
				}
				if (pad < 2)
					pad = 2;
				int btnLeft = this.bounds.left + pad;
				this.confirmButton.setBounds(btnLeft, buttonY, buttonW, buttonH);
				this.cancelButton.setBounds(btnLeft + buttonW + gap, buttonY, buttonW, buttonH);

				int totalRows = 5;
				// Example: with a lineHeight of 18 and a lineHeightBelow1 of 16, contentHeight =
				// 5*36 + 5*16 = 260.
				this.contentHeight = totalRows * (ChatLayout.lineHeight + this.rowHeight) + totalRows * lineHeightBelow1;
			}

			// The REPLACE with the whole screen widens the clip to the full screen before the header
			// is painted.
			canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

			Paint sizePaint = ChatLayout.sizePaint;
			Paint paint16 = ChatLayout.paintBelow1;

			sizePaint.setARGB(255, 255, 255, 255);
			RectF rr = new RectF(this.bounds.left, this.bounds.top,
					this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height);
			// White rounded panel first, then the header bar inset by one pixel so the rounded
			// edge stays visible.
			canvas.drawRoundRect(rr, 3, 3, sizePaint);

			sizePaint.setARGB(255, 0, 134, 132);
			canvas.drawRect(this.bounds.left + 1, this.bounds.top + 1, this.bounds.left + this.bounds.width - 1,
					this.bounds.top + this.headerHeight, sizePaint);

			paint16.setARGB(255, 0, 0, 0);
			canvas.drawText("请设置查找条件：", this.bounds.left + 5,
					this.bounds.top
							+ (this.headerHeight
									- lineHeightBelow1) / 2 + ascentBelow1 + 1,
					paint16);

			// Limits drawing to the row area so that scrolled rows cannot paint over the header or
			// footer.
			canvas.clipRect(this.bounds.left, this.bounds.top + this.headerHeight, this.bounds.left + this.bounds.width,
					this.bounds.top + this.bounds.height - this.footerHeight, Region.Op.INTERSECT);

			int labelLeft = this.bounds.left + 3;
			int fieldW = labelLeft;

			sizePaint.measureText("个性");
			// colonW is the width of the widest label. Each label is spaced out to that width, and
			// gap1 also covers the colon, so every field starts at the same x.
			int colonW = (int) sizePaint.measureText("群所在地") + 1;
			int gap1 = (int) sizePaint.measureText("群所在地：") + 1;
			sizePaint.measureText("一二三四五六七八九十一二三");
			paint16.measureText("个性");
			paint16.measureText("个性的");
			sizePaint.measureText("165cm");

			// Works out to bounds.width - 3 - gap1 - 10 - lineHeight, leaving a margin at the
			// right edge.
			int fieldWidth = this.bounds.left + this.bounds.width - labelLeft - gap1 - 10 - ChatLayout.lineHeight;
			int fieldH = ChatLayout.lineHeight;
			// The first row starts one rowHeight below the header. A negative scrollOffset18 moves
			// all rows up.
			int rowY = this.bounds.top + this.scrollOffset18 + this.headerHeight + this.rowHeight;

			// === Row 0: 群 ID ===
			int textY = rowY + ascent;
			sizePaint.setARGB(255, 0, 0, 0);
			TT365.drawSpacedText(canvas, sizePaint, "群  ID", fieldW, textY, colonW);
			canvas.drawText("：", fieldW + colonW, textY, sizePaint);
			// Each hit box reaches 5 pixels above and below the text line, which makes it easier
			// to tap.
			HitBox.setBounds(this.fieldBoxes[0], labelLeft + gap1 - 3, rowY - 5, fieldWidth, fieldH + 10);
			drawField(canvas, 0, false);

			// === Row 1: 群类别 ===
			rowY += (ChatLayout.lineHeight + this.rowHeight);
			textY = rowY + ascent;
			sizePaint.setARGB(255, 0, 0, 0);
			TT365.drawSpacedText(canvas, sizePaint, "群类别", fieldW, textY, colonW);
			canvas.drawText("：", fieldW + colonW, textY, sizePaint);
			HitBox.setBounds(this.fieldBoxes[1], labelLeft + gap1 - 3, rowY - 5, colonW, fieldH + 10);
			// Widens the group ID box by the arrow size plus 10 after it has been drawn. The wider
			// box is then used by hit tests and later single-field repaints.
			this.fieldBoxes[0].width = this.fieldBoxes[0].width + this.checkSize + 10;
			drawField(canvas, 1, false);

			// === Row 2: 群所在地 ===
			rowY += (ChatLayout.lineHeight + this.rowHeight);
			textY = rowY + ascent;
			sizePaint.setARGB(255, 0, 0, 0);
			TT365.drawSpacedText(canvas, sizePaint, "群所在地", fieldW, textY, colonW);
			canvas.drawText("：", fieldW + colonW, textY, sizePaint);
			HitBox.setBounds(this.fieldBoxes[2], labelLeft + gap1 - 3, rowY - 5,
					fieldWidth - 10 - this.checkSize, fieldH + 10);
			// Shrunk and then widened by the same amount, so the hit area covers the arrow.
			// drawField subtracts the same amount again when outlining this field.
			this.fieldBoxes[2].width = this.fieldBoxes[2].width + this.checkSize + 10;
			drawField(canvas, 2, false);

			// === Row 3: 关键词 ===
			rowY += (ChatLayout.lineHeight + this.rowHeight);
			textY = rowY + ascent;
			sizePaint.setARGB(255, 0, 0, 0);
			TT365.drawSpacedText(canvas, sizePaint, "关键词", fieldW, textY, colonW);
			canvas.drawText("：", fieldW + colonW, textY, sizePaint);
			HitBox.setBounds(this.fieldBoxes[3], labelLeft + gap1 - 3, rowY - 5, fieldWidth, fieldH + 10);
			drawField(canvas, 3, false);

			// === Row 4: 群标题 ===
			rowY += (ChatLayout.lineHeight + this.rowHeight);
			textY = rowY + ascent;
			sizePaint.setARGB(255, 0, 0, 0);
			TT365.drawSpacedText(canvas, sizePaint, "群标题", fieldW, textY, colonW);
			canvas.drawText("：", fieldW + colonW, textY, sizePaint);
			HitBox.setBounds(this.fieldBoxes[4], labelLeft + gap1 - 3, rowY - 5, fieldWidth, fieldH + 10);
			drawField(canvas, 4, false);

			// === Hint checkbox + text ===
			rowY += (ChatLayout.lineHeight + this.rowHeight);
			// The checkbox sits one small line height below where a sixth row would start.
			int hintY = rowY + lineHeightBelow1;

			if (selectedImage.bitmap != null) {
				// The checkbox is at least 16 pixels square.
				int checkSZ = ChatLayout.lineHeight < 16 ? 16 : ChatLayout.lineHeight;

				int boxX = this.bounds.left + 8;
				paint16.setARGB(255, 0, 0, 255);
				paint16.setStyle(Paint.Style.STROKE);
				canvas.drawRect(boxX, hintY, boxX + checkSZ, hintY + checkSZ, paint16);
				paint16.setStyle(Paint.Style.FILL);

				if (this.hintChecked) {
					selectedImage.drawable.setBounds(boxX + 2, hintY + 2, boxX + checkSZ - 2, hintY + checkSZ - 2);
					selectedImage.drawable.draw(canvas);
				}

				int hintTextX = this.bounds.left + 8 + checkSZ + 8;
				int hintTextY = hintY + (checkSZ - lineHeightBelow1) / 2 + ascentBelow1;
				paint16.setARGB(255, 0, 0, 0);
				canvas.drawText("以后群查找前自动弹出此设置", hintTextX, hintTextY, paint16);

				// Tap area reaching 10 pixels above and below the box, from the panel's left edge
				// to 10 pixels past the end of the text.
				this.hintArea.top = hintY - 10;
				this.hintArea.height = checkSZ + 20;
				this.hintArea.left = this.bounds.left;
				this.hintArea.width = ((int) paint16.measureText("以后群查找前自动弹出此设置") + 16 + checkSZ) + 10;
			}

			// === Scrollbar ===
			if (this.contentHeight > 0 && this.contentHeight > this.bounds.height - this.headerHeight - this.footerHeight) {
				int scrollBarH = -this.scrollOffset18;
				int visH = this.bounds.height - this.headerHeight - this.footerHeight;
				int thumbH = (visH * visH) / this.contentHeight;
				int thumbOffset = (scrollBarH * visH) / this.contentHeight;
				int colWidth = TT365.getColumnCount();
				sizePaint.setARGB(255, 0, 64, 0);
				canvas.drawRect(this.bounds.left + this.bounds.width - 1 - colWidth, this.bounds.top + this.headerHeight + thumbOffset,
						this.bounds.left + this.bounds.width - 1, this.bounds.top + this.headerHeight + thumbOffset + thumbH, sizePaint);
			}

			// Clears the row clip so the footer and popups can be drawn anywhere.
			canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			sizePaint.setARGB(255, 192, 192, 192);
			canvas.drawRect(this.bounds.left + 1, this.bounds.top + this.bounds.height - this.footerHeight - 1,
					this.bounds.left + this.bounds.width - 1, this.bounds.top + this.bounds.height - 1, sizePaint);

			this.confirmButton.draw(canvas);
			this.cancelButton.draw(canvas);

			// Popups are drawn last so they cover the rows and the footer.
			if (this.typePopup != null && this.typePopup.dragging) {
				this.typePopup.draw(canvas);
			}
			if (this.subPopup != null && this.subPopup.dragging) {
				this.subPopup.draw(canvas);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onDrag(Layout event) {
		if (this.touchActive && this.contentHeight > this.bounds.height - this.headerHeight - this.footerHeight) {
			int dy = event.top - this.lastTouchY;
			if (dy != 0) {
				if (!this.dragStarted) {
					int abs = dy < 0 ? -dy : dy;
					if (abs < ChatLayout.lineHeight)
						return;
					this.selectedIndex = -1;
					this.dragStarted = true;
				}
				this.lastTouchY = event.top;
				int newOffset = this.scrollOffset18 + dy;
				// Example: visible 200, contentHeight 260, offset -50 and dy -20 give -70. Since
				// 200+70 > 260, the offset is clamped to -60.
				if (newOffset > 0)
					newOffset = 0;
				else if (this.bounds.height - this.headerHeight - this.footerHeight - newOffset > this.contentHeight)
					newOffset = this.bounds.height - this.headerHeight - this.footerHeight - this.contentHeight;
				if (this.scrollOffset18 != newOffset) {
					this.scrollOffset18 = newOffset;
					drawToSurface();
				}
			}
		}
	}

	@Override
	public void onRelease(Layout event) {
		this.pressed = false;
		if (this.dragStarted) {
			this.touchActive = false;
			this.dragStarted = false;
			return;
		}
		this.touchActive = false;
		this.dragStarted = false;
		int prevField = this.selectedIndex;
		// With no field pressed, or after the checkbox was toggled, there is nothing to act on.
		if (this.selectedIndex == -1) return;
		{
			int clickX = event.left;
			int clickY = event.top;

			int hitIdx = -1;
			for (int i = 0; i < this.fieldBoxes.length; i++) {
				if (clickX > this.fieldBoxes[i].left && clickX < this.fieldBoxes[i].left + this.fieldBoxes[i].width + 18
						&& clickY > this.fieldBoxes[i].top && clickY < this.fieldBoxes[i].top + this.fieldBoxes[i].height) {
					hitIdx = i;
					break;
				}
			}
			if (this.selectedIndex != hitIdx) {
				this.selectedIndex = -1;
				invalidateField(prevField, true);
				return;
			}

			if (this.selectedIndex == 1 || this.selectedIndex == 2) {
				int fldX = this.fieldBoxes[this.selectedIndex].left;
				int fldWidth = this.fieldBoxes[this.selectedIndex].width;
				try {
					// The popup opens 15 pixels to the right of the field.
					int popupX = fldX + fldWidth + 15;
					// Any open popup is closed before the list is rebuilt.
					reset();
					if (this.selectedIndex != -1) {
						int popupRowH = ChatLayout.lineHeight + ChatLayout.lineHeight;
						this.typePopup.setRowHeight(popupRowH);
						this.typePopup.scrollOffset = 0;
						this.typePopup.enabled = true;

						if (this.selectedIndex == 1) {
							this.typePopup.labels = this.categoryNames;
							this.typePopup.hoverRow = this.categoryIndex;
						} else if (this.selectedIndex == 2) {
							// Built like the city list in the constructor: slot 0 becomes the
							// no-limit label, and the copy starts at 1.
							if (TT365.countryCodes.size() <= 0) {
								this.typePopup.labels = new String[1];
							} else {
								this.typePopup.labels = new String[TT365.countryCodes.size()];
								for (int i4 = 1; i4 < TT365.countryCodes.size(); i4++) {
									this.typePopup.labels[i4] = (String) TT365.countryCodes.get(i4);
								}
							}
							this.typePopup.labels[0] = "不限";
							this.typePopup.hoverRow = this.locationIndex;
						}

						// Example: 20 labels with a row height of 36 give 20*36 + 5 = 725 before
						// clamping.
						int listH = this.typePopup.labels.length * popupRowH + 5;
						Paint sp5 = ChatLayout.paintBelow1;
						int maxTextW = 70;
						for (int i5 = 0; i5 < this.typePopup.labels.length; i5++) {
							// Each label needs three line heights plus its text width, and the
							// popup is at least 70 wide.
							int tw5 = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight + (int) sp5.measureText(this.typePopup.labels[i5]);
							if (maxTextW < tw5)
								maxTextW = tw5;
						}
						// The popup starts a fifth of its height above the tap point. listH is
						// clamped to the row area first, so the final clamp to minY cannot push
						// the list past maxY.
						int popupY = clickY - listH / 5;
						int minY = this.bounds.top + this.headerHeight + 1;
						int maxY = (this.bounds.top + this.bounds.height) - this.footerHeight - 1;
						if (popupX + maxTextW > this.bounds.left + this.bounds.width)
							popupX = this.bounds.left + this.bounds.width - maxTextW;
						if (popupX < this.bounds.left)
							popupX = this.bounds.left;
						// If the list is still too wide after the left clamp, it takes the full
						// panel width.
						int popupW = popupX + maxTextW > this.bounds.left + this.bounds.width ? this.bounds.width : maxTextW;
						if (listH > maxY - minY)
							listH = maxY - minY;
						if (popupY < minY)
							popupY = minY;
						if (popupY + listH > maxY)
							popupY = maxY - listH;
						if (popupY < minY)
							popupY = minY;
						this.typePopup.setBounds(popupX, popupY, popupW, listH);
						this.typePopup.dragging = true;
						// When location entry 1 is already chosen, the city list opens beside it
						// at once.
						if (this.selectedIndex == 2 && this.typePopup.hoverRow == 1) {
							release2();
						}
					}
				} catch (Throwable t) {
					Log.i("KKK", "ex1=" + t.toString());
					t.printStackTrace();
				}
			} else if (this.selectedIndex == 0 || this.selectedIndex == 3 || this.selectedIndex == 4) {
				// Fields 0, 3 and 4 take text; the answer arrives through consumeTextInput when
				// completedInputId matches InputIds.settingsField.
				TT365.keyboardCallback = this;
				TT365.settingsScreen.focusIndex = this.selectedIndex; // the box opens over this panel's field
				TT365.settingsScreen.fieldBounds = this.fieldBoxes;
				TT365.settingsScreen.firstFieldText = this.groupId;
				TT365.settingsScreen.fourthFieldText = this.keywordText;
				TT365.settingsScreen.fifthFieldText = this.groupTitle;
				// Returns without repainting. selectedIndex stays set, so consumeTextInput knows
				// which field the typed text belongs to.
				TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.settingsField);
				TT365.mainView.release();
				return;
			}
			// Reached for the category and location fields. The field is repainted with its
			// outline and arrow.
			invalidateField(prevField, true);
			this.typePopup.redraw();
			if (this.subPopup != null && this.subPopup.dragging) {
				this.subPopup.redraw();
			}
		}
	}

	public void forwardTouchMove(int x, int y) {
		// Ends a touch. An active popup gets the release first, then a pressed button is released
		// and its action fires only if the touch ends inside it, so sliding off cancels. Otherwise
		// an event with flags 2 is queued for touchHandler.
		if (this.subPopup != null && this.subPopup.dragging && this.subPopup.touching) {
			this.subPopup.onRelease(x, y);
		} else if (this.typePopup != null && this.typePopup.dragging && this.typePopup.touching) {
			this.typePopup.onRelease(x, y);
		} else if (this.confirmButton.disabled) {
			this.confirmButton.disabled = false;
			this.confirmButton.drawToSurface();
			if (this.confirmButton.containsPoint(x, y) && this.changeListener != null) {
				this.changeListener.release2();
			}
		} else if (this.cancelButton.disabled) {
			this.cancelButton.disabled = false;
			this.cancelButton.drawToSurface();
			if (this.cancelButton.containsPoint(x, y) && this.changeListener != null) {
				this.changeListener.reset();
			}
		} else if (this.touchActive) {
			Layout event = new Layout();
			event.flags = 2;
			event.left = x;
			event.top = y;
			TT365.touchHandler.enqueue(event);
		}
	}

	public void forwardTouchDown(int x, int y) {
		// Passes the position to an active popup's onDrag, or otherwise queues an event with flags
		// 1 for touchHandler while the panel owns the touch.
		try {
			if (this.subPopup != null && this.subPopup.dragging && this.subPopup.touching) {
				this.subPopup.onDrag(x, y);
			} else if (this.typePopup != null && this.typePopup.dragging && this.typePopup.touching) {
				this.typePopup.onDrag(x, y);
			} else if (this.touchActive) {
				Layout event = new Layout();
				event.flags = 1;
				event.left = x;
				event.top = y;
				TT365.touchHandler.enqueue(event);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Invalidates only a single input field region.
	 */
	private void invalidateField(int index, boolean force) {
		// Locks only the field's rectangle on the mainView holder and redraws that field over a
		// white fill. The canvas is posted only when the lock succeeded.
		Canvas canvas = null;
		boolean posted = true;
		try {
			Rect rect = new Rect(fieldBoxes[index].left, fieldBoxes[index].top,
					fieldBoxes[index].left + fieldBoxes[index].width, fieldBoxes[index].top + fieldBoxes[index].height);
			canvas = TT365.mainView.holder.lockCanvas(rect);
			if (canvas != null) {
				try {
					drawField(canvas, index, true);
				} catch (Throwable t) {
				}
			} else {
				posted = false;
			}
		} catch (Throwable t) {
			posted = false;
		}
		if (posted) {
			try {
				TT365.mainView.holder.unlockCanvasAndPost(canvas);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Draws a single field value.
	 */
	private void drawField(Canvas canvas, int index, boolean clearFirst) {
		Paint paint = ChatLayout.sizePaint;
		int textY = fieldBoxes[index].top + (fieldBoxes[index].height - ChatLayout.lineHeight) / 2 + ascent;
		// The location shows the country name, plus the city after a space when subIndex > 0.
		// Example: locationIndex 3 and subIndex 2 give countryCodes[3] + " " + cityCodes[2].
		String value = null;
		if (index == 0) {
			value = groupId;
		} else if (index == 1) {
			value = categoryNames[categoryIndex];
		} else if (index == 2) {
			if (locationIndex <= 0) {
				value = "不限";
			} else {
				value = (String) TT365.countryCodes.get(locationIndex);
				if (subIndex > 0) {
					value = value + " " + (String) TT365.cityCodes.get(subIndex);
				}
			}
		} else if (index == 3) {
			value = keywordText;
		} else if (index == 4) {
			value = groupTitle;
		}
		if (value != null) {
			if (clearFirst) {
				paint.setARGB(255, 255, 255, 255);
				canvas.drawRect(fieldBoxes[index].left, fieldBoxes[index].top, fieldBoxes[index].left
						+ fieldBoxes[index].width, fieldBoxes[index].top + fieldBoxes[index].height, paint);
			}
			paint.setARGB(255, 0, 0, 0);
			canvas.drawText(value, fieldBoxes[index].left + 3, textY, paint);

			// Fields 0, 3 and 4 are always outlined. For the other indices, the outline goes to
			// the selected field's box, narrowed by the arrow width plus 10 so that it stops
			// before the arrow.
			if (this.selectedIndex != -1 || index == 0 || index == 3 || index == 4) {
				int selFld = this.selectedIndex;
				if (index == 0 || index == 3 || index == 4)
					selFld = index;
				int selWidth = fieldBoxes[selFld].width;
				if (!(selFld == 0 || selFld == 3 || selFld == 4))
					selWidth -= this.checkSize + 10;

				paint.setARGB(255, 0, 132, 132);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(fieldBoxes[selFld].left, fieldBoxes[selFld].top, fieldBoxes[selFld].left + selWidth,
						fieldBoxes[selFld].top + fieldBoxes[selFld].height, paint);
				paint.setStyle(Paint.Style.FILL);
			}
			if (this.selectedIndex != -1 && (this.selectedIndex == 1 || this.selectedIndex == 2)) {
				int arrowSize = this.checkSize + 4;
				int arrowY = fieldBoxes[this.selectedIndex].top + (fieldBoxes[this.selectedIndex].height - arrowSize) / 2;
				this.checkMark.arrowWidth = this.checkSize;
				this.checkMark.arrowHeight = this.checkHeight;
				this.checkMark.setBounds(fieldBoxes[this.selectedIndex].left + fieldBoxes[this.selectedIndex].width - 10 - this.checkSize + 2, arrowY, arrowSize, arrowSize);
				// The arrow looks pressed while a finger is down and no popup is open.
				if (this.pressed && (this.typePopup == null || !this.typePopup.dragging)) {
					this.checkMark.pressed = true;
				} else {
					this.checkMark.pressed = false;
				}
				this.checkMark.drawButton(canvas);
			}
		}
	}

	/**
	 * Cancels any active popup dragging.
	 */
	private boolean reset() {
		// Closes both popups and reports whether either was open. The calls in this class ignore
		// the result.
		boolean handled = false;
		if (this.typePopup != null && this.typePopup.dragging) {
			this.typePopup.dragging = false;
			handled = true;
		}
		if (this.subPopup != null && this.subPopup.dragging) {
			this.subPopup.dragging = false;
			handled = true;
		}
		return handled;
	}

	/**
	 * Positions and shows the sub-popup alongside a parent ScrollableList.
	 */
	private void release2() {
		try {
			// The city list sits 1 pixel to the right of typePopup, centred on a point 1.5 rows
			// below typePopup's top, which is the middle of row 1.
			int x = this.typePopup.bounds.left + this.typePopup.bounds.width + 1;
			int y = this.typePopup.bounds.top + 2 + this.typePopup.getRowHeight() * 3 / 2;
			int rowH = ChatLayout.lineHeight + ChatLayout.lineHeight;
			this.subPopup.setRowHeight(rowH);
			this.subPopup.scrollOffset = 0;
			this.subPopup.enabled = true;
			this.subPopup.hoverRow = this.subIndex;
			int popupH = this.subPopup.labels.length * rowH + 5;
			int maxLen = 70;
			Paint sp = ChatLayout.paintBelow1;
			for (int i = 0; i < this.subPopup.labels.length; i++) {
				// Each label needs two line heights plus its text width, and the list is at least
				// 70 wide.
				int tw = ChatLayout.lineHeight * 2 + (int) sp.measureText(this.subPopup.labels[i]);
				if (maxLen < tw)
					maxLen = tw;
			}
			if (x + maxLen > this.bounds.left + this.bounds.width - 2)
				x = this.bounds.left + this.bounds.width - 2 - maxLen;
			int minY;
			// A list too tall for the row area is cut to that height minus 2 and pinned just under
			// the header. Otherwise it is centred on y, but not above the header.
			if (popupH >= this.bounds.height - this.headerHeight - this.footerHeight - 2) {
				popupH = this.bounds.height - this.headerHeight - this.footerHeight - 2;
				minY = this.bounds.top + this.headerHeight + 1;
			} else {
				minY = y - popupH / 2;
				if (minY < this.bounds.top + this.headerHeight + 1)
					minY = this.bounds.top + this.headerHeight + 1;
			}
			this.subPopup.setBounds(x, minY, maxLen, popupH);
			this.subPopup.dragging = true;
		} catch (Throwable t) {
			Log.i("KKK", "ex1=" + t.toString());
			t.printStackTrace();
		}
	}

	/**
	 * Processes any pending keyboard input.
	 */
	@Override
	public void tick() {
		// Polled regularly. When finished input was consumed, mainView.isReady2 is called.
		if (consumeTextInput()) {
			TT365.mainView.isReady2();
		}
	}

	@Override
	public void drawToSurface() {
		try {
			// Paints only once frameCounter has reached minFrames or maxFrames. Before stage 3, it
			// calls isReady2 instead of drawing.
			if (TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames
					|| TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {
				if (!(TT365.surfaceView.stage >= 3)) {
					TT365.surfaceView.isReady2();
				} else {
					Canvas canvas = null;
					boolean posted = false;
					try {
						// Locks only the panel's rectangle on the surfaceView holder. The canvas
						// is posted only when the lock succeeded.
						Rect rect = new Rect(this.bounds.left, this.bounds.top,
								this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height);
						canvas = TT365.surfaceView.holder.lockCanvas(rect);
						if (canvas != null) {
							posted = true;
							draw(canvas);
						}
					} catch (Throwable t) {
					}
					if (posted) {
						try {
							TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
						} catch (Throwable t) {
						}
					}
				}
			}
		} catch (Throwable t) {
		}
	}

	private boolean consumeTextInput() {
		// Any positive completedInputId is consumed: the keyboard callback is cleared, an "N"
		// event is posted, and the method returns true. Text is stored, trimmed, only for
		// InputIds.settingsField, in the field named by selectedIndex.
		boolean needRefresh = false;
		if (TT365.completedInputId > 0) {
			if (TT365.completedInputId == InputIds.settingsField) {
				if (this.selectedIndex == 0) {
					this.groupId = TT365.inputField.getText().toString();
					if (this.groupId != null)
						this.groupId = this.groupId.trim();
				} else if (this.selectedIndex == 3) {
					this.keywordText = TT365.inputField.getText().toString();
					if (this.keywordText != null)
						this.keywordText = this.keywordText.trim();
				} else if (this.selectedIndex == 4) {
					this.groupTitle = TT365.inputField.getText().toString();
					if (this.groupTitle != null)
						this.groupTitle = this.groupTitle.trim();
				}
				// The notice is shown when the group ID is non-empty and another condition is set.
				// Which conditions are checked depends on the field just edited.
				if (this.groupId != null && this.groupId.length() > 0) {
					if (this.selectedIndex == 0) {
						if (this.categoryIndex != 0) {
							needRefresh = true;
						} else if (this.locationIndex != 0) {
							needRefresh = true;
						} else if (this.keywordText != null && this.keywordText.length() > 0) {
							needRefresh = true;
						} else if (this.groupTitle != null && this.groupTitle.length() > 0) {
							needRefresh = true;
						}
					} else if (this.selectedIndex == 3) {
						if (this.groupTitle != null && this.groupTitle.length() > 0) {
							needRefresh = true;
						}
					} else if (this.selectedIndex == 4) {
						if (this.keywordText != null && this.keywordText.length() > 0) {
							needRefresh = true;
						}
					}
				}
			}
			TT365.keyboardCallback = null;
			TT365.mainView.postEvent("TT_InputE", "N");
			if (needRefresh) {
				showGroupIdHint();
			}
			return true;
		}
		return false;
	}

	/**
	 * Opens a notice dialog that, with a group ID set, the search uses only the group ID and the
	 * other conditions have no effect.
	 */
	private static void showGroupIdHint() {
		TT365.mainView.showDialog(
				"在设置了群ID的情况下，只按群ID进行查找，其它查询条件都不起作用！", 0, null);
	}
}
