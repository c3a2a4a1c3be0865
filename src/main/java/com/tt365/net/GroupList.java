/*
 * Shows a scrollable list of chat groups found by a server search, with paging, a filter panel and
 * a join button on each row. requestGroupList builds a space-separated query and sends it as a
 * DataBlock of type 87. onGroupsLoaded merges each reply into groups, and applyGroupInfo fills in
 * details that arrive later. draw recomputes the layout only when needsLayout is set, then paints
 * the visible rows, the buttons, a scroll indicator and the bottom bar, and frees icons far off
 * screen. The setSize, setPosition and setScroll overrides act as the touch down, move and up
 * handlers: a press marks its target, a move feeds TT365.scroller, and a button fires only if the
 * release lands on it too.
 */
package com.tt365.net;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.Bevel;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.BackgroundScreen;
import com.tt365.ContactEntry;
import com.tt365.DialogType;
import com.tt365.GeoUtils;
import com.tt365.LayoutPanel;
import com.tt365.ListActionListener;
import com.tt365.ListItem;
import com.tt365.Refreshable;
import com.tt365.Releasable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.storage.SearchAutoFlag;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.ImageException;
import com.tt365.util.Layout;

import java.util.ArrayList;
import java.util.Timer;

//==================================================================

public final class GroupList extends ChatLayout implements Releasable, Refreshable, LayoutPanel, ListActionListener
{
	public static ColorMatrixColorFilter grayFilter = null;
	/**
	 * Filter codes copied from the search panel in release2; requestGroupList packs them into the
	 * address field only when addrHigh is positive.
	 */
	public static int addrHigh = 0;
	public static String addressText = "";
	public static int addrLow = 0;
	public static String savedText = "";
	public static int savedCode = 0;
	public static int savedCount = 0;

	/**
	 * listRect is the panel's full area as set by setBounds4; contentRect is the same area minus
	 * the bottom bar and is the clip given to animated icon tiles.
	 */
	public com.tt365.util.Frame
		listRect = new com.tt365.util.Frame(),
		contentRect = new com.tt365.util.Frame();

	/**
	 * Set whenever groups change so the next draw recomputes row height, the button sizes and
	 * contentHeight before painting.
	 */
	public boolean needsLayout = true;

	public ListItem listItem = null;
	public boolean refreshing = false;

	/**
	 * Only index 3 is used, as the close button's box in the bottom bar; setBounds4 replaces every
	 * entry whenever the bounds change.
	 */
	public HitBox[] buttons = new HitBox[4];
	public boolean closeClicked = false;

	/**
	 * Read once, when the object is built, from the shared screen height and divider position.
	 */
	public int bottomBarHeight = screenHeight - dividerY;

	public static final String
		CLOSE = "关闭";

	public HitBox[] headerButtons = new HitBox[2];
	public boolean[] headerPressed = new boolean[2];

	/**
	 * Recomputed in draw as (layoutMode + 1) text lines, but never less than the thumbnail height
	 * plus one line.
	 */
	public int rowHeight = 60;
	/**
	 * Number of text lines in a row: 7 when distance and member count share a line, 8 when they
	 * are split.
	 */
	public int layoutMode = 7;

	/**
	 * Always zero or negative: rows are drawn this many pixels above listRect.top, and
	 * onItemAction clamps it.
	 */
	public int scrollOffset = 0;
	public int touchStartX = 0, touchStartY = 0;
	public boolean pressed = false, dragStarted = false;
	/**
	 * Touch-down time; the move and up events hand the scroller the milliseconds elapsed since
	 * this moment.
	 */
	public long pressTime = 0;

	/**
	 * All rows plus four line heights plus the button height; it bounds scrolling and sizes the
	 * scroll indicator.
	 */
	public int contentHeight = 0;

	public boolean scrollStarted = false;

	/**
	 * Set by reset2 so that scheduleRefresh never starts a timer after teardown.
	 */
	public boolean destroyed = false;
	/**
	 * Icon edge length, shared by every instance; draw resets it to TT365.sizeEm whenever it falls
	 * outside lineHeight..2*sizeEm.
	 */
	public static short thumbSize = 0;

	/**
	 * Set when a press lands on menuButton; setScroll clears it on release and acts only if the
	 * release is still on the button.
	 */
	public boolean menuOpen = false;
	public HitBox menuButton = new HitBox();

	public boolean exitRequested = false;
	public long lastRefreshTime = 0;

	/**
	 * Sent as limitnum; the More button sets it to pageSize before requesting.
	 */
	public int pageLimit = 30;
	/**
	 * Paging cursor sent as minID: onGroupsLoaded keeps it at the greatest title seen, and each
	 * radius change resets it to empty so the widened search restarts from the first result.
	 */
	public String minId = "";
	/**
	 * Inner and outer bounds of the search ring, sent as latlonR1 and latlonR2; onGroupsLoaded
	 * widens them step by step when a page comes back short.
	 */
	public double radiusPrev = 0, radius = .01;
	/**
	 * Cleared when a new filtered search starts; the More button sends a request only while this
	 * is false.
	 */
	public boolean hasMore = true;

	/**
	 * BookEntry items in display order; entries from loadedCount on are kept sorted by distance as
	 * they arrive.
	 */
	public ArrayList groups = new ArrayList();
	public int pageSize = 30;
	public int pageCount = 1;
	public int currentPage = 1;
	/**
	 * Zero-based page of the last entry, e.g. 45 entries with a pageSize of 30 give (45 - 1) / 30
	 * = 1.
	 */
	public int lastPageIndex = 0;
	/**
	 * Start of the range that distance sorting may reorder; the More button sets it to the current
	 * size so earlier pages keep their order.
	 */
	public int loadedCount = 0;

	/**
	 * Row whose join button is held down, or -1; while set, moves do not scroll and the row's
	 * button is drawn pressed.
	 */
	public int selectedIndex = -1;

	public int joinButtonWidth = 65;
	public int joinButtonHeight = 30;

	/**
	 * Vertical offset of the join button inside a row, recomputed each draw so that the button
	 * ends half a line above the row's bottom.
	 */
	public int rowPadding = 0;

	public static final String
		MORE = "更多",
		FILTER = "过滤",
		SETTINGS = "设置";

	/**
	 * In these three buttons the disabled flag serves as the pressed look between touch down and
	 * touch up.
	 */
	public CellView filterButton = new CellView(FILTER, 0);
	public CellView moreButton = new CellView(MORE, 0);
	public CellView settingsButton = new CellView(SETTINGS, 0);

	public boolean loadingMore = false;

	/**
	 * Filter panel; while it is non-null and ready it gets all touch input and the list is not
	 * drawn.
	 */
	public GroupSearchPanel subPanel = null;
	/**
	 * Search criteria copied from the filter panel in release2 and written into the query by
	 * requestGroupList.
	 */
	public int groupType = 0;
	public String keywords = "", keyword1 = "";
	public String qId = "", qTitle = "";
	/**
	 * Search centre sent with every list query; -1 until release2 starts a filtered search.
	 */
	public double lat = -1, lon = -1;

	/**
	 * Pool of Piece tiles for animated icons, reused slot by slot across draws; drawnCount counts
	 * the slots used by the current draw.
	 */
	public ViewPool tileCache = null;
	public int drawnCount = 0;

	/**
	 * At most one pending refresh: scheduleRefresh creates a timer only when none exists, and
	 * cancelRefresh drops it at the start of each draw.
	 */
	public Timer refreshTimer = null;
	public GroupListRefreshTask refreshTask = null;

	public GroupList()
	{
		// Header boxes and their pressed flags start cleared so that no entry is null.
		for (int i = 0; i < headerButtons.length; ++i)
		{
			headerButtons[i] = new HitBox();
			headerPressed[i] = false;
		}
		if (!initialized)
			initialized = true;
		// Width works out to three line heights and height to one and a half; draw later uses this
		// height as the button row's height and only replaces the width.
		moreButton.setBounds(0, 0, lineHeight * 2 + lineHeight / 2 * 0 + lineHeight, lineHeight + lineHeight / 2);
	}

	// Zero-pads a length to four digits
	private static String formatId(int v)
		{ return v < 10 ? "000" + v : (v < 100 ? "00" + v : (v < 1000 ? "0" + v : "" + v)); }

	//-------------------------------------------------------------
	// Off-screen reclamation
	//-------------------------------------------------------------

	private void recycleGroups(int visFirst, int visLast)
	{
		// Nothing is freed when no row was visible, so an empty or fully scrolled-off list keeps
		// its icons.
		if (visFirst == -1 || visLast - visFirst + 1 <= 0)
			return;
		int visCount = visLast - visFirst + 1;
		// Icons are kept for the visible rows plus a margin of twice the visible count on each
		// side; e.g. visible rows 20..24 (5 rows) keep 10..33 and free 0..9 and 34 onward.
		int aboveStart = visFirst - visCount * 2;
		for (int i = 0; i < aboveStart; ++i)
		{
			try
			{
				BookEntry e = (BookEntry)groups.get(i);
				// The freed icon is nulled so that draw reloads it through BookEntry.reloadIcon if
				// the row scrolls back into view.
				FrameCursor.release(e.icon);
				e.icon = null;
			}
			catch (Throwable e) { /* ignore */ }
		}
		int belowEnd = visLast + visCount * 2;
		for (int i = belowEnd; i < groups.size(); ++i)
		{
			try
			{
				BookEntry e = (BookEntry)groups.get(i);
				FrameCursor.release(e.icon);
				e.icon = null;
			}
			catch (Throwable e) { /* ignore */ }
		}
	}

	public static boolean isTestMode()
		{ return false; }

	private void cancelRefresh()
	{
		// Cancelling stops a pending GroupListRefreshTask; nulling both fields lets
		// scheduleRefresh create a new timer.
		try { if (refreshTimer != null) refreshTimer.cancel(); } catch (Throwable e) { }
		refreshTask = null;
		refreshTimer = null;
	}

	// Builds the search query and sends it to the server
	private void requestGroupList()
	{
		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append("version=2");
		// A group id lookup sends only qID and skips every other criterion, including location and
		// paging.
		if (qId != null && qId.length() > 0)
			sb.append(" qID=" + formatId(qId.length()) + qId);
		else
		{
			sb.append(" limitnum=" + pageLimit);
			// minID is always sent, as "0000" when the cursor is empty.
			sb.append(" minID=" + formatId(minId.length()) + minId);
			if (keywords != null && keywords.length() > 0)
			{
				sb.append(" keywords=" + formatId(keywords.length()) + keywords);
				if (keyword1 != null && keyword1.length() > 0)
					sb.append(" keyword1=" + formatId(keyword1.length()) + keyword1);
			}
			if (qTitle != null && qTitle.length() > 0)
				sb.append(" qtitle=" + formatId(qTitle.length()) + qTitle);

			long lAddr = 0;
			if (addrHigh > 0)
			{
				// The two codes go into the first four bytes of an otherwise zeroed 8-byte buffer,
				// the same layout that draw reads back from detail.updateTime to show the
				// location.
				byte[] baH = ByteCodec.encodeUnsignedShort(addrHigh), baL = ByteCodec.encodeUnsignedShort(addrLow), ba = new byte[8];
				System.arraycopy(baH, 0, ba, 0, 2);
				System.arraycopy(baL, 0, ba, 2, 2);
				for (int j = 4; j < 8; ++j)
					ba[j] = 0;
				lAddr = ByteCodec.decodeLong(ba, 0);
			}
			if (lAddr > 0)
				sb.append(" address=" + lAddr);
			if (groupType > 0)
				sb.append(" type=" + groupType);
			// With no known device position both ring bounds are reset to zero before being sent.
			if (TT365.latitude < .000001 || TT365.longitude < .000001)
				{ radiusPrev = 0; radius = 0; }
			sb.append(" lat=" + lat);
			sb.append(" lon=" + lon);
			sb.append(" latlonR1=" + radiusPrev);
			sb.append(" latlonR2=" + radius);
		}
		String s = sb.toString();
		DataBlock db = new DataBlock();
		db.type = 87;
		// The whole query travels as one UTF-8 string; the reply arrives later through
		// onGroupsLoaded.
		db.data = ByteCodec.encodeUtf8Prefixed(s);
		TT365.mainView.postEventWithLevel("请稍等", "查找中...", TT365View.waitType);
		// A send failure only shows a dialog, so the wait notice posted just before is left for
		// other code to clear.
		try { ChatManager.sendMessage(db); }
		catch (Throwable e) { TT365.mainView.showDialog("失败！原因：" + e.toString(), 0, null); }
	}

	@Override
	public final void layoutTopBox()
	{
	}

	@Override
	public final void setSize(int x, int y)
	{
		try
		{
			// Touch-down handler. Targets are tested in priority order: the open-items menu, then
			// the filter panel, the bottom bar, the three list buttons, and lastly the join button
			// or a scroll start.
			if (TT365.openItemsMenu.shown)
			{
				// A press outside the open menu closes it and sets exitRequested instead of
				// passing the touch on.
				if (TT365.openItemsMenu.containsPoint(x, y))
					TT365.openItemsMenu.onPointerDown(x, y);
				else
					{ TT365.openItemsMenu.shown = false; exitRequested = true; TT365.mainView.isReady2(); }
			}
			else if (subPanel != null && subPanel.ready)
				subPanel.onTouchDown(x, y);
			else if (y >= listRect.top + listRect.height - bottomBarHeight)
			{
				// The bottom-bar targets only set flags and repaint; their actions run in
				// setScroll on release.
				if (menuButton.contains(x,  y))
					{ menuOpen = true; TT365.mainView.isReady2(); }
				else if (buttons[3].contains(x, y))
					{ closeClicked = true; TT365.mainView.isReady2(); }
			}
			else if (settingsButton.containsPoint(x, y))
				{ settingsButton.disabled = true; settingsButton.drawToSurface(); }
			else if (filterButton.containsPoint(x, y))
				{ filterButton.disabled = true; filterButton.drawToSurface(); }
			else if (moreButton.containsPoint(x, y) && moreButton.enabled)
				{ moreButton.disabled = true; moreButton.drawToSurface(); }
			else
			{
				selectedIndex = -1;
				// Hit-tests the join button column. Example: top 100, scrollOffset -120, rowHeight
				// 80, y 250 gives row (250 - 100 + 120) / 80 = 3 and rowTop 220, and the press
				// counts only if y lies between rowTop + rowPadding and that plus
				// joinButtonHeight.
				int joinBtnX = listRect.left + listRect.width - 5 - joinButtonWidth;
				boolean onJoinButton = false;
				if (x >= joinBtnX && x < listRect.left + listRect.width)
				{
					int row = (y - listRect.top - scrollOffset) / rowHeight;
					int rowTop = listRect.top + scrollOffset + row * rowHeight;
					if (y >= rowTop + rowPadding && y < rowTop + rowPadding + joinButtonHeight && row >= 0 && row < groups.size())
					{
						selectedIndex = row;
						onJoinButton = true;
						TT365.mainView.isReady2();
					}
				}
				if (!onJoinButton)
				{
					// Any press that is not on a join button starts a vertical scroller session
					// and records flag 0 with the press point.
					scrollStarted = TT365.scroller.beginSession(this);
					touchStartY = y;
					dragStarted = false;
					pressed = true;
					TT365.scroller.setAxis(2);
					pressTime = System.currentTimeMillis();

					Layout mta = new Layout();
					mta.flags = 0;	// touch down
					mta.left = x;
					mta.top = y;
					mta.index = 0;
					TT365.scroller.addPoint(mta);
				}
			}
		}
		catch (Throwable e) { e.printStackTrace(); }
	}

	@Override
	public final void setBounds4(int x, int y, int width, int height)
	{
		// Bounds are reassigned only when they change, which also replaces the close-button boxes
		// that draw fills in.
		if (listRect.left != x || listRect.top != y || listRect.width != width || listRect.height != height)
		{
			listRect.left = x;
			listRect.top = y;
			listRect.width = width;
			listRect.height = height;

			for (int i = 0; i < buttons.length; ++i)
				buttons[i] = new HitBox();
		}
	}

	@Override
	public final void draw(Canvas canvas)
	{
		try
		{
			// Any pending animation refresh is dropped here; the end of this method schedules a
			// new one if a tile is still animating.
			cancelRefresh();

			//--------------------------------------------------------
			// Mark pooled tiles unused
			//--------------------------------------------------------

			if (tileCache != null)
			{
				// Every pooled tile is first marked inactive; only tiles claimed again during this
				// draw are set active.
				try { for (int i = 0; i < tileCache.size; ++i)
					{ Piece t = ViewPool.get(tileCache, i); if (t != null) t.active = false; } } catch (Throwable t) { }
			}
			drawnCount = 0;

			//--------------------------------------------------------

			if (needsLayout)
			{
				needsLayout = false;

				//--------------------------------------------------------
				// Layout
				//--------------------------------------------------------

				layoutHints();
				// Layout runs only after data changes. The join button and row sizes are derived
				// from the current line heights.
				if (thumbSize < lineHeight || thumbSize > TT365.sizeEm * 2)
					thumbSize = TT365.sizeEm;
				joinButtonWidth = lineHeight * 2 + lineHeight / 2;
				joinButtonHeight = lineHeight + lineHeight / 2;
				Paint font = paintBelow1;

				int fntMedIdx = getSizeIndex();
				font = paints[fntMedIdx];
				int lineHMed = lineHeights[fntMedIdx];

				// Use the 7-line row when distance and member count fit on one line
				String fourLineSample = "距离：保密  群人数：200";
				if (listRect.width - thumbSize
					- lineHeight / 4 - lineHeight / 3
					- 2 - TT365.getColumnCount() > font.measureText(fourLineSample))
					layoutMode = 7;
				else
					layoutMode = 8;

				// Example: a line height of 20 in layout mode 7 gives (7 + 1) * 20 = 160 pixels
				// per row.
				rowHeight = layoutMode * lineHMed + lineHMed;
				if (rowHeight < thumbSize + lineHMed)
					rowHeight = thumbSize + lineHMed;

				// The trailing four line heights leave two line heights above and two below the
				// button row, whose top draw places rowCount * rowHeight + 2 * lineHeight below
				// the content top.
				contentHeight = groups.size() * rowHeight + lineHeight * 4 + moreButton.height;

				contentRect.set(listRect);
				contentRect.height = listRect.height - bottomBarHeight;
			}

			//--------------------------------------------------------

			canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
			int fntIdx = getSizeIndex();
			Paint font = paints[fntIdx];
			int lineH = lineHeights[fntIdx];
			int ascent = ascents[fntIdx];
			// While the filter panel is up, the shared paints get a matrix that halves red, green
			// and blue and keeps alpha; they are set back to colorFilter before the panel itself
			// draws.
			if (subPanel != null && subPanel.ready)
			{
				ColorMatrix cm = new ColorMatrix();
				cm.set(new float[] {.5F, 0F, 0F, 0F, 0F, 0F, .5F, 0F, 0F, 0F, 0F, 0F, .5F, 0F, 0F, 0F, 0F, 0F, 1F, 0F});
				font.setColorFilter(new ColorMatrixColorFilter(cm));
				sizePaint.setColorFilter(new ColorMatrixColorFilter(cm));
			}
			else
			{
				font.setColorFilter(colorFilter);
				sizePaint.setColorFilter(colorFilter);
			}
			try
			{
				int xMargin = lineHeight / 4, yMargin = lineHeight / 3;
				int xCnt = TT365.getColumnCount();

				int xm = listRect.left, y = listRect.top, y2;
				int minimalSpace = (listRect.width - thumbSize - xMargin - yMargin - 2 - xCnt) / 2;
				font.setARGB(255, 0, 0, 0);
				canvas.drawRect(listRect.left, listRect.top, listRect.left + listRect.width, listRect.top + listRect.height, font);

				// Worked out from this draw's line height so the join button follows font size
				// changes even without a new layout pass.
				rowPadding = rowHeight - lineH / 2 - joinButtonHeight;

				//--------------------------------------------------------

				if (subPanel == null || !subPanel.ready)
				{
					ArgbColor argb = new ArgbColor(ArgbColor.PALETTE_27, true);

					// Rows and buttons are clipped above the bottom bar. The REPLACE at the end of
					// the list section restores the full screen for the bar.
					canvas.clipRect(listRect.left, listRect.top, listRect.left + listRect.width, listRect.top + listRect.height - bottomBarHeight, Region.Op.INTERSECT);

					//--------------------------------------------------------

					int y3 = listRect.top + scrollOffset, y4 = lineH / 2;
					// First and last rows actually drawn; recycleGroups uses them to decide which
					// icons to free.
					int visibleGroupIndexFirst = -1, visibleGroupIndexLast = -1;

					for (int i = 0; i < groups.size(); y3 += rowHeight, ++i)
					{
						// Rows fully above the list are skipped but still advance y3; the loop
						// stops at the first row that starts below the bottom bar's top.
						if (y3 + rowHeight < listRect.top)
							continue;
						if (y3 > listRect.top + listRect.height - bottomBarHeight)
							break;
						if (visibleGroupIndexFirst == -1)
							visibleGroupIndexFirst = i;
						visibleGroupIndexLast = i;

						//--------------------------------------------------------

						int x = listRect.left + xMargin;

						// Even rows get a dark grey band over the black background.
						if (i % 2 == 0)
							{ font.setARGB(255, 32, 32, 32); canvas.drawRect(listRect.left, y3, listRect.left + listRect.width, y3 + rowHeight, font); }

						//--------------------------------------------------------

						BookEntry book = (BookEntry)groups.get(i);
						if (book.icon == null)
							BookEntry.reloadIcon(book);
						FrameCursor cursor = book.icon;
						BitmapHolder holder = null;
						if (!FrameCursor.isEmpty(cursor))
							holder = cursor.currentFrame();
						// Falls back to the shared default icon when the row's icon is missing or
						// has no decoded frame.
						if (holder == null || holder.bitmap == null || holder.drawable == null)
							holder = TT365.getDicon150();

						//--------------------------------------------------------

						holder.drawable.setBounds(x, (rowHeight - thumbSize) / 2 + y3, x + thumbSize, (rowHeight - thumbSize) / 2 + y3 + thumbSize);
						holder.drawable.draw(canvas);

						//--------------------------------------------------------

						if (ChatManager.sending && FrameCursor.isValid(cursor))
						{
							//--------------------------------------------------------
							// Tile pool for animated icon
							//--------------------------------------------------------
							int slot = drawnCount;
							if (tileCache == null)
								tileCache = new ViewPool();
							Piece tile;
							// Slots are reused in drawing order, so the pool grows only when more
							// animated icons are visible than ever before.
							if (slot < tileCache.size)
								tile = ViewPool.get(tileCache, slot);
							else
							{
								tile = new Piece(style);
								ViewPool.add(tileCache, tile);
							}
							++drawnCount;
							tile.clip = contentRect;
							tile.cursor = cursor;
							tile.setBounds(x, (rowHeight - thumbSize) / 2 + y3, thumbSize, thumbSize);
							tile.active = true;
						}

						//--------------------------------------------------------

						if (layoutMode == 7)
						{
							// Each field line is a coloured label followed by a white value,
							// starting right of the thumbnail; y2 moves down one line per field.
							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 = y3 + y4;
							font.setColor(argb.getArgb());
							canvas.drawText("群ID：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群ID：");

							font.setARGB(255, 255, 255, 255);
							canvas.drawText(book.title, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("群标题：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群标题：");

							font.setARGB(255, 255, 255, 255);
							String s = "";
							if (book.detail != null)
								s = book.detail.author;
							if (s == null)
								s = "";
							canvas.drawText(s, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("群主：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群主：");

							font.setARGB(255, 255, 255, 255);
							s = "";
							if (book.detail != null)
								s = book.detail.publisher;
							if (s == null)
								s = "";
							canvas.drawText(s, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("距离：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("距离：");

							font.setARGB(255, 255, 255, 255);
							{
								String s2 = "--km";
								// A negative max means the distance is unknown and "--km" is
								// shown; otherwise the value is split into whole kilometres and
								// two decimals by integer division and remainder.
								if (book.max >= 0)
									s2 = (book.max / 1000) + "." + (book.max % 1000 / 100) + (book.max % 100 / 10) + "km";
								canvas.drawText(s2, x, y2 + ascent, font);
							}
							// The member count starts no further left than minimalSpace past the
							// text column, so counts line up when distances are short.
							if (x < listRect.left + thumbSize + xMargin + yMargin + minimalSpace)
								x = listRect.left + thumbSize + xMargin + yMargin + minimalSpace;
							font.setColor(argb.getArgb());
							canvas.drawText("群人数：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群人数：");

							font.setARGB(255, 255, 255, 255);
							canvas.drawText("" + (int)book.count, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("群地址：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群地址：");

							font.setARGB(255, 255, 255, 255);
							s = "保密";
							if (book.detail != null)
							{
								// updateTime holds two packed codes: the first two bytes index
								// TT365.countryCodes and the next two TT365.cityCodes, and a zero
								// or negative code is left out.
								byte[] ba = ByteCodec.encodeLong(book.detail.updateTime);
								short province = ByteCodec.decodeShort(ba, 0);
								short city = ByteCodec.decodeShort(ba, 2);
								if (province > 0)
								{
									s = (String)TT365.countryCodes.get(province);
									if (city > 0)
										s += " " + (String)TT365.cityCodes.get(city);
								}
							}
							canvas.drawText(s, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("群介绍：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群介绍：");

							font.setARGB(255, 255, 255, 255);
							s = "";
							if (book.detail != null)
								s = book.detail.summary;
							if (s == null)
								s = "";
							canvas.drawText(s, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("群动态：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群动态：");

							font.setARGB(255, 255, 255, 255);
							canvas.drawText(book.desc, x, y2 + ascent, font);
						}
						else if (layoutMode == 8)
						{
							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 = y3 + y4;
							font.setColor(argb.getArgb());
							canvas.drawText("群ID：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群ID：");

							font.setARGB(255, 255, 255, 255);
							canvas.drawText(book.title, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("群标题：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群标题：");

							font.setARGB(255, 255, 255, 255);
							String s = "";
							if (book.detail != null)
								s = book.detail.author;
							if (s == null)
								s = "";
							canvas.drawText(s, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("群主：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群主：");

							font.setARGB(255, 255, 255, 255);
							s = "";
							if (book.detail != null)
								s = book.detail.publisher;
							if (s == null)
								s = "";
							canvas.drawText(s, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("距离：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("距离：");

							font.setARGB(255, 255, 255, 255);
							{
								String s2 = "--km";
								if (book.max >= 0)
									s2 = (book.max / 1000) + "." + (book.max % 1000 / 100) + (book.max % 100 / 10) + "km";
								canvas.drawText(s2, x, y2 + ascent, font);
							}

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("群人数：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群人数：");

							font.setARGB(255, 255, 255, 255);
							canvas.drawText("" + (int)book.count, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("群地址：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群地址：");

							font.setARGB(255, 255, 255, 255);
							s = "保密";
							if (book.detail != null)
							{
								byte[] ba = ByteCodec.encodeLong(book.detail.updateTime);
								short province = ByteCodec.decodeShort(ba, 0);
								short city = ByteCodec.decodeShort(ba, 2);
								if (province > 0)
								{
									s = (String)TT365.countryCodes.get(province);
									if (city > 0)
										s += " " + (String)TT365.cityCodes.get(city);
								}
							}
							canvas.drawText(s, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("群介绍：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群介绍：");

							font.setARGB(255, 255, 255, 255);
							s = "";
							if (book.detail != null)
								s = book.detail.summary;
							if (s == null)
								s = "";
							canvas.drawText(s, x, y2 + ascent, font);

							//--------------------------------------------------------

							x = listRect.left + thumbSize + xMargin + yMargin;
							y2 += lineH;
							font.setColor(argb.getArgb());
							canvas.drawText("群动态：", x, y2 + ascent, font);
							x += 1 + (int)font.measureText("群动态：");

							font.setARGB(255, 255, 255, 255);
							canvas.drawText(book.desc, x, y2 + ascent, font);
						}

						//--------------------------------------------------------

						if (!book.checked)
						{
							CellView joinBtn = new CellView("加群", style);
							joinBtn.setBounds(listRect.left + listRect.width - xCnt - 5 - joinButtonWidth, rowPadding + y3, joinButtonWidth, joinButtonHeight);
							joinBtn.paintSlot = indexBelow1;
							if (selectedIndex == i)
								joinBtn.disabled = true;
							joinBtn.draw(canvas);
						}
					}

					//--------------------------------------------------------
					// Settings, filter and more buttons
					//--------------------------------------------------------

					int btnHeight = moreButton.height;
					int btnWidth = lineHeight * 2 + lineHeight / 2;
					// Example: width 480 and lineHeight 20 give btnWidth 50 and padding 30, so
					// space = (480 - 150 - 30) / 2 = 150 and the buttons start at 150, 230 and
					// 310.
					int by = listRect.top + scrollOffset + contentHeight - lineHeight * 2 - btnHeight, padding = lineHeight + lineHeight / 2;
					int space = (listRect.width - btnWidth * 3 - padding) / 2;
					// When that centring leaves less than one padding at the edge, the four gaps
					// around and between the buttons are made equal instead.
					if (space < padding)
					{
						space = (listRect.width - btnWidth * 3) / 4;
						padding = space;
					}
					if (space < 2)
						space = 2;
					settingsButton.setBounds(space + listRect.left, by, btnWidth, btnHeight);
					filterButton.setBounds((btnWidth + padding) + space + listRect.left, by, btnWidth, btnHeight);
					moreButton.setBounds((btnWidth + padding) * 2 + space + listRect.left, by, btnWidth, btnHeight);
					settingsButton.draw(canvas);
					filterButton.draw(canvas);
					moreButton.draw(canvas);

					//--------------------------------------------------------
					// Scroll indicator
					//--------------------------------------------------------

					if (contentHeight > 0 && contentHeight > listRect.height - bottomBarHeight)
					{
						int y5 = -scrollOffset, h = listRect.height - bottomBarHeight;
						int indY = h * h / contentHeight, indH = y5 * h / contentHeight, indW = TT365.getColumnCount();
						font.setARGB(255, 0, 192, 192);
						canvas.drawRect(listRect.left + listRect.width - 1 - indW, listRect.top + indH, listRect.left + listRect.width - 1, listRect.top + indH + indY, font);
					}
					// Lifts the list clip so that the bottom bar can be painted.
					canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);

					//--------------------------------------------------------
					// Bottom bar with close button
					//--------------------------------------------------------

					sizePaint.setARGB(255, 192, 192, 192);
					canvas.drawRect(listRect.left, listRect.top + listRect.height - bottomBarHeight, listRect.left + listRect.width, listRect.top + listRect.height, sizePaint);
					// The close box is refreshed every frame and setScroll tests releases against
					// it; the bevel is drawn sunken while closeClicked is set.
					buttons[3].left = listRect.left + listRect.width - btnWidth - 2;
					buttons[3].width = btnWidth;
					buttons[3].top = listRect.top + listRect.height - bottomBarHeight + 4;
					buttons[3].height = bottomBarHeight - 8;
					sizePaint.setARGB(255, 0, 0, 0);
					canvas.drawText(CLOSE, buttons[3].left + (buttons[3].width - sizePaint.measureText(CLOSE)) / 2f, buttons[3].top + (buttons[3].height - lineHeight) / 2 + ascent - 1, sizePaint);
					Bevel.drawBevel(canvas, buttons[3].left, buttons[3].top, buttons[3].width, buttons[3].height, false, closeClicked);

					//--------------------------------------------------------

					int countAr = TT365.getOpenItemCount();
					if (countAr > 0)
					{
						// The menu button is a square two pixels smaller on each side than the
						// bottom bar, placed half a line left of the close button; menuButton
						// mirrors its bounds for hit-testing.
						int xx1 = screenHeight - dividerY - 4;
						int yy2 = dividerY + (screenHeight - dividerY - xx1) / 2;
						int xx2 = buttons[3].left - lineHeight / 2 - xx1;
						TT365.openItemsButton.setBounds(xx2, yy2, xx1, xx1);
						menuButton.left = xx2;
						menuButton.top = yy2;
						menuButton.width = xx1;
						menuButton.height = xx1;
						TT365.openItemsButton.draw(canvas);
						if (countAr > 1 && TT365.openItemsMenu.shown)
							TT365.openItemsMenu.draw(canvas);
					}

					//--------------------------------------------------------

					recycleGroups(visibleGroupIndexFirst, visibleGroupIndexLast);
				}
			}
			catch (Throwable e) { e.printStackTrace(); }

			//--------------------------------------------------------
			// Sub panel
			//--------------------------------------------------------

			if (subPanel != null && subPanel.ready)
			{
				font.setColorFilter(colorFilter);
				sizePaint.setColorFilter(colorFilter);
			}
			if (subPanel != null && subPanel.ready)
				subPanel.draw(canvas);

			//--------------------------------------------------------

			if (drawnCount > 0)
				scheduleRefresh();
		}
		catch (Throwable e) { e.printStackTrace(); }
	}

	//=================================================================

	public static boolean initialized = false;

	//=================================================================

	@Override
	public final void onItemAction(Layout mta, int index)
	{
		// Applies a scroll delta from mta.height. Example: visible height 500, content 800,
		// scrollOffset -250 and a delta of -100 give -350, which is clamped to 500 - 800 = -300.
		if (mta != null && mta.height != 0)
		{
			int offset = mta.height + scrollOffset;
			if (listRect.height - bottomBarHeight - offset > contentHeight)
				offset = listRect.height - bottomBarHeight - contentHeight;
			// The second clamp wins when content is shorter than the view, so the list then stays
			// pinned at zero.
			if (offset >= 0)
				offset = 0;
			if (scrollOffset != offset)
			{
				scrollOffset = offset;
				// Asks for a repaint only when the offset actually changed.
				TT365.instance.isCurrentMark((LayoutPanel)this);
			}
		}
	}

	/**
	 * Called when details for one group arrive: each entry whose title matches gets a fresh
	 * BookDetail loaded for updateTime, its pending flag is cleared, and its distance is
	 * recomputed.
	 */
	public final void applyGroupInfo(String id, long updateTime)
	{
		if (id != null)
		{
			try
			{
				for (int i = 0; i < groups.size(); ++i)
				{
					BookEntry g = (BookEntry)groups.get(i);
					if (id.equals(g.title))
					{
						g.notified = false;
						BookDetail detail = new BookDetail();
						detail.title = g.title;
						detail.storageFlag = 1;
						BookDetail.loadDetail(detail, updateTime);
						g.detail = detail;
						// The detail's rating and score strings hold the group's latitude and
						// longitude; a leading "-" or an unknown device position makes the
						// distance -1, as does a parse failure.
						if (TT365.latitude < .000001 || TT365.longitude < .000001 || g.detail.rating.startsWith("-") || g.detail.score.startsWith("-"))
							g.max = -1;
						else
						{
							try
							{
								double vLat = Double.parseDouble(g.detail.rating), vLon = Double.parseDouble(g.detail.score);
								g.max = GeoUtils.distanceMeters(TT365.latitude, TT365.longitude, vLat, vLon);
							}
							catch (Throwable e) { e.printStackTrace(); g.max = -1; }
						}
					}
				}
				// The list is repainted only once no entry still waits for details, so a page
				// shows up whole rather than row by row.
				boolean allVisible = true;
				for (int i = 0; i < groups.size(); ++i)
				{
					BookEntry g = ((BookEntry)groups.get(i));
					if (g.notified)
					{
						allVisible = false;
						break;
					}
				}
				if (allVisible)
					TT365.mainView.isReady2();
			}
			catch (Throwable e) { e.printStackTrace(); }
		}
	}

	/**
	 * Adds a page of search results and widens the search radius when too few groups were found.
	 */
	public final void onGroupsLoaded(ArrayList articleCache, int pkgCount) throws ImageException
	{
		// An empty or null reply adds nothing but still goes through the radius widening below.
		if (articleCache != null && articleCache.size() > 0)
		{
			needsLayout = true;
			ArrayList requestIds = new ArrayList();
			int nEntry = groups.size();
			for (int i = 0; i < articleCache.size(); ++i)
			{
				BookEntry book = (BookEntry)articleCache.get(i);
				// Entries for which TT365.findItemInGroup returns a result are dropped from this
				// page.
				boolean dup = TT365.findItemInGroup(book.title) != null;
				if (!dup)
				{
					if (minId.equals(""))
						minId = book.title;
					else
					{
						// Titles are compared as strings, so the cursor is the lexicographically
						// greatest title, e.g. "99" is greater than "100".
						if (book.title.compareTo(minId) > 0)
							minId = book.title;
					}

					// A stored detail is used only when its id equals the entry's time; otherwise
					// the entry is marked pending and its title is queued for a request sent after
					// this loop.
					long rsv = BookDetail.findIdByTitle(book.title, book.cmid, 1);
					if (rsv == book.time)
					{
						BookDetail detail = new BookDetail();
						detail.title = book.title;
						detail.storageFlag = 1;
						BookDetail.loadDetail(detail, book.cmid);
						book.detail = detail;
						// Coordinates that come with the reply replace the stored ones unless
						// either one starts with "-".
						if (!book.rating.startsWith("-") && !book.score.startsWith("-"))
						{
							book.detail.rating = book.rating;
							book.detail.score = book.score;
						}
						if (TT365.latitude < .000001 || TT365.longitude < .000001 || book.detail.rating.startsWith("-") || book.detail.score.startsWith("-"))
							book.max = -1;
						else
						{
							try
							{
								double vLat = Double.parseDouble(book.detail.rating), vLon = Double.parseDouble(book.detail.score);
								book.max = GeoUtils.distanceMeters(TT365.latitude, TT365.longitude, vLat, vLon);
							}
							catch (Throwable e) { e.printStackTrace(); book.max = -1; }
						}
					}
					else
					{
						book.notified = true;
						requestIds.add(book.title);
					}

					// Entries with a known distance are kept sorted by distance
					if (book.max >= 0 && loadedCount < groups.size())
					{
						// Insertion point: the position right after the last entry from
						// loadedCount on whose distance is less than or equal to the new one,
						// stopping at the first unknown distance; equal distances keep their
						// arrival order.
						int index = loadedCount;
						for (int ii = loadedCount; ii < groups.size(); ++ii)
						{
							BookEntry g = (BookEntry)groups.get(ii);
							if (g.max < 0)
								break;
							else if (g.max <= book.max)
								index = ii + 1;
						}
						if (index >= groups.size())
							groups.add(book);
						else
							groups.add(index, book);
					}
					else
						groups.add(book);
					needsLayout = true;
				}
			}
			for (int i = 0; i < requestIds.size(); ++i)
				TT365.sendFlaggedPacket((String)requestIds.get(i), 1);
			lastPageIndex = (groups.size() - 1) / pageSize;
			if (pageSize < 0)
				pageSize = 0;
		}   // end if (articleCache != null && articleCache.size() > 0)


		// A group id lookup never widens the radius; it marks the list as complete and repaints.
		if (qId != null && qId.length() > 0)
		{
			hasMore = true;
			TT365.mainView.isReady2();
			TT365.instance.isCurrentMark((LayoutPanel)this);
		}
		else
		{
			// Widening is considered only while the current page is not yet filled.
			if (groups.size() < currentPage * pageSize)
			{
				int page = currentPage;
				int pageSize = this.pageSize, startIndex = groups.size();
				boolean retry = false, bLoadMoreImmediately = false;
				// A reply counts as short when it is null or holds fewer or more entries than
				// pkgCount; each short reply moves the ring out one step.
				if (articleCache == null || articleCache.size() != pkgCount)
				{
					// Ring ladder: .01, .02, .05, .1, .2 and 1, then 0 with radiusPrev 1, then
					// radiusPrev -1; each step clears minId and sends a new request at once.
					if (radius == .01)
					{
						radiusPrev = radius;
						radius = .02;
						retry = true;
						bLoadMoreImmediately = true;
						minId = "";
					}
					else if (radius == .02)
					{
						radiusPrev = radius;
						radius = .05;
						retry = true;
						bLoadMoreImmediately = true;
						minId = "";
					}
					else if (radius == .05)
					{
						radiusPrev = radius;
						radius = .1;
						retry = true;
						bLoadMoreImmediately = true;
						minId = "";
					}
					else if (radius == .1)
					{
						radiusPrev = radius;
						radius = .2;
						retry = true;
						bLoadMoreImmediately = true;
						minId = "";
					}
					else if (radius == .2)
					{
						radiusPrev = radius;
						radius = 1;
						retry = true;
						bLoadMoreImmediately = true;
						minId = "";
					}
					else if (radius == 1)
					{
						radiusPrev = radius;
						radius = 0;
						retry = true;
						bLoadMoreImmediately = true;
						minId = "";
					}
					else if (radiusPrev == 1)
					{
						radiusPrev = -1;
						retry = true;
						bLoadMoreImmediately = true;
						minId = "";
					}
					else
					{
						// The ladder is used up, so hasMore is set and no further request is sent.
						hasMore = true;
						int endIndex = groups.size(), count = this.pageSize;
					}
				}
				if (retry)
				{
					if (bLoadMoreImmediately)
						requestGroupList();
				}
				else
				{
					TT365.mainView.isReady2();
					TT365.instance.isCurrentMark((LayoutPanel)this);
				}
			}
			else
			{
				TT365.mainView.isReady2();
				TT365.instance.isCurrentMark((LayoutPanel)this);
			}
		}
		// The empty-result dialog appears only once searching has finished with no groups.
		if (hasMore && groups.size() <= 0)
			TT365.mainView.showDialog("无符合条件的群！", 0, null);
	}

	@Override
	public final void setVisible(boolean value)
	{
	}

	@Override
	public final void release2()
	{
		try
		{
			// Runs when the filter panel closes: its fields become the new query criteria and the
			// panel is hidden.
			groupType = subPanel.categoryIndex;
			addrHigh = subPanel.locationIndex;
			addrLow = subPanel.subIndex;
			keywords = subPanel.keywordText;
			qId = subPanel.groupId;
			qTitle = subPanel.groupTitle;
			if (subPanel != null)
				subPanel.ready = false;
			TT365.mainView.isReady2();
			// A new search starts only from an expanded panel: paging state and the list are
			// reset, and the ring starts at .1 around the device, or around fixed coordinates when
			// its position is unknown.
			if (subPanel.expanded)
			{
				hasMore = false;
				pageLimit = 30;
				lat = TT365.latitude;
				lon = TT365.longitude;
				// Default coordinates when no location is known
				if (lat <= .000001 || lon <= .000001)
				{
					lat = 31.130482;
					lon = 121.327316;
				}
				radiusPrev = 0;
				radius = .1;
				minId = "";
				// A new list object is created rather than clearing the old one, so icons held by
				// old entries are not released here.
				groups = new ArrayList();
				pageSize = 30;
				pageCount = 1;
				currentPage = 1;
				lastPageIndex = 0;
				loadedCount = 0;
				TT365.mainView.postEventWithLevel("请稍等", "查找中...", TT365View.waitType);
				requestGroupList();
			}
			subPanel = null;
		}
		catch (Throwable e) { e.printStackTrace(); }
	}

	@Override
	public final void setPosition(int x, int y)
	{
		try
		{
			// Touch-move handler: moves go to the filter panel when it is up, and otherwise scroll
			// only while a press that did not hit a join button is held.
			if (subPanel != null && subPanel.ready)
				subPanel.forwardTouchDown(x, y);
			else if (selectedIndex == -1 && pressed)
			{
				if (!dragStarted)
				{
					int dy = y > touchStartY ? y - touchStartY : touchStartY - y;
					int dx = x > touchStartX ? x - touchStartX : touchStartX - x;
					// Small vertical jitter below one line height is ignored until a drag starts;
					// from then on every move is passed on.
					if (dy < lineHeight)
						return;
					dragStarted = true;
				}
				// The start point follows the finger so that later moves are measured from the
				// last reported point.
				touchStartX = x;
				touchStartY = y;

				Layout mta = new Layout();
				mta.flags = 1;	// touch move
				mta.left = x;
				mta.top = y;
				mta.index = (int)(System.currentTimeMillis() - pressTime);

				TT365.scroller.addPoint(mta);
				scrollStarted = false;
			}
		}
		catch (Throwable e) { }
	}

	@Override
	public final void setEnabled(boolean held)
	{
		// Repaints while the surface view is playing; unless inputState is 0 and held is false, it
		// also clears the keyboard callback and posts the TT_InputE event.
		if (TT365.surfaceView.playing)
			TT365.mainView.isReady2();
		if (!(TT365.inputState == 0 && !held))
		{
			TT365.keyboardCallback = null;
			TT365.mainView.postEvent("TT_InputE", "N");
		}
	}

	@Override
	public final void reset()
	{
		try
		{
			// Hides any filter panel and removes the shared group search list panel from the view
			// before dropping the reference.
			if (subPanel != null)
				subPanel.ready = false;
			subPanel = null;
			TT365.panelRequested = false;
			if (TT365.groupSearchList != null)
				TT365View.removePanelAt(TT365.groupSearchList.listItem, 0);
			TT365.groupSearchList = null;
			TT365.mainView.isReady2();
		}
		catch (Throwable e) { }
	}

	@Override
	public final void setScroll(int x, int y)
	{
		try
		{
			// Touch-up handler; it checks targets in the same priority as touch down, so only the
			// target that was pressed reacts.
			if (subPanel != null && subPanel.ready)
				subPanel.forwardTouchMove(x, y);
			else if (menuOpen)
			{
				menuOpen = false;
				int ar = TT365.getOpenItemCount();
				if (ar > 0 && menuButton.contains(x, y))
				{
					// With two or more queued items the popup menu opens; with exactly one, that
					// item is dequeued and opened directly as a chat or an added dialog.
					if (ar > 1)
						refresh2();
					else
					{
						ContactEntry item = TT365.removeFromQueue(0);
						TT365.mainView.isReady2();
						if (item != null)
						{
							if (item.type == ContactEntry.TYPE_USER)
								{ BackgroundScreen.activeGame = TT365.connection.openChatFrame(item.user, item.source, true); }
							else if (item.type == ContactEntry.TYPE_REQUEST)
								{ TT365.showAddedDialog(item); }
						}
					}
				}
				else
					TT365.mainView.isReady2();
			}
			else if (TT365.openItemsMenu.shown)
				TT365.openItemsMenu.onPointerUp(x, y);
			else
			{

			if (closeClicked)
			{
				closeClicked = false;
				TT365.mainView.isReady2();
				// The close action runs only if the release is still inside the close box; it sets
				// askDialogId and logs TT_AskDia.
				if (buttons[3].contains(x, y))
				{
					TT365.askDialogId = DialogType.ASK;
					TT365.mainView.log("TT_AskDia");
				}
			}
			else if (settingsButton.disabled)
			{
				settingsButton.disabled = false;
				settingsButton.drawToSurface();
				if (settingsButton.containsPoint(x, y))
				{
					TT365.iconSizeTarget = 4;
					TT365.mainView.log("TT_IconWH");
				}
			}
			else if (filterButton.disabled)
			{
				filterButton.disabled = false;
				filterButton.drawToSurface();
				if (filterButton.containsPoint(x, y))
				{
					// Opens a new filter panel, expanded or not depending on the stored
					// search-auto setting.
					openSubPage(SearchAutoFlag.isSearchAutoEnabled());
					TT365.instance.isCurrentMark((LayoutPanel)this);
				}
			}
			else if (moreButton.disabled && moreButton.enabled)
			{
				moreButton.disabled = false;
				moreButton.drawToSurface();
				if (moreButton.containsPoint(x, y))
				{
					// The page size becomes the query limit and pageCount counts full pages plus
					// one; e.g. 45 entries with a pageSize of 30 give page 2.
					moreButton.enabled = false;
					if (!hasMore)
					{
						// The size is read under the list's lock, the same object a concurrent
						// writer would lock.
						synchronized (groups) 
						{ pageCount = (loadedCount = groups.size()) / pageSize + 1; }
						currentPage = pageCount;
						pageLimit = pageSize;
						requestGroupList();
					}
					TT365.instance.isCurrentMark((LayoutPanel)this);
				}
			}
			else if (pressed && dragStarted)
			{
				pressed = false;
				dragStarted = false;

				Layout mta = new Layout();
				mta.flags = 2;	// touch up
				mta.left = x;
				mta.top = y;
				mta.index = (int)(System.currentTimeMillis() - pressTime);

				TT365.scroller.addPoint(mta);

				// A drag ends here with flag 2 so the scroller can run its fling; the join check
				// below is skipped.
				return;
			}
			pressed = false;
			dragStarted = false;

			if (selectedIndex != -1)
			{
				int joinIdx = -1;
				int joinBtnX = listRect.left + listRect.width - 5 - joinButtonWidth;
				if (x >= joinBtnX && x < listRect.left + listRect.width)
				{
					int row = (y - listRect.top - scrollOffset) / rowHeight;
					int rowTop = listRect.top + scrollOffset + row * rowHeight;
					if (y >= rowTop + rowPadding && y < rowTop + rowPadding + joinButtonHeight && row >= 0 && row < groups.size())
						joinIdx = row;
				}
				// This local shadows the pressed field. The join request fires only when press and
				// release hit the same row's join button, setting pendingGroupName and logging
				// TT_AddGGroup.
				int pressed = selectedIndex;
				selectedIndex = -1;
				TT365.mainView.isReady2();
				if (pressed == joinIdx)
				{
					BookEntry book = (BookEntry)groups.get(joinIdx);
					if (!book.checked)
					{
						TT365.pendingGroupName = book.title;
						TT365.mainView.log("TT_AddGGroup");
					}
				}
			}

			}
		}
		catch (Throwable e) { e.printStackTrace(); }
	}   // end onPointerUp

	//=================================================================

	public final void openSubPage(boolean expanded)
	{
		// The panel is at most 14 lines tall and at least 60 pixels shorter than the list, centred
		// vertically; as changeListener this object gets release2 when it closes.
		subPanel = new GroupSearchPanel(style);
		subPanel.expanded = expanded;
		int h = lineHeight * 14;
		if (h > listRect.height - 60)
			h = listRect.height - 60;
		subPanel.setBounds(listRect.left + 1, listRect.top + (listRect.height - h) / 2, listRect.width - 2, h);
		subPanel.changeListener = this;
		subPanel.ready = true;
	}

	//=================================================================

	@Override
	public final void reset2()
	{
		// Teardown: further refreshes are blocked, every entry's icon is released and the list
		// emptied; failures are swallowed so teardown always returns.
		destroyed = true;
		cancelRefresh();

		ArrayList gp = groups;
		try
		{
			if (gp != null)
			{
				for (int i = 0; i < groups.size(); ++i)
				{
					BookEntry book = (BookEntry)groups.get(i);
					if (book != null)
						FrameCursor.release(book.icon);
				}
				groups.clear();
			}
		}
		catch (Throwable t) { }
	}   // end reset2

	@Override
	public final boolean isFinished()
		{ return false; }

	@Override
	public final boolean isPlaying()
		{ return true; }  // end isPlaying

	@Override
	public final boolean isReady()
		{ return (TT365View.overlay != null) ? false : TT365View.isSelectedListener(this); }

	@Override
	public final void release()
	{
	}

	//=================================================================

	@Override
	public final com.tt365.util.Frame getController()
	{
		// The controlled area spans the full width from the top bar down to the bottom of the
		// screen.
		com.tt365.util.Frame rect = new com.tt365.util.Frame();
		rect.left = 0;
		rect.top = TT365.topBarHeight;
		rect.width = screenWidth;
		rect.height = screenHeight - rect.top;
		return rect;
	}

	//=================================================================
	// Scheduled UI refresh for animation ticks
	//=================================================================

	public final void scheduleRefresh()
	{
		// A single one-shot task runs 80 ms later; another draw that still has animated tiles
		// schedules the next one.
		if (destroyed)
			return;
		if (refreshTimer == null)
		{
			refreshTimer = new Timer();
			refreshTask = new GroupListRefreshTask(this);
			refreshTimer.schedule(refreshTask, 80);
		}
	}   // end scheduleRefresh

	public final void clearGroups()
	{
		// Frees every icon but keeps the entries, so draw reloads icons as rows come back into
		// view.
		for (int i = 0; i < this.groups.size(); ++i)
		{
			try { BookEntry book = (BookEntry)this.groups.get(i); FrameCursor.release(book.icon); book.icon = null; } catch (Throwable e) { }
		}
	}

	@Override
	public final void refresh2()
	{
		// Popup sizing: width is seven small lines plus 30; item height is two thirds of a line
		// above the line height but never less than the line height plus 20; e.g. a line height of
		// 20 gives width 170 and items of 40.
		int rh = lineHeightBelow1 * 7 + 30;
		int buttonHeight = lineHeightBelow1 + lineHeightBelow1 * 2 / 3;
		if (buttonHeight < lineHeightBelow1 + 20)
			buttonHeight = lineHeightBelow1 + 20;
		int h = TT365.getOpenItemCount();
		// Space for at least two items is reserved even when fewer are queued.
		if (h < 2)
			h = 2;
		int appHeight = buttonHeight * h + 5;
		int x = menuButton.left + menuButton.width / 2 - rh / 2, y = menuButton.top;
		// The popup is centred on the menu button, shifted left to fit the screen, and placed just
		// above the button.
		if (x + rh > screenWidth)
			x = screenWidth - rh;
		TT365.openItemsMenu.setBounds(x, y - 1 - appHeight, rh, appHeight);
		TT365.openItemsMenu.shown = true;
		TT365.mainView.isReady2();
	}
}   // end class GroupList
