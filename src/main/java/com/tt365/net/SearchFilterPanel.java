/*
 * Shows a panel where the user sets search conditions (gender, marital status, age and height
 * ranges, residence, ancestral home, education, industry, blood type and user name) and then
 * confirms or cancels. Each draw pass paints the rows and records every value cell's hit box in
 * cells; onPress and onRelease(Layout) use those boxes to pick a row. Picking a list row opens
 * mainDropdown filled with that row's options, and entry 1 of either location row also opens
 * subDropdown with the city list. onItemClick stores the chosen index back into the matching field
 * and closes the lists. Drags and taps are queued to the event handler as Layout events, and the
 * name row hands off to the shared text input, whose text tick and commitNameInput copy back.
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
import com.tt365.ScrollListener;
import com.tt365.Startable;
import com.tt365.TT365;
import com.tt365.Tickable;
import com.tt365.CellView;
import com.tt365.storage.NearbyAutoFlag;
import com.tt365.storage.SearchAutoFlag;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

final public class SearchFilterPanel extends ChatLayout implements Tickable, ItemClickListener, ScrollListener {
	/**
	 * Passed unchanged to both buttons and both lists as their style.
	 */
	public int          style2      = 0;
	/**
	 * 1 or 2 chooses which stored auto flag sets reminderChecked and which label the check box
	 * shows; any other value gives an empty label.
	 */
	public int          panelMode   = 0;
	public boolean      pendingClose = false;
	/**
	 * Vertical space between rows; each layout pass in draw resets it to lineHeight.
	 */
	public int          rowGap      = 15;
	/**
	 * Vertical scroll of the row area, added to every row's y in draw; onDrag(Layout) keeps it
	 * between (visible height - contentHeight) and 0.
	 */
	public int          scrollOffset16 = 0;
	/**
	 * Pointer position at the last press; onDrag(Layout) moves touchY along so each drag step is
	 * measured from the previous one.
	 */
	public int          touchX      = 0;
	public int          touchY      = 0;
	/**
	 * Index into cells of the pressed row or the row whose list is open, -1 when none; 0 to 10
	 * open option lists, 11 is the name row.
	 */
	public int          selectedRow = -1;
	public CellView     okButton = null;
	public CellView     cancelButton = null;
	/**
	 * Recomputed by the layout pass in draw from the font metrics.
	 */
	public int          titleHeight = 0;
	public int          footerHeight = 40;
	/**
	 * Total height of all rows plus the check box area; the scroll clamp and the scroll bar both
	 * compare it with the visible area.
	 */
	public int          contentHeight = 0;
	/**
	 * Size of the row arrow; the constructor derives both values from lineHeight.
	 */
	public int          controlWidth = 21;
	public int          controlInset = 14;
	/**
	 * Set by setBounds when the geometry changes and cleared by draw once it has recomputed the
	 * buttons and heights.
	 */
	public boolean      needsLayout  = true;
	/**
	 * Set by a press inside the row area; while true, moves and releases are queued as events, and
	 * onDrag(Layout) may scroll.
	 */
	public boolean      touchPending = false;
	/**
	 * Becomes true once a drag has moved a full line, so the following release ends the scroll
	 * instead of acting as a tap.
	 */
	public boolean      scrolling    = false;
	public com.tt365.util.Frame        bounds       = new com.tt365.util.Frame();
	/**
	 * Hit boxes rebuilt on every draw; draw sets only indexes 0 to 11, but the hit loops scan the
	 * whole array.
	 */
	public HitBox[]     cells        = new HitBox[20];
	public ArrowButton  align        = new ArrowButton(ArrowButton.DIR_RIGHT, 0);
	/**
	 * Hit region for the check box and its label, set by draw only when the icon bitmap is loaded.
	 */
	public com.tt365.util.Frame        reminderArea = new com.tt365.util.Frame();
	public  boolean      reminderChecked = false;
	/**
	 * Shared by every instance; the first constructor call loads it.
	 */
	private static BitmapHolder selectedIcon = null;
	public boolean      touchDown = false;

	public boolean      hasFocus = false;

	/**
	 * Gets release2 when OK is tapped and reset when Cancel is tapped.
	 */
	public Startable listener = null;

	/**
	 * Index 0 of each option array means no condition; the stored field is the chosen array index.
	 */
	public static String[] genderOptions    = new String[]{ "不限", "男", "女" };
	public static String[] maritalOptions   = new String[]{ "不限", "单身", "已婚", "离异" };
	public static String[] bloodTypeOptions = new String[]{ "不限", "A型", "B型", "O型", "AB型" };

	public static String[] educationOptions = new String[]{ "不限", "小学及以上", "初中及以上", "高中及以上", "中专及以上", "大专及以上", "大学及以上" };
	public static String[] industryOptions  = new String[]{ "不限", "计算机/互联网/通信", "生产/工艺/制造", "商业/服务业/个体经营", "金融/银行/投资/保险", "文化/广告/传媒", "娱乐/艺术/表演", "医疗/护理/制药", "律师/法务", "教育/培训", "公务员/事业单位", "学生", "其它" };



	/**
	 * Open while its dragging flag is true; draw, the touch handlers and reset all test that flag.
	 */
	public ScrollableList mainDropdown = null;
	public ScrollableList   subDropdown = null;

	/**
	 * Trimmed text from the name input; a non-empty name makes every other condition trigger
	 * showNameHint.
	 */
	public String       nameInput = "";

    /**
     * Each field uses 0 for no condition; ages are stored as years (17 to 61), heights as cm (159
     * to 190), and places as indexes into the country and city code lists.
     */
    public byte genderIndex = 0;
	public byte maritalIndex = 0;
	public int minAge = 0;
	public int maxAge = 0;
	public int minHeight = 0;
	public int maxHeight = 0;
	public int locationProvince = 0;
	public int locationCity     = 0;
    public int ancestralProvince = 0;
    public int ancestralCity     = 0;
	public int educationIndex = 0;
	public int industryIndex = 0;
	public int bloodTypeIndex = 0;

	public SearchFilterPanel(int mode, int style) {
		this.panelMode = mode;
		this.style2 = style;
		this.okButton = new CellView("确定", style);
		this.cancelButton = new CellView("取消", style);
		for (int i = 0; i < this.cells.length; i++) {
			this.cells[i] = new HitBox();
		}
		this.mainDropdown = new ScrollableList(1, this.lineHeight, style);
		this.mainDropdown.hoverRow = 0;
		this.mainDropdown.listener = this;
		this.mainDropdown.dragging = false;
		this.subDropdown = new ScrollableList(1, this.lineHeight, style);
		this.subDropdown.hoverRow = 0;
		this.subDropdown.listener = this;
		this.subDropdown.dragging = false;
		// the city sub-list is filled once from the loaded location lists
		TT365.loadLocationLists();
		// An empty city list still gets one slot, so the label at index 0 always has room.
		if (TT365.cityCodes.size() > 0)
			subDropdown.labels = new String[TT365.cityCodes.size()];
		else
			subDropdown.labels = new String[1];
		subDropdown.labels[0] = "不限";
		// Starting at 1 puts the no-condition label in place of city index 0, so label i matches
		// city index i.
		for (int i = 1; i < TT365.cityCodes.size(); i++)
			subDropdown.labels[i] = (String) TT365.cityCodes.get(i);
		// Loaded only once, because the holder is static.
		if (selectedIcon == null) {
			selectedIcon = new BitmapHolder();
			BitmapHolder.loadFromAssets(selectedIcon, TT365.mainView.getResources().getAssets(), "images/selected.png", 1);
		}
		// Mode 1 reads the search flag, mode 2 reads the nearby flag; other modes leave the box
		// unchecked.
		if (mode == 1)
			reminderChecked = SearchAutoFlag.isSearchAutoEnabled();
		else if (mode == 2)
			reminderChecked = NearbyAutoFlag.isNearbyAutoEnabled();
		// With lineHeight 30, the arrow is 12 wide and 8 tall.
		controlWidth = this.lineHeight * 2 / 5;
		controlInset = controlWidth * 2 / 3;
	}

	/**
	 * Requests a new layout only when a value really changes, so repeated calls with the same
	 * frame cost nothing.
	 */
	public void setBounds(int left, int top, int width, int height) {
		if (this.bounds.left != left || this.bounds.top != top || this.bounds.width != width || this.bounds.height != height) {
			this.bounds.left = left;
			this.bounds.top = top;
			this.bounds.width = width;
			this.bounds.height = height;
			this.needsLayout = true;
		}
	}

    /**
     * Picks the text for rowIndex from its field and draws it at the cell's left edge. While any
     * row is selected, or when rowIndex is 11, it also outlines the selected row's cell (or the
     * name cell) and, for a selected list row, draws its arrow.
     */
    private void drawRow(Canvas canvas, int rowIndex, boolean active) {
		String value = null;
		// Centres one text line in the cell: with top 100, height 40, lineHeight 30 and ascent 24,
		// the baseline is 100 + 5 + 24 = 129.
		int y = cells[rowIndex].top + (cells[rowIndex].height - lineHeight) / 2 + ascent;
		if (rowIndex == 0) {
			if (genderIndex <= 0)
				value = "不限";
			else if (genderIndex == 1)
				value = "男";
			else
				value = "女";
		} else if (rowIndex == 1) {
			if (maritalIndex <= 0)
				value = "不限";
			else if (maritalIndex == 1)
				value = "单身";
			else if (maritalIndex == 2)
				value = "已婚";
			else if (maritalIndex == 3)
				value = "离异";
		} else if (rowIndex == 2) {
			// 0 shows the no-condition label; for example 25 shows as "25岁".
			if (minAge <= 0)
				value = "不限";
			else
				value = minAge+"岁";
		} else if (rowIndex == 3) {
			if (maxAge <= 0)
				value = "不限";
			else
				value = maxAge+"岁";
		} else if (rowIndex == 4) {
			if (minHeight <= 0)
				value = "不限";
			else
				value = minHeight+"cm";
		} else if (rowIndex == 5) {
			if (maxHeight <= 0)
				value = "不限";
			else
				value = maxHeight+"cm";
		} else if (rowIndex == 6) {
			// The province index selects from countryCodes; the city is appended only when one is
			// set.
			if (locationProvince <= 0)
				value = "不限";
			else {
				value = (String) TT365.countryCodes.get(locationProvince);
				if (locationCity > 0) {
					value += " "+(String) TT365.cityCodes.get(locationCity);
				}
			}
		} else if (rowIndex == 7) {
			if (ancestralProvince <= 0)
				value = "不限";
			else {
				value = (String) TT365.countryCodes.get(ancestralProvince);
				if (ancestralCity > 0)
					value += " "+(String) TT365.cityCodes.get(ancestralCity);
			}
		} else if (rowIndex == 8) {
			value = SearchFilterPanel.educationOptions[educationIndex];
		} else if (rowIndex == 9) {
			value = SearchFilterPanel.industryOptions[industryIndex];
		} else if (rowIndex == 10) {
			value = SearchFilterPanel.bloodTypeOptions[bloodTypeIndex];
		} else if (rowIndex == 11) {
			value = this.nameInput;
		}
		if (value != null) {
			Paint p = sizePaint;
			sizePaint.setARGB(0xFF, 0, 0, 0);
			int offset = cells[rowIndex].left + 3;
			canvas.drawText(value, offset, y, p);
            // The outline is drawn around selectedRow's cell, not rowIndex's, so every row drawn
            // while a selection exists draws that same frame again.
            if (this.selectedRow != -1 || (rowIndex == 11)) {
				sizePaint.setStyle(Paint.Style.STROKE);
				sizePaint.setARGB(0xFF, 0x0, 0x84, 0x84);
int rowIndex2 = this.selectedRow;
if (rowIndex == 11)
	rowIndex2 = rowIndex;
int deltaX = 10;
// Age and height cells (rows 2 to 5) keep a 5 px margin before the arrow; the other rows keep 10
// px.
if (rowIndex2 >= 2 && rowIndex2 < 6)
	deltaX = 5;
				// The right edge stops controlWidth + deltaX short of the cell's end, which leaves
				// the arrow area outside the frame.
				canvas.drawRect(cells[rowIndex2].left, cells[rowIndex2].top, cells[rowIndex2].left + cells[rowIndex2].width - (controlWidth + deltaX), cells[rowIndex2].top + cells[rowIndex2].height, sizePaint);
				sizePaint.setStyle(Paint.Style.FILL);
				if (this.selectedRow == rowIndex && rowIndex != 11) {
					TT365 appXX = TT365.instance;
					// With left 50, width 80, controlWidth 12 and deltaX 10, x1 = 50 + 80 - 22 +
					// 10 - 0 = 118, and the arrow centre x2 is 124.
					int x1 = cells[rowIndex].left + cells[rowIndex].width - (controlWidth + deltaX) + deltaX - (10-deltaX)/2;
					int w1 = controlWidth;
					int x2 = x1 + w1/2;
					int y2 = cells[rowIndex].top;
					// The arrow is centred vertically: top + (height - controlInset) / 2.
					TT365.drawArrow(canvas, x2, y2 + (cells[rowIndex].height - controlInset) / 2, controlWidth, controlInset, this.selectedRow == rowIndex, 1);
				}
			}
		}
	}

	// shows the city sub-list next to the open main list
	private void release2() {
		// Reuses subDropdown, whose labels the constructor filled once, and only resizes and
		// repositions it.
		try {
			ScrollableList sl = this.subDropdown;
			// Left edge sits 1 px right of the main list; y2 is the middle of the main list's
			// second row (entry 1), which the sub-list is centred on.
			int x2 = this.mainDropdown.bounds.left + this.mainDropdown.bounds.width + 1;
			int y2 = this.mainDropdown.bounds.top + 2 + this.mainDropdown.getRowHeight() * 3 / 2;
			
			int rowHeight2 = this.lineHeight + this.lineHeight;
			sl.setRowHeight(rowHeight2);
			sl.scrollOffset = 0;
			sl.enabled = true;
			// Highlights the city already chosen for whichever location row is open.
			if (selectedRow == 6) {
				sl.hoverRow = locationCity;
			} else if (selectedRow == 7) {
				sl.hoverRow = ancestralCity;
			}
			// Height is one row per label plus 5; width is at least 70 and fits the widest label
			// plus two line heights of padding.
			int h2 = rowHeight2 * sl.labels.length;
			h2 += 5;
			int w2 = 70;
			Paint p = paintBelow1;
			for (int i = 0; i < sl.labels.length; i++) {
				int w0 = lineHeight * 2 + (int)p.measureText(sl.labels[i]);
				w2 = w2 >= w0 ? w2 : w0;
			}
			// Shifted left so the right edge stays 2 px inside the panel.
			if (x2 + w2 > this.bounds.left + this.bounds.width - 2)
				x2 = this.bounds.left + this.bounds.width - 2 - w2;
			int y3 = 0;
			// A list taller than the row area is cut to that height and pinned to its top;
			// otherwise it is centred on y2 but never above the row area. For example h2 200 and
			// y2 150 give 50, which is raised to the content top if that is lower.
			if (h2 >= this.bounds.height - this.titleHeight - this.footerHeight - 2) {
				h2 = this.bounds.height - this.titleHeight - this.footerHeight - 2;
				y3 = this.bounds.top + this.titleHeight + 1;
			} else {
				y3 = (y2 - h2 / 2);
				y3 = y3 >= this.bounds.top + this.titleHeight + 1 ? y3 : (this.bounds.top + this.titleHeight + 1);
			}
			sl.setBounds(x2, y3, w2, h2);
			// Marks the list as open, so draw paints it and touches go to it.
			sl.dragging = true;
		} catch (Throwable ex) {
			Log.i("KKK","ex1="+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Closes both lists and returns true if either one was open; it does not change selectedRow.
	 */
	private boolean reset() {
		boolean b = false;
		ScrollableList sl = this.mainDropdown;
		if (sl != null && sl.dragging) {
			sl.dragging = false;
			b = true;
		}
		sl = this.subDropdown;
		if (sl != null && sl.dragging) {
			sl.dragging = false;
			b = true;
		}
		return b;
	}

	// takes over a finished user-name input and ends the input mode
	private boolean commitNameInput() {
		// A positive activeInputId means an input session is running; the text is taken only from
		// the option field and only while the name row is selected.
		boolean bbb = false;
		if (TT365.activeInputId > 0) {
			if (TT365.activeInputId == InputIds.optionField && this.selectedRow == 11) {
				this.nameInput = TT365.inputField.getText().toString();
if (this.nameInput != null) this.nameInput = this.nameInput.trim();
				// Warns only when the name is non-empty and at least one other condition is
				// already set.
				if (this.nameInput != null && this.nameInput.length() > 0)
					if (genderIndex > 0 || maritalIndex > 0 || minAge > 0 || maxAge > 0 || minHeight > 0 || maxHeight > 0 || locationProvince > 0 || ancestralProvince > 0 || bloodTypeIndex > 0 || educationIndex > 0 || industryIndex > 0)
						showNameHint();
			}
			// Whichever input was active, clears the keyboard callback and posts the end-of-input
			// event; returning true tells callers to redraw.
			TT365.keyboardCallback = null;
			String msg = "TT_InputE";
			String param = "N";
			TT365.mainView.postEvent(msg, param);
			bbb = true;
		}
		return bbb;
	}

	/**
	 * Shows a dialog telling the user that once a user name is set, only the name is searched and
	 * the other conditions have no effect.
	 */
	private static void showNameHint() {
		String msg = "在设置了用户名的情况下，只按用户名进行查找，其它查询条件都不起作用！";
		TT365.mainView.showDialog(msg, 0, null);
	}

	/**
	 * Presses go first to an open sub-list, then to an open main list; a press outside an open
	 * main list closes both lists, clears the selection and is consumed.
	 */
	public void onPress(int x, int y) {
		this.touchDown = true;
		this.touchPending = false;
		this.scrolling = false;
		this.touchX = x;
		this.touchY = y;
		ScrollableList sl = this.subDropdown;
		if (sl != null && sl.dragging && sl.contains(x, y)) {
			sl.onTouchDown(x, y);
			return;
		}
		sl = this.mainDropdown;
		if (sl != null && sl.dragging) {
			if (sl.contains(x, y)) {
				sl.onTouchDown(x, y);
			} else {
				selectedRow = -1;
				sl.dragging = false;
				subDropdown.dragging = false;
				drawToSurface();
			}
			return;
		}
		// Marks the user as active and pauses surface playback before the panel handles the press.
		TT365.userActive = true;
		if (TT365.surface.playing)
			TT365.mainView.pause2();
		// Ends any running name input before the press is handled, so the typed text is kept.
		boolean flag = commitNameInput();
		// The row area lies between the title bar and the footer.
		if (y >= this.bounds.top + this.titleHeight && y < this.bounds.top + this.bounds.height - this.footerHeight) {
			if (this.reminderArea.containsPoint(x, y)) {
				this.reminderChecked = !this.reminderChecked;
				this.drawToSurface();
				return;
			} else {
				for (int i = 0; i < this.cells.length; i++) {
					// The hit box reaches 18 px past the cell's right side, so the arrow counts as
					// part of the row.
					if (x > this.cells[i].left && x < this.cells[i].left + this.cells[i].width + 18 && y > this.cells[i].top && y < this.cells[i].top + this.cells[i].height) {
						this.selectedRow = i;
						this.drawToSurface();
						break;
					}
				}
				// Set even when no row was hit, so a drag that starts on empty space can still
				// scroll.
				this.touchPending = true;
				TT365.eventHandler.reset(this);
			}
		} else if (y >= this.bounds.top + this.bounds.height - this.footerHeight) {
			// A pressed button is shown as disabled; its action waits for the release.
			if (this.okButton.containsPoint(x, y)) {
				this.okButton.disabled = true;
				this.okButton.drawToSurface();
			} else if (this.cancelButton.containsPoint(x, y)) {
				this.cancelButton.disabled = true;
				this.cancelButton.drawToSurface();
			}
		}
		// Redraws when a name input was ended, so the new name appears.
		if (flag)
			this.drawToSurface();
	}

	/**
	 * Handles a queued move: it scrolls only when the content is taller than the visible area and
	 * the drag has passed the one-line threshold.
	 */
	@Override
	public void onDrag(Layout ev) {
		if (this.touchPending) {
			if (this.contentHeight <= this.bounds.height - this.titleHeight - this.footerHeight)
				return;
int y = ev.top;
int dy = y - this.touchY;
		if (dy != 0) {
		  if (!this.scrolling) {
			  // scrolling starts only after moving at least one line
			  if ((dy < 0 ? 0 - dy : dy) >= this.lineHeight) {
				  this.selectedRow = -1;
				  this.scrolling = true;
			  } else
			  	  return;
		  }
			this.touchY = y;
				// Clamps to the range from (visible - contentHeight) to 0. With visible 300 and
				// content 500 the range is -200 to 0, so an offset of -150 moved by -80 ends at
				// -200.
				int y2 = this.scrollOffset16 + dy;
				if (y2 > 0)
					y2 = 0;
				else if (this.bounds.height - this.titleHeight - this.footerHeight - y2 > this.contentHeight)
					y2 = this.bounds.height - this.titleHeight - this.footerHeight - this.contentHeight;
				if (this.scrollOffset16 != y2) {
					this.scrollOffset16 = y2;
					this.drawToSurface();
				}
			}
		}
	}


	/**
	 * A list that is open and currently touched takes the release, with the sub-list checked
	 * first.
	 */
	public void onRelease(int x, int y) {
		ScrollableList sl = this.subDropdown;
		if (sl != null && sl.dragging && sl.touching) {
			sl.onRelease(x, y);
			return;
		}
		sl = this.mainDropdown;
		if (sl != null && sl.dragging && sl.touching) {
			sl.onRelease(x, y);
			return;
		}
		// Clears the pressed look; the listener runs only if the pointer is still over the button.
		if (okButton.disabled) {
			okButton.disabled = false;
			okButton.drawToSurface();
			if (okButton.containsPoint(x, y)) {
				if (listener != null)
					listener.release2();
			}
		} else if (cancelButton.disabled) {
			cancelButton.disabled = false;
			cancelButton.drawToSurface();
			if (cancelButton.containsPoint(x, y)) {
				if (listener != null)
					listener.reset();
			}
		} else if (this.touchPending) {
			// Queues a pending tap as a flag-2 event for onRelease(Layout).
			Layout ev = new Layout();
			ev.flags = 2;
			ev.left = x;
			ev.top = y;
			TT365.eventHandler.enqueue(ev);
		}
	}

	/**
	 * Completes a tap: the release must land on the same row that was pressed. Rows 0 to 10 then
	 * open their option list, and row 11 starts the name input.
	 */
	@Override
	public void onRelease(Layout ev) {
		this.touchDown = false;
		if (this.scrolling) {
			this.touchPending = false;
			this.scrolling = false;
			return;
		}
		this.touchPending = false;
		this.scrolling = false;
		if (this.selectedRow == -1)
			return;
		int x = ev.left;
		int y = ev.top;
		int row = -1;
		// Runs the same hit test as onPress, including the 18 px arrow margin.
		for (int i = 0; i < this.cells.length; i++) {
			if (x > this.cells[i].left && x < this.cells[i].left + this.cells[i].width + 18 && y > this.cells[i].top && y < this.cells[i].top + this.cells[i].height) {
				row = i;
				break;
			}
		}
		if (this.selectedRow != row) {
			this.selectedRow = -1;
			this.drawToSurface();
			return;
		}

		if (this.selectedRow < 11) {
			int x2 = cells[this.selectedRow].left;
			int w2 = cells[this.selectedRow].width;
			try {
				// Lists normally open 15 px right of the cell.
				int startX = x2 + w2 + 15;
				// Closes any list still open before the new one is filled.
				this.reset();
				if (this.selectedRow != -1) {
                    ScrollableList sl = this.mainDropdown;
					int rowHeight = this.lineHeight + this.lineHeight;
					sl.setRowHeight(rowHeight);
					sl.scrollOffset = 0;
					sl.enabled = true;
					if (this.selectedRow == 0) {
						sl.labels = SearchFilterPanel.genderOptions;
						sl.hoverRow = this.genderIndex;
					} else if (this.selectedRow == 1) {
						sl.labels = SearchFilterPanel.maritalOptions;
						sl.hoverRow = this.maritalIndex;
					} else if (this.selectedRow == 2 || this.selectedRow == 3) {
						// 46 entries: index 0 is no condition and 1 to 45 are 17 to 61 years, so
						// hoverRow is age - 16 (25 gives 9); onItemClick maps back with code + 16.
						sl.labels = new String[61-17+2];
						sl.labels[0] = "不限";
						for (int i = 17; i < 62; i++)
							sl.labels[i-16] = i+"岁";
						if (this.selectedRow == 2) {
							if (minAge == 0)
								sl.hoverRow = 0;
							else
								sl.hoverRow = minAge - 16;
						} else {
							if (maxAge == 0)
								sl.hoverRow = 0;
							else
								sl.hoverRow = maxAge - 16;
						}
					} else if (this.selectedRow == 4 || this.selectedRow == 5) {
						// 33 entries: 1 to 32 are 159 to 190 cm, so hoverRow is height - 158 (170
						// gives 12) and code 12 maps back to 170.
						sl.labels = new String[190-159+2];
						sl.labels[0] = "不限";
						for (int i = 159; i < 191; i++) {
							sl.labels[i-158] = i+"cm";
						}
						if (this.selectedRow == 4) {
							if (minHeight == 0)
								sl.hoverRow = 0;
							else
								sl.hoverRow = minHeight - 158;
						} else {
							if (maxHeight == 0)
								sl.hoverRow = 0;
							else
								sl.hoverRow = maxHeight - 158;
						}
					} else if (this.selectedRow == 6 || this.selectedRow == 7) {
						// Built like the city list in the constructor: country index 0 is replaced
						// by the no-condition label.
						if (TT365.countryCodes.size() > 0)
							sl.labels = new String[TT365.countryCodes.size()];
						else
							sl.labels = new String[1];
						sl.labels[0] = "不限";
						for (int i = 1; i < TT365.countryCodes.size(); i++)
							sl.labels[i] = (String) TT365.countryCodes.get(i);
						if (this.selectedRow == 6)
							sl.hoverRow = locationProvince;
						else
							sl.hoverRow = ancestralProvince;
					} else if (this.selectedRow == 8) {
						sl.labels = SearchFilterPanel.educationOptions;
						sl.hoverRow = this.educationIndex;
					} else if (this.selectedRow == 9) {
						sl.labels = SearchFilterPanel.industryOptions;
						sl.hoverRow = this.industryIndex;
					} else if (this.selectedRow == 10) {
						sl.labels = SearchFilterPanel.bloodTypeOptions;
						sl.hoverRow = this.bloodTypeIndex;
					}
					// Size is worked out as in release2: rows times row height plus 5, and at
					// least 70 wide.
					int h2 = sl.labels.length * rowHeight;
					h2 += 5;
					w2 = 70;
					Paint p = paintBelow1;
					for (int i = 0; i < sl.labels.length; i++) {
						int w0 = lineHeight * 2 + (int)p.measureText(sl.labels[i]);
						w2 = w2 >= w0 ? w2 : w0;
					}
					// Location lists are pulled left until 70 px stay free on the right, leaving
					// space beside them for the city sub-list.
					if ((this.selectedRow == 6 || this.selectedRow == 7) && this.bounds.left + this.bounds.width - startX - w2 < 70)
						startX = this.bounds.left + this.bounds.width - w2 - 70;
					// The list opens with its top one fifth of its height above the touch point.
					y = y - h2/5;
					// y4 and y5 bound the row area; the steps below first keep the list within the
					// panel horizontally, then cut its height and move it inside y4 to y5.
					int y4 = this.bounds.top + this.titleHeight + 1;
					int y5 = this.bounds.top + this.bounds.height - this.footerHeight - 1;
					if (startX + w2 > this.bounds.left + this.bounds.width)
						startX = this.bounds.left + this.bounds.width - w2;
					if (startX < this.bounds.left)
						startX = this.bounds.left;
					// If the list is still too wide after being moved to the left edge, it takes
					// the panel's full width.
					if (startX + w2 > this.bounds.left + this.bounds.width)
						w2 = this.bounds.width;
					if (h2 > y5 - y4)
						h2 = y5 - y4;
					if (y < y4)
						y = y4;
					if (y + h2 > y5)
						y = y5 - h2;
					// Repeated so that a list that was moved up past y4 ends at the top of the row
					// area.
					y = y >= y4 ? y : y4;
					sl.setBounds(startX, y, w2, h2);
					sl.dragging = true;
					// If entry 1 is already the chosen province, its city list opens straight away
					// as well.
					if (this.selectedRow == 6 || this.selectedRow == 7) {
						if (sl.hoverRow == 1) {
							this.release2();
						}
					}
				}
			} catch (Throwable ex) {
				Log.i("KKK","ex1="+ex.toString());
				ex.printStackTrace();
			}
			this.mainDropdown.redraw();
		} else if (this.selectedRow == 11) {
			TT365.keyboardCallback = this;
			TT365.focusedView = this;
			TT365.optionsScreen.focusIndex = this.selectedRow; // the box opens over this panel's name row
			TT365.optionsScreen.fieldBounds = this.cells;
			TT365.optionsScreen.inputText = this.nameInput;
			TT365.mainView.postEvent("TT_InputE", "Y"+InputIds.optionField);
			TT365.mainView.release();
		}
	}

	/**
	 * Raw moves go first to a touched open list; otherwise, if a press is pending, they are queued
	 * as flag-1 events for onDrag(Layout). Errors are ignored.
	 */
	public void onDrag(int x, int y) {
		 try {
			ScrollableList sl = this.subDropdown;
			if (sl != null && sl.dragging && sl.touching) {
				sl.onDrag(x, y);
				return;
			}
			sl = this.mainDropdown;
			if (sl != null && sl.dragging && sl.touching) {
				sl.onDrag(x, y);
				return;
			}
			if (this.touchPending) {
				Layout ev = new Layout();
				ev.flags = 1;
				ev.left = x;
				ev.top = y;
				TT365.eventHandler.enqueue(ev);
			}
		 } catch (Throwable ex) {}
	}


	/**
	 * Paints the panel: header, clipped scrolling rows (rebuilding each cell's hit box at its
	 * scrolled position), check box, scroll bar, footer with buttons, and any open lists on top.
	 * Any error is printed and the frame is left as drawn so far.
	 */
	@Override
	public void draw(Canvas canvas) {
		try {
		if (this.needsLayout) {
			if (this.needsLayout) {
				this.needsLayout = false;
				this.layoutHints();
				// Layout values depend only on the font metrics and bounds, so they are recomputed
				// only after setBounds changes the frame.
				this.titleHeight = this.lineHeightBelow1+7;
				this.rowGap = this.lineHeight;
				// Buttons are three lines wide and 1.5 lines tall; the footer adds half a line to
				// their height.
				int w = this.lineHeight + this.lineHeight*2;
				int h = this.lineHeight+this.lineHeight/2;
				this.footerHeight = h + lineHeight/2;
				int y = this.bounds.top + this.bounds.height - this.footerHeight + (footerHeight-h) / 2;
int spacing = lineHeight*2;
				// The two buttons are 2 lines apart and the leftover width is split into equal
				// side margins. Width 320 with lineHeight 20 gives w 60, a margin of 80, and
				// Cancel at 180.
				int availWidth = bounds.width - w * 2 - spacing;
				int gap = availWidth / 2;
				// When the margins would be narrower than the spacing, the free width is split
				// into three equal gaps instead; width 200 gives gaps of 26.
				if (gap < spacing) {
					gap = (bounds.width - w * 2) / 3;
					spacing = gap;
				}
				gap = gap >= 2 ? gap : 2;
				int x = this.bounds.left + gap;
				this.okButton.setBounds(x, y, w, h);
				this.cancelButton.setBounds(x+spacing+w, y, w, h);
				// Eleven row pitches plus 3.5 lines of the smaller font for the check box area.
				this.contentHeight = (this.lineHeight + this.rowGap) * 11 + this.lineHeightBelow1+this.lineHeightBelow1+this.lineHeightBelow1+this.lineHeightBelow1/2;
			}
		}
		// REPLACE with the whole screen undoes any earlier clip, so the frame and header can be
		// drawn.
		canvas.clipRect(0.0f, 0.0f, (float) screenWidth, (float) screenHeight, Region.Op.REPLACE);
		Paint p = this.paintBelow1;
		sizePaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);//fill the panel
		canvas.drawRoundRect(new RectF((float) this.bounds.left, (float) this.bounds.top, (float) (this.bounds.left + this.bounds.width), (float) (this.bounds.top + this.bounds.height)), 3.0f, 3.0f, sizePaint);
		sizePaint.setARGB(0xFF, 0x0, 0x86, 0x84);//header bar
		canvas.drawRect(this.bounds.left + 1, this.bounds.top + 1, this.bounds.left + this.bounds.width - 1, this.bounds.top + this.titleHeight, sizePaint);
		p.setARGB(0xFF, 0x0, 0x0, 0x0);//black text
		canvas.drawText("请设置查找条件：", this.bounds.left + 5, this.bounds.top + (this.titleHeight - this.lineHeightBelow1) / 2 + this.ascentBelow1 + 1, p);
		// Clips to the row area so scrolled rows cannot paint over the header or footer.
		canvas.clipRect(this.bounds.left, this.bounds.top + this.titleHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height - this.footerHeight, Region.Op.INTERSECT);
		// content area
		int labelX = this.bounds.left + 3;
		int scrollY = this.scrollOffset16;
		int scrollTop = this.bounds.top;
		int spaceX = this.bounds.width;
		// Column widths come from measured sample text: editThreew is a three-character label,
		// editTwow a label plus its colon.
		int edittw = (int) sizePaint.measureText("个性") + 1;
		int editThreew = (int) sizePaint.measureText("个性的") + 1;
		int editTwow = (int) sizePaint.measureText("个性的：") + 1;
		int moretw = (int) sizePaint.measureText("一二三四五六七八九十一二三") + 1;
		int edittw2 = (int) p.measureText("个性") + 1;
		int editThreew2 = (int) p.measureText("个性的") + 1;
		// Value cells for age and height are at least as wide as this sample value.
		String w = "165cm";//widest value
		int edittw3 = (int) sizePaint.measureText(w) + 1;
		if (edittw3 >= edittw)
			edittw = edittw3;
		int labelX2 = this.bounds.left + this.bounds.width - labelX - editTwow - 10 - lineHeight;
		// gender
		int y2 = this.bounds.top + this.scrollOffset16 + this.titleHeight + this.rowGap;//first row
		int y2t = y2 + this.ascent;
		{ sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
			TT365.drawSpacedText(canvas, sizePaint, "性别", labelX, y2t, editThreew);
			canvas.drawText("：", labelX+editThreew, y2t, sizePaint);
int x = labelX+editTwow-3;
int deltaY = 5;
int h = lineHeight;
			{ 	HitBox.setBounds(this.cells[0], x, y2-deltaY, editThreew, h+deltaY+deltaY);
int w0 = controlWidth + deltaY*2;
this.cells[0].width += w0;
			}
			drawRow(canvas, 0, false);
		}
		// marital status
		y2 = y2 + this.lineHeight + this.rowGap;//second row
		y2t = y2 + this.ascent;
		{ sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
			TT365.drawSpacedText(canvas, sizePaint, "婚姻", labelX, y2t, editThreew);
			canvas.drawText("：", labelX+editThreew, y2t, sizePaint);
int x = labelX+editTwow-3;
int deltaY = 5;
int h = lineHeight;
			{ 	HitBox.setBounds(this.cells[1], x, y2-deltaY, editThreew, h+deltaY+deltaY);
int w0 = controlWidth + deltaY*2;
this.cells[1].width += w0;
			}
			drawRow(canvas, 1, false);
		}
		// age range
		y2 = y2 + this.lineHeight + this.rowGap;//third row
		y2t = y2 + this.ascent;
		{ sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
			TT365.drawSpacedText(canvas, sizePaint, "年龄", labelX, y2t, editThreew);
			canvas.drawText("：", labelX+editThreew, y2t, sizePaint);
			p.setARGB(0xFF, 0x0, 0x0, 0x40);
			// The smaller "大于" prefix is shifted down by half the ascent difference so it sits on
			// the same line as the larger text.
			canvas.drawText("大于", labelX+editTwow, y2t + (this.ascent - this.ascentBelow1) / 2, p);
int x = labelX+editTwow + edittw2 + 2;
int deltaY = 5;
int h = lineHeight;
			{ 	HitBox.setBounds(this.cells[2], x, y2-deltaY, edittw+3, h+deltaY+deltaY);
// The age cells get a narrower arrow allowance than the other rows.
int w0 = lineHeight * 2 / 5 + 3 + 2;
this.cells[2].width += w0;
			}
			drawRow(canvas, 2, false);
			p.setARGB(0xFF, 0x0, 0x0, 0x40);
			// The "且小于" label starts where the minimum cell ends, and the maximum cell follows it.
			canvas.drawText("且小于", this.cells[2].left+this.cells[2].width, y2t + (this.ascent - this.ascentBelow1) / 2, p);
			{ 	HitBox.setBounds(this.cells[3], this.cells[2].left+this.cells[2].width+editThreew2+2, y2-deltaY, edittw+3, h+deltaY+deltaY);
int w0 = controlWidth + deltaY*2;
this.cells[3].width += w0;
			}
			drawRow(canvas, 3, false);
		}
		// height range
		y2 = y2 + this.lineHeight + this.rowGap;//fourth row
		y2t = y2 + this.ascent;
		{ sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
			TT365.drawSpacedText(canvas, sizePaint, "身高", labelX, y2t, editThreew);
			canvas.drawText("：", labelX+editThreew, y2t, sizePaint);
			p.setARGB(0xFF, 0x0, 0x0, 0x40);
			canvas.drawText("大于", labelX+editTwow, y2t + (this.ascent - this.ascentBelow1) / 2, p);
int x = labelX+editTwow + edittw2 + 2;
int deltaY = 5;
int h = lineHeight;
			{ 	HitBox.setBounds(this.cells[4], x, y2-deltaY, edittw+3, h+deltaY+deltaY);
int w0 = lineHeight * 2 / 5 + 3 + 2;
this.cells[4].width += w0;
			}
			drawRow(canvas, 4, false);
			p.setARGB(0xFF, 0x0, 0x0, 0x40);
			canvas.drawText("且小于", this.cells[4].left+this.cells[4].width, y2t + (this.ascent - this.ascentBelow1) / 2, p);
			{ 	HitBox.setBounds(this.cells[5], this.cells[4].left+this.cells[4].width+editThreew2+2, y2-deltaY, edittw+3, h+deltaY+deltaY);
int w0 = controlWidth + deltaY*2;
this.cells[5].width += w0;
			}
			drawRow(canvas, 5, false);
		}
		// place of residence
		y2 = y2 + this.lineHeight + this.rowGap;//fifth row
		y2t = y2 + this.ascent;
		// Caps the wide cells (residence, ancestral home, education, industry, name) to the width
		// left on the right.
		if (labelX2 <= moretw) moretw = labelX2;
		{ sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
			TT365.drawSpacedText(canvas, sizePaint, "所在地", labelX, y2t, editThreew);
			canvas.drawText("：", labelX+editThreew, y2t, sizePaint);
int x = labelX+editTwow-3;
int deltaY = 5;
int h = lineHeight;
			{ 	HitBox.setBounds(this.cells[6], x, y2-deltaY, moretw, h+deltaY+deltaY);
int w0 = controlWidth + deltaY*2;
this.cells[6].width += w0;
			}
			drawRow(canvas, 6, false);
		}
		// ancestral home
		y2 = y2 + this.lineHeight + this.rowGap;//sixth row
		y2t = y2 + this.ascent;
		{ sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
			TT365.drawSpacedText(canvas, sizePaint, "祖籍", labelX, y2t, editThreew);
			canvas.drawText("：", labelX+editThreew, y2t, sizePaint);
int x = labelX+editTwow-3;
int deltaY = 5;
int h = lineHeight;
					{	HitBox.setBounds(this.cells[7], x, y2-deltaY, moretw, h+deltaY+deltaY);
int w0 = controlWidth + deltaY*2;
this.cells[7].width += w0;
					}
			drawRow(canvas, 7, false);
		}
		// education
		y2 = y2 + this.lineHeight + this.rowGap;//seventh row
		y2t = y2 + this.ascent;
		{ sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
			TT365.drawSpacedText(canvas, sizePaint, "学历", labelX, y2t, editThreew);
			canvas.drawText("：", labelX+editThreew, y2t, sizePaint);
int x = labelX+editTwow-3;
int deltaY = 5;
int h = lineHeight;
			{ 	HitBox.setBounds(this.cells[8], x, y2-deltaY, moretw, h+deltaY+deltaY);
int w0 = controlWidth + deltaY*2;
this.cells[8].width += w0;
			}
			drawRow(canvas, 8, false);
		}
		// industry
		y2 = y2 + this.lineHeight + this.rowGap;//eighth row
		y2t = y2 + this.ascent;
		{ sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
			TT365.drawSpacedText(canvas, sizePaint, "行业", labelX, y2t, editThreew);
			canvas.drawText("：", labelX+editThreew, y2t, sizePaint);
int x = labelX+editTwow-3;
int deltaY = 5;
int h = lineHeight;
			{ 	HitBox.setBounds(this.cells[9], x, y2-deltaY, moretw, h+deltaY+deltaY);
int w0 = controlWidth + deltaY*2;
this.cells[9].width += w0;
			}
			drawRow(canvas, 9, false);
		}
		// blood type
		y2 = y2 + this.lineHeight + this.rowGap;//ninth row
		y2t = y2 + this.ascent;
		{ sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
			TT365.drawSpacedText(canvas, sizePaint, "血型", labelX, y2t, editThreew);
			canvas.drawText("：", labelX+editThreew, y2t, sizePaint);
int x = labelX+editTwow-3;
int deltaY = 5;
int h = lineHeight;
			{
				HitBox.setBounds(this.cells[10], x, y2-deltaY, editThreew, h+deltaY+deltaY);
int w0 = controlWidth + deltaY*2;
this.cells[10].width += w0;
			}
			drawRow(canvas, 10, false);
		}
		// user name
		y2 = y2 + this.lineHeight + this.rowGap;//tenth row
		y2t = y2 + this.ascent;
		{ sizePaint.setARGB(0xFF, 0x0, 0x0, 0x0);
			TT365.drawSpacedText(canvas, sizePaint, "用户名", labelX, y2t, editThreew);
			canvas.drawText("：", labelX+editThreew, y2t, sizePaint);
int x = labelX+editTwow-3;
int deltaY = 5;
int h = lineHeight;
			{ 	HitBox.setBounds(this.cells[11], x, y2-deltaY, screenWidth-lineHeight-labelX-editTwow+3, h+deltaY+deltaY);
				// The name cell starts from the screen width and is capped at the same width as
				// the other wide cells.
				if (this.cells[11].width > moretw)
					this.cells[11].width = moretw;
			}
			drawRow(canvas, 11, false);
		}
		// "show this panel automatically" check box
		y2 += (this.lineHeight + this.rowGap)+this.lineHeightBelow1;
		// When the icon is not loaded, neither the box nor its hit area is updated.
		if (selectedIcon.bitmap != null)
		{ int reminderW = (this.lineHeight>16?this.lineHeight:16);
			int x = this.bounds.left+8;
			p.setARGB(0xFF, 0x0, 0x0, 0xFF);
			p.setStyle(Paint.Style.STROKE);
			canvas.drawRect(x, y2, x+reminderW, y2+reminderW, p);
			p.setStyle(Paint.Style.FILL);
			if (this.reminderChecked) {
				selectedIcon.drawable.setBounds(x+2, y2+2, x+reminderW-2, y2+reminderW-2);
				selectedIcon.drawable.draw(canvas);
			}
			x = this.bounds.left+8+reminderW+8;
			p.setARGB(0xFF, 0x0, 0x0, 0x0);
			String label;
			if (panelMode == 1)
				label = "以后查找前自动弹出此设置";
			else if (panelMode == 2)
				label = "以后进入附近自动弹出此设置";
			else
				label = "";
			canvas.drawText(label, x, y2 + (reminderW-this.lineHeightBelow1) / 2 + this.ascentBelow1, p);
			// The hit area reaches 10 px above and below the box and covers the label.
			this.reminderArea.top = y2 - 10;
			this.reminderArea.height = reminderW + 20;
			this.reminderArea.left = this.bounds.left;
			this.reminderArea.width = (int) p.measureText(label) + (reminderW + 16) + 10;
		}
		// scroll bar, only when the content is taller than the visible area
		if (this.contentHeight > 0 && this.contentHeight > this.bounds.height - this.titleHeight - this.footerHeight) {
			// Thumb height is visible² / content and its top is -offset · visible / content; with
			// visible 300, content 500 and offset -200, the thumb is 180 tall at 120, so it ends
			// at the bottom.
			int scrollOnY = -this.scrollOffset16;
			int scrollbarHeight = this.bounds.height - this.titleHeight - this.footerHeight;
			int contentHeight1 = scrollbarHeight * scrollbarHeight / this.contentHeight;
			int scrollTop1 = scrollOnY * scrollbarHeight / this.contentHeight;
			int scrollbarWidth = TT365.getColumnCount();
			sizePaint.setARGB(0xFF, 0x0, 0x40, 0x0);
			canvas.drawRect((this.bounds.left + this.bounds.width - 1) - scrollbarWidth, this.bounds.top + this.titleHeight + scrollTop1, this.bounds.left + this.bounds.width - 1, this.bounds.top + this.titleHeight + scrollTop1 + contentHeight1, sizePaint);
		}
		// Restores the full clip so the footer and the lists can draw outside the row area.
		canvas.clipRect(0.0f, 0.0f, (float) screenWidth, (float) screenHeight, Region.Op.REPLACE);
		// bottom bar
		sizePaint.setARGB(0xFF, 0xc0, 0xc0, 0xc0);
		canvas.drawRect(this.bounds.left + 1, this.bounds.top + this.bounds.height - this.footerHeight - 1, this.bounds.left + this.bounds.width - 1, this.bounds.top + this.bounds.height - 1, sizePaint);
		this.okButton.draw(canvas);
		this.cancelButton.draw(canvas);
		// The lists are drawn last so they sit over the rows and the footer.
		ScrollableList sl = this.mainDropdown;
		if (sl != null && sl.dragging)
			sl.draw(canvas);
		sl = this.subDropdown;
		if (sl != null && sl.dragging)
			sl.draw(canvas);
		} catch (Throwable ex) {ex.printStackTrace();}
	}

	/**
	 * Paints only the panel's rectangle directly to the surface, and only when the surface frame
	 * counter is far enough along.
	 */
	@Override
	public void drawToSurface() {
		try {
			if (TT365.surface != null && (TT365.surface.frameCounter >= TT365.surface.minFrames || TT365.surface.frameCounter >= TT365.surface.maxFrames)) {
				// Before stage 3 the surface's isReady2 is called instead of drawing.
				if (TT365.surface.stage < 3)
					TT365.surface.isReady2();
				else {
					Canvas canvs = null;
					boolean isLocked = false;
					try {
						canvs = TT365.surface.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
						if (canvs != null) {
							isLocked = true;
							draw(canvs);
						}
					} catch (Throwable t) {
					}
					// Unlocks only a canvas that was actually locked; any errors are ignored.
					if (isLocked) {
						try {
							TT365.surface.holder.unlockCanvasAndPost(canvs);
						} catch (Throwable t2) {
						}
					}
				}
			}
		} catch (Throwable t3) {
		}
	}

public long lastTick = 0L;
	/**
	 * Polls for a finished name input on each tick and then calls the main view's isReady2.
	 */
	@Override
	public void tick() {
		if (commitNameInput())
			TT365.mainView.isReady2();
	}

	/**
	 * Ignores lists other than its own two, matched by identity; code is the index of the chosen
	 * entry.
	 */
	@Override 
	public void onItemClick(int code, String item, Object obj) {
		try {
		if (obj == this.mainDropdown) {
			if (this.selectedRow == 0) {
				// Gender is range-checked; marital status is stored without a check.
				if (code >= 0 && code < 3) {
					this.genderIndex = (byte)code;
if (this.genderIndex > 0 && this.nameInput != null && this.nameInput.length() > 0)
						showNameHint();
				}
			} else if (this.selectedRow == 1) {
				this.maritalIndex = (byte)code;
if (this.maritalIndex > 0 && this.nameInput != null && this.nameInput.length() > 0)
						showNameHint();
			} else if (this.selectedRow == 2) {
				// Code 0 clears the condition; any other code maps to the value code + 16 (for
				// example 9 gives 25).
				if (code == 0)
					this.minAge = 0;
				else
					this.minAge = code+17-1;
if (this.minAge > 0 && this.nameInput != null && this.nameInput.length() > 0)
						showNameHint();
			} else if (this.selectedRow == 3) {
				if (code == 0)
					this.maxAge = 0;
				else
					this.maxAge = code+17-1;
if (this.maxAge > 0 && this.nameInput != null && this.nameInput.length() > 0)
						showNameHint();
			} else if (this.selectedRow == 4) {
				if (code == 0)
					this.minHeight = 0;
				else
					this.minHeight = code+159-1;
if (this.minHeight > 0 && this.nameInput != null && this.nameInput.length() > 0)
						showNameHint();
			} else if (this.selectedRow == 5) {
				if (code == 0)
					this.maxHeight = 0;
				else
					this.maxHeight = code+159-1;
if (this.maxHeight > 0 && this.nameInput != null && this.nameInput.length() > 0)
						showNameHint();
			} else if (this.selectedRow == 6) {
				// A new province keeps its city only when entry 1 is chosen, because only that
				// entry opens the city list.
				this.locationProvince = code;
				if (code != 1)
					this.locationCity = 0;
if (this.locationProvince > 0 && this.nameInput != null && this.nameInput.length() > 0)
						showNameHint();
			} else if (this.selectedRow == 7) {
				this.ancestralProvince = code;
				if (code != 1)
					this.ancestralCity = 0;
if (this.ancestralProvince > 0 && this.nameInput != null && this.nameInput.length() > 0)
						showNameHint();
			} else if (this.selectedRow == 8) {
				if (code >= 0 && code < SearchFilterPanel.educationOptions.length)
					this.educationIndex = code;
if (this.educationIndex > 0 && this.nameInput != null && this.nameInput.length() > 0)
						showNameHint();
			} else if (this.selectedRow == 9) {
				if (code >= 0 && code < SearchFilterPanel.industryOptions.length)
					this.industryIndex = code;
if (this.industryIndex > 0 && this.nameInput != null && this.nameInput.length() > 0)
						showNameHint();
			} else if (this.selectedRow == 10) {
				if (code >= 0 && code < SearchFilterPanel.bloodTypeOptions.length)
					this.bloodTypeIndex = code;
				if (this.bloodTypeIndex > 0 && this.nameInput != null && nameInput.length() > 0)
					showNameHint();
			}
			// Entry 1 of a location list keeps the main list open and shows the city list; every
			// other choice closes both lists and clears the selection.
			if (code == 1 && (this.selectedRow == 6 || this.selectedRow == 7)) {	// entry 1 opens the city sub-list
				mainDropdown.hoverRow = 1;
				this.release2();
				subDropdown.redraw();
			} else {
				this.reset();
				this.selectedRow = -1;
				this.drawToSurface();
			}
		} else if (obj == this.subDropdown) {
			// The chosen city index is stored for whichever location row is open.
			if (this.selectedRow == 6)
				this.locationCity = code;
			else if (this.selectedRow == 7)
				this.ancestralCity = code;
			this.reset();
			this.selectedRow = -1;
			this.drawToSurface();
		}
		} catch (Throwable ex) {ex.printStackTrace();}
	}


}
