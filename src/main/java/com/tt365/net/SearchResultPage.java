/*
 * Shows a scrollable list of users found by a profile search and runs the search itself.
 * sendSearchRequest turns the static filter fields and this page's paging and radius state into
 * one type-71 text message. onUsersLoaded merges each reply into results and keeps widening the
 * radius, and then the online mode, with new requests until the current page is full or the steps
 * run out. draw lays each row out in one of three text layouts chosen from the available width.
 * Touches arrive as press (setSize), move (setPosition) and release (setScroll), and go to the
 * filter panel, the popup menu, the bottom-bar buttons, an add-friend button or the shared
 * scroller, in that order of precedence.
 */
package com.tt365.net;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.Bevel;
import com.tt365.ChatLayout;
import com.tt365.ContactEntry;
import com.tt365.DialogType;
import com.tt365.GeoUtils;
import com.tt365.LayoutPanel;
import com.tt365.ListActionListener;
import com.tt365.ListItem;
import com.tt365.Refreshable;
import com.tt365.ServerSyncThread;
import com.tt365.Startable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TimedText;
import com.tt365.TreeNode;
import com.tt365.CellView;
import com.tt365.VisibilityListener;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.storage.SearchLoader;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Page object that owns the result list, its scroll position and the paging state. The filter
 * values are static, so they outlive any one page and are shared by every instance.
 */
public final class SearchResultPage extends ChatLayout
        implements VisibilityListener, Refreshable, LayoutPanel, Startable, ListActionListener {

    /**
     * Full page rectangle. setBounds4 sets it, and every hit test and drawing position is measured
     * from it.
     */
    public com.tt365.util.Frame area;
    /**
     * Copy of area without the bottom bar. It is rebuilt on each layout pass and used as the clip
     * for animated avatar pieces.
     */
    public com.tt365.util.Frame listArea;
    /**
     * Set whenever results change. The next draw then recomputes layoutMode, rowHeight,
     * contentHeight and the add-button size before painting.
     */
    public boolean dirty;
    /**
     * Handed to TT365View.removePanelAt when the page is torn down in reset. Nothing here assigns
     * it other than the null in the constructor.
     */
    public ListItem scrollBar;
    /**
     * Becomes true once the first reply reaches onUsersLoaded. Until then the settings and more
     * buttons are neither drawn nor pressable.
     */
    public boolean hasTabs;
    /**
     * Bottom-bar hit boxes. They are recreated when the bounds change, and draw positions entry 3,
     * the close button, on every frame.
     */
    public HitBox[] buttons;
    /**
     * Set when a press lands on the close button. It draws the button sunken until the release,
     * and the release only asks to close if it is still inside the button.
     */
    public boolean closePressed;
    /**
     * Height of the bottom bar, taken from the screen height minus the divider position when the
     * page is built. It is excluded from the scrollable list area.
     */
    public int bottomBarHeight;
    public HitBox[] hitAreas;
    public boolean[] buttonPressed;
    /**
     * Pixel height of one result row. It starts at 60 and is recomputed from layoutMode and the
     * text line height on each layout pass.
     */
    public int rowHeight;
    /**
     * Selects how many text lines a row uses: 5 for the widest layout, 6 for a medium one and 7
     * for the narrowest.
     */
    public int layoutMode;
    /**
     * Vertical scroll of the list in pixels. onItemAction keeps it at 0 or below, and it is added
     * to every row's y position.
     */
    public int scrollOffset;
    public int lastTouchX;
    public int lastTouchY;
    /**
     * Avatar edge length, shared by all pages. draw resets it to sizeEm whenever it falls outside
     * the range from lineHeight to twice sizeEm, so the first draw replaces the initial 0.
     */
    public static short avatarSize = 0;
    public boolean pressing;
    public boolean dragging;
    /**
     * Time of the last press. Move and release events send the milliseconds elapsed since then to
     * the scroller.
     */
    public long pressTime;
    /**
     * Total scrollable height: all rows plus space for the settings and more buttons below them.
     * It drives the scroll clamp and the scrollbar thumb.
     */
    public int contentHeight;
    public boolean clickPending;
    /**
     * Pending one-shot redraw task. It and refreshTimer are either both set or both cleared by
     * cancelTimer.
     */
    public SearchResultRefreshTask refreshTask;
    /**
     * Set by reset2 so scheduleRefresh stops creating timers after the page has been torn down.
     */
    public boolean destroyed;
    /**
     * True between a press on menuArea and the matching release. While it is set, the release goes
     * to the menu branch of setScroll.
     */
    public boolean menuOpen;
    public HitBox menuArea;
    /**
     * Set when a press outside a visible popup menu hides that menu.
     */
    public boolean exitRequested;
    
    /**
     * Name typed in the filter panel. When it is not empty, the request sends only the name and
     * skips every other filter.
     */
    public String searchName = "";
    /**
     * Current filter values, copied from the filter panel in release2. A value of 0 means the
     * filter is off, and such a filter is left out of both the request and the settings file.
     */
    public static byte sex = 0;
    public static byte marry = 0;
    public static int lowAge = 0;
    public static int highAge = 0;
    public static int lowHeight = 0;
    public static int highHeight = 0;
    /**
     * Snapshot of the filter values taken by saveFilterState. release2 compares against it to
     * decide whether to rewrite the settings file and restart the search.
     */
    public static byte lastSex = 0;
    public static byte lastMarry = 0;
    public static int lastLowAge = 0;
    public static int lastHighAge = 0;
    public static int lastLowHeight = 0;
    public static int lastHighHeight = 0;
    
    /**
     * Current-residence filter as a pair of region codes. A is required for the filter to be sent
     * at all; B is packed next to it.
     */
    public static int nowAddressA = 0;
    public static String nowAddressName = "";
    public static int nowAddressB = 0;
    public static String nowAddressText = "";
    public static int lastNowAddressA = 0;
    public static int lastNowAddressB = 0;
    
    /**
     * Ancestral-home filter, built the same way as the current-residence pair.
     */
    public static int homeAddressA = 0;
    public static String homeAddressName = "";
    public static int homeAddressB = 0;
    public static String homeAddressText = "";
    public static int lastHomeAddressA = 0;
    public static int lastHomeAddressB = 0;
    
    public static int education = 0;
    public static int job = 0;
    public static int affiliation = 0;
	public static int lastEducation = 0;
	public static int lastJob = 0;
	public static int lastAffiliation = 0;
    
    /**
     * Guards the one-time load of saved search settings, so only the first page built in the
     * process reads them.
     */
    public static boolean initialized = false;
    public long lastQueryTime = 0;
    /**
     * Number of users asked for in the next request. It is 30 for a fresh search, one page for
     * "more", and only the shortfall when widening.
     */
    public int limitNum = 30;
    /**
     * Smallest and largest activity value (the size field) seen in replies. Both are sent with the
     * next request and reset to 0 whenever the radius or online mode changes.
     */
    public long minLastActive = 0;
    public long maxLastActive = 0;
    
    /**
     * 1 sends online=0 and any other value sends online=-1. onUsersLoaded raises it to 2 after the
     * radius steps for mode 1 run out.
     */
    public int onlineMode = 1;
    /**
     * Inner and outer search radii sent as latlonR1 and latlonR2. onUsersLoaded steps them outward
     * through fixed values, and the exact comparisons there rely on these same literals being
     * assigned.
     */
    public double latLonR1 = 0;
    public double latLonR2 = 0.01;
    /**
     * True once no further widening or paging is possible. It disables the more button and allows
     * the empty-result dialog.
     */
    public boolean noMoreResults = true;
    /**
     * Merged search results, each a PhotoEntry, in display order. It holds earlier pages first,
     * then the page being filled.
     */
    public ArrayList results;
    /**
     * Paging counters. pagesLoaded times pageSize is the number of results wanted so far;
     * loadedCount marks where the current page starts, and sorted insertion only happens after it.
     */
    public int pageSize;
    public int pageNumber;
    public int pagesLoaded;
    public int pageCount;
    public int loadedCount;
    /**
     * Row whose add-friend button is held down, or -1. The button on that row is drawn disabled.
     */
    public int selectedIndex;
    /**
     * Add-friend button size. draw recomputes it from the label width and line height;
     * addButtonOffset is the button's y offset inside a row.
     */
    public int addButtonWidth;
    public int addButtonHeight;
    public int addButtonOffset;
    public CellView settingsButton;
    public CellView moreButton;
    public boolean moreVisible;
    /**
     * Filter panel while it is open. When it has focus it takes every touch and is painted over a
     * dimmed list.
     */
    public SearchFilterPanel filterPage;
    /**
     * Time the last user batch was handed to ServerSyncThread. Avatar files modified after it are
     * treated as fresh in onVisibilityChanged.
     */
    public long lastLoadTime;
    public static ColorMatrixColorFilter grayFilter = null;
    
    /**
     * Location sent with the request. release2 fills it, using fixed fallback coordinates when the
     * device location is near zero.
     */
    public double latitude = -1;
    public double longitude = -1;
    
    /**
     * Pool of animated avatar pieces reused from frame to frame. drawnCount counts how many of
     * them the current frame has claimed.
     */
    public ViewPool itemCache = null;
	public int drawnCount;
    
    public Timer refreshTimer = null;
    
    /**
     * Sets the defaults and, on the first construction only, loads the saved filters and snapshots
     * them so release2 sees no change until the user edits a value.
     */
    public SearchResultPage() {
    	this.area = new com.tt365.util.Frame();
    	this.listArea = new com.tt365.util.Frame();
    	this.dirty = true;
    	TT365.panelActive = true;
    	this.scrollBar = null;
    	this.hasTabs = false;
    	this.buttons = new HitBox[4];
    	this.closePressed = false;
    	// Bottom-bar height is fixed here from screen metrics and is not recomputed when the
    	// bounds change.
    	this.bottomBarHeight = screenHeight - dividerY;
    	this.hitAreas = new HitBox[2];
    	this.buttonPressed = new boolean[2];
    	this.rowHeight = 60;
    	this.layoutMode = 5;
    	this.scrollOffset = 0;
    	this.lastTouchX = 0;
    	this.lastTouchY = 0;
    	this.pressing = false;
    	this.dragging = false;
    	this.pressTime = 0;
    	this.contentHeight = 0;
    	this.clickPending = false;
    	this.refreshTask = null;
    	this.destroyed = false;
    	this.menuOpen = false;
    	this.menuArea = new HitBox();
    	this.exitRequested = false;
    	
        this.results = new ArrayList();
        this.pageSize = 30;
        this.pageNumber = 1;
        this.pagesLoaded = 1;
        this.pageCount = 0;
        this.loadedCount = 0;
        this.selectedIndex = -1;
        this.addButtonWidth = 65;
        this.addButtonHeight = 30;
        this.addButtonOffset = 0;
        this.settingsButton = new CellView("设置", 0);
        this.moreButton = new CellView("更多", 0);
        this.moreVisible = false;
        this.filterPage = null;
        this.lastLoadTime = 0;
        
    	for (int i = 0; i < this.hitAreas.length; ++i) {
    		this.hitAreas[i] = new HitBox();
    		this.buttonPressed[i] = false;
    	}
    	
    	if (!initialized) {
    		initialized = true;
    		
    		// The snapshot is taken only when loading succeeds. Otherwise the last* values stay 0,
    		// the same as the unloaded filters.
    		if (SearchLoader.loadSearchSettings()) {
    			saveFilterState();
    		}
    	}
    	
    	// Gives the more button an initial size of three lines by one and a half. draw later
    	// resizes both buttons to two and a half lines wide.
    	this.moreButton.setBounds(0, 0, lineHeight * 2 + lineHeight, lineHeight + lineHeight / 2);
    }
    
    /**
     * Frees avatar frames for rows far from the visible window so memory use follows the scroll
     * position. Entries that fail to release are skipped on their own, so one bad entry does not
     * stop the rest.
     */
    private void recycleImages(int startIndex, int endIndex) {
        int middleCount;
        int i;
        PhotoEntry entry;
        
        // -1 means draw painted no row, so the visible window is unknown and nothing is freed.
        if (startIndex == -1) {
            return;
        }
        
        // The visible rows are firstDrawn to lastDrawn. Images are kept for twice that many rows
        // on each side, and every other entry's image is released. The images are reloaded lazily
        // in draw once entry.photo is null.
        middleCount = endIndex - startIndex + 1;
        if (middleCount <= 0) {
            return;
        }
        
        // Example: rows 10 to 14 visible gives middleCount 5, so frontEnd is 0 and no row ahead of
        // them is freed, while backStart is 24 and rows 24 onward are freed.
        int frontEnd = startIndex - middleCount * 2;
        
        for (i = 0; i < frontEnd; ++i) {
            try {
                entry = (PhotoEntry)this.results.get(i);
                FrameCursor.release(entry.photo);
                entry.photo = null;
            }
            catch (Throwable t) {
            }
        }
        
        int backStart = endIndex + middleCount * 2;
        
        for (i = backStart; i < this.results.size(); ++i) {
            try {
                entry = (PhotoEntry)this.results.get(i);
                FrameCursor.release(entry.photo);
                entry.photo = null;
            }
            catch (Throwable t) {
            }
        }
    }
    
    /**
     * Constant answer: this page never reports itself as locked.
     */
    public static boolean isLocked() {
        return false;
    }
    
    /**
     * Stops any pending redraw timer and clears both references, so scheduleRefresh can create a
     * new one. Errors from cancel are ignored.
     */
    private void cancelTimer() {
        try {
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
            }
        }
        catch (Throwable t) {
        }
        
        this.refreshTask = null;
        this.refreshTimer = null;
    }
    
    /**
     * Builds a space-separated key=value query, always starting with version=2, and sends it as a
     * type-71 DataBlock. Keys for filters set to 0 are left out, so the server sees only the
     * active filters.
     */
    private void sendSearchRequest() {
        StringBuffer buf = new StringBuffer();
        buf.setLength(0);
        
        buf.append("version=2");
        
        String queryStr;
        
        if (this.searchName != null && this.searchName.length() > 0) {
            int nameLen = this.searchName.length();
            // Name length is written as four digits before the name. Example: "alice" has length 5
            // and is sent as name=0005alice; lengths of 1000 or more are written unpadded.
            buf.append(" name=" + (nameLen < 10 ? "000" + nameLen : (nameLen < 100 ? "00" + nameLen : (nameLen < 1000 ? "0" + nameLen : nameLen + ""))) + this.searchName);
        } else {
            // The count and activity window come from the paging state that onUsersLoaded keeps.
            buf.append(" limitnum=" + this.limitNum);
            buf.append(" minLastActive=" + this.minLastActive);
            buf.append(" maxLastActive=" + this.maxLastActive);
            
            if (sex > 0) {
                buf.append(" sex=" + sex);
            }
            
            if (marry > 0) {
                buf.append(" marry=" + marry);
            }
            
            if (lowAge > 0) {
                buf.append(" lowage=" + lowAge);
            }
            
            if (highAge > 0) {
                buf.append(" highage=" + highAge);
            }
            
            if (lowHeight > 0) {
                buf.append(" lowhigh=" + lowHeight);
            }
            
            if (highHeight > 0) {
                buf.append(" highhigh=" + highHeight);
            }
            
            long nadValue = 0;
            
            // Packs the two address codes into the first four bytes of one id
            if (nowAddressA > 0) {
                byte[] bytesA = ByteCodec.encodeUnsignedShort(nowAddressA);
                byte[] bytesB = ByteCodec.encodeUnsignedShort(nowAddressB);
                byte[] combined = new byte[8];
                System.arraycopy(bytesA, 0, combined, 0, 2);
                System.arraycopy(bytesB, 0, combined, 2, 2);
                
                for (int i = 4; i < 8; ++i) {
                    combined[i] = 0;
                }
                
                nadValue = ByteCodec.decodeLong(combined, 0);
            }
            
            // A packed value of 0 or below is not sent, for example when the decoded long is
            // negative.
            if (nadValue > 0) {
                buf.append(" nad=" + nadValue);
            }
            
            long hadValue = 0;
            
            if (homeAddressA > 0) {
                byte[] bytesA = ByteCodec.encodeUnsignedShort(homeAddressA);
                byte[] bytesB = ByteCodec.encodeUnsignedShort(homeAddressB);
                byte[] combined = new byte[8];
                System.arraycopy(bytesA, 0, combined, 0, 2);
                System.arraycopy(bytesB, 0, combined, 2, 2);
                
                for (int i = 4; i < 8; ++i) {
                    combined[i] = 0;
                }
                
                hadValue = ByteCodec.decodeLong(combined, 0);
            }
            
            if (hadValue > 0) {
                buf.append(" had=" + hadValue);
            }
            
            if (job > 0) {
                buf.append(" job=" + job);
            }
            
            if (affiliation > 0) {
                buf.append(" AB=" + affiliation);
            }
            
            if (education > 0) {
                buf.append(" education=" + education);
            }
            
            if (this.onlineMode == 1) {
                buf.append(" online=0");
            } else {
                buf.append(" online=-1");
            }
            
            // Without a device location the radius band is sent as 0 to 0. The coordinates sent
            // below are the page's own, which release2 may have replaced with fallbacks.
            if (TT365.latitude < 0.000001 || TT365.longitude < 0.000001) {
                this.latLonR1 = 0;
                this.latLonR2 = 0;
            }
            
            buf.append(" lat=" + this.latitude);
            buf.append(" lon=" + this.longitude);
            buf.append(" latlonR1=" + this.latLonR1);
            buf.append(" latlonR2=" + this.latLonR2);
        }
        
        queryStr = buf.toString();
        DataBlock block = new DataBlock();
        block.type = 71;
        block.data = queryStr.getBytes();
        
        // A send failure only shows the error text in a dialog. Paging state is left as it was and
        // no retry is made.
        try {
            ChatManager.sendMessage(block);
        }
        catch (Throwable t) {
            TT365.mainView.showDialog("失败！原因：" + t.toString(), 0, null);
        }
    }
    
    /**
     * Copies every filter into its last* twin. release2 and the first construction call it so the
     * next change check starts from the saved values.
     */
    private static void saveFilterState() {
        lastSex = sex;
        lastMarry = marry;
        lastLowAge = lowAge;
        lastHighAge = highAge;
        lastLowHeight = lowHeight;
        lastHighHeight = highHeight;
        lastNowAddressA = nowAddressA;
        lastNowAddressB = nowAddressB;
        lastHomeAddressA = homeAddressA;
        lastHomeAddressB = homeAddressB;
        lastEducation = education;
        lastJob = job;
        lastAffiliation = affiliation;
    }
    
    /**
     * Empty: the page has no top box to lay out.
     */
    @Override
    public final void layoutTopBox() {
    }
    
    /**
     * Handles a press. The first matching handler wins: an open popup menu, then a focused filter
     * panel, then the bottom bar, then the settings or more button, then an add-friend button, and
     * finally a scroll gesture.
     */
    @Override
    public final void setSize(int x, int y) {
        try {
            if (TT365.popupMenu.visible) {
                if (TT365.popupMenu.contains(x, y)) {
                    TT365.popupMenu.touchDown(x, y);
                } else {
                    TT365.popupMenu.visible = false;
                    this.exitRequested = true;
                    TT365.mainView.isReady2();
                }
            } else if (this.filterPage != null && this.filterPage.hasFocus) {
                this.filterPage.onPress(x, y);
            } else if (y >= this.area.top + this.area.height - this.bottomBarHeight) {
                if (this.menuArea.contains(x, y)) {
                    this.menuOpen = true;
                    TT365.mainView.isReady2();
                } else if (this.buttons[3].contains(x, y)) {
                    this.closePressed = true;
                    TT365.mainView.isReady2();
                }
            } else if (this.hasTabs && this.settingsButton.containsPoint(x, y) && this.settingsButton.enabled) {
                this.settingsButton.disabled = true;
                this.settingsButton.drawToSurface();
            } else if (this.hasTabs && this.moreButton.containsPoint(x, y) && this.moreButton.enabled) {
                this.moreButton.disabled = true;
                this.moreButton.drawToSurface();
            } else {
                // Clears any earlier button hold first, so a press that misses every add-friend
                // button leaves no row highlighted.
                this.selectedIndex = -1;
                
                if (x >= this.area.left + this.area.width - 5 - this.addButtonWidth && x < this.area.left + this.area.width) {
                    // Row index from the y offset. Example: rowHeight 120, scrollOffset -100 and y
                    // 250 pixels below area.top gives (250 + 100) / 120 = 2.
                    int row = (y - this.area.top - this.scrollOffset) / this.rowHeight;
                    int buttonY = this.area.top + this.scrollOffset + this.rowHeight * row;
                    
                    // The press must fall inside that row's button band and name a real row. A hit
                    // consumes the press, so no scroll starts.
                    if (y >= this.addButtonOffset + buttonY && y < buttonY + this.addButtonOffset + this.addButtonHeight && row >= 0 && row < this.results.size()) {
                        this.selectedIndex = row;
                        TT365.mainView.isReady2();
                        return;
                    }
                }
                
                // Press, move and release are posted to scroller as Layout flags 0, 1 and
                // 2 from onPress, onRelease and setScroll. Release and move also carry the
                // milliseconds since pressTime in index.
                this.clickPending = TT365.scroller.beginSession(this);
                this.lastTouchY = y;
                this.dragging = false;
                this.pressing = true;
                // Scroller session setup. clickPending keeps the value beginSession returned until
                // setPosition sees real movement.
                TT365.scroller.setAxis(2);
                this.pressTime = System.currentTimeMillis();
                final Layout layout = new Layout();
                layout.flags = 0;
                layout.left = x;
                layout.top = y;
                layout.index = 0;
                TT365.scroller.addPoint(layout);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Stores new bounds. The bottom-bar hit boxes are recreated only when a value actually
     * changes, and draw gives them their positions.
     */
    @Override
    public final void setBounds4(int left, int top, int width, int height) {
    	int i;
        
        if (this.area.left != left || this.area.top != top || this.area.width != width || this.area.height != height) {
            this.area.left = left;
            this.area.top = top;
            this.area.width = width;
            this.area.height = height;
            
            for (i = 0; i < this.buttons.length; ++i) {
                this.buttons[i] = new HitBox();
            }
        }
    }
    
    /**
     * Paints the page. On a dirty frame it first recomputes the layout; then it draws the visible
     * rows, the buttons, the scrollbar and the bottom bar, and finally the filter panel on top
     * when it has focus.
     */
    @Override
    public final void draw(Canvas canvas) {
    	ArgbColor nameColor;
    	
    	try {
            // Any pending redraw timer is dropped here, and a new one is scheduled at the end only
            // if this frame claimed an animated piece.
            this.cancelTimer();
            
            // Deactivates every pooled piece. Rows drawn below reactivate the ones they claim, so
            // avatars that scroll away stop animating.
            if (this.itemCache != null) {
                try {
                    for (int i = 0; i < this.itemCache.size; i++) {
                    	final Piece piece = ViewPool.get(this.itemCache, i);
                        if (piece != null) {
                            piece.active = false;
                        }
                    }
                }
                catch (final Throwable t) {}
            }
            
            this.drawnCount = 0;
            
            if (this.dirty && this.dirty) {
            	int itemHeight;
                this.dirty = false;
                this.layoutHints();
                
                // Keeps the avatar between one text line and twice the em size. A value outside
                // that range, including the initial 0, becomes sizeEm.
                if (avatarSize < lineHeight || avatarSize > TT365.sizeEm * 2) {
                    avatarSize = TT365.sizeEm;
                }
                
                this.addButtonWidth = (int)paintBelow1.measureText("加为好友") + 8;
                this.addButtonHeight = lineHeight + lineHeight / 2;
                
                int slotIndex = getSizeIndex();
                Paint paint = paints[slotIndex];
                itemHeight = lineHeights[slotIndex];
                
                int padding = lineHeight / 4;
                int padding2 = lineHeight / 3;
                int colWidth = TT365.getColumnCount();
                // Width left for text after the avatar, the two paddings, a 2-pixel gap and the
                // scrollbar column.
                int nameWidth = this.area.width - avatarSize - padding - padding2 - 2 - colWidth;
                
                // Picks the widest layout whose sample line of labels fits: mode 5 when three
                // labelled fields fit in one line, mode 6 when two fit, and mode 7 otherwise.
                if (nameWidth > paint.measureText("距离：保密  婚姻：保密  身高：保密")) {
                    this.layoutMode = 5;
                } else {
                    if (nameWidth > paint.measureText("距离：保密  婚姻：保密")) {
                        this.layoutMode = 6;
                    } else {
                        this.layoutMode = 7;
                    }
                }
                
                // This gives (mode + 1) lines per row, and nine lines in mode 7 for its eight text
                // lines. Example: itemHeight 20 in mode 5 gives 120.
                // A row is always at least one line taller than the avatar.
                this.rowHeight = (this.layoutMode == 7 ? 8 : this.layoutMode) * itemHeight + itemHeight;
                
                if (this.rowHeight < avatarSize + itemHeight) {
                    this.rowHeight = itemHeight + avatarSize;
                }
                
                // Example: 10 rows of 120 with lineHeight 20 and moreButton.height 30 gives 1200 +
                // 40 + 30 + 30 = 1300 pixels of content.
                this.contentHeight = this.results.size() * this.rowHeight + lineHeight * 2 + lineHeight * 3 / 2 + this.moreButton.height;
                this.listArea.set(this.area);
                this.listArea.height = this.area.height - this.bottomBarHeight;
            }
            
            // Resets the clip to the whole screen so clips left over from earlier drawing do not
            // cut this page.
            canvas.clipRect(0.0f, 0.0f, (float)screenWidth, (float)screenHeight, Region.Op.REPLACE);
            int slotIndex = getSizeIndex();
            Paint paint = paints[slotIndex];
            int itemHeight = lineHeights[slotIndex];
            int textAscent = ascents[slotIndex];
            
            // While the filter panel has focus, both shared paints get a matrix that halves red,
            // green and blue and keeps alpha, which dims the page under the panel.
            if (this.filterPage != null && this.filterPage.hasFocus) {
            	ColorMatrix cm = new ColorMatrix();
            	cm.set(new float[] {0.5f, 0, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 0,
            			0.5f, 0, 0, 0, 0, 0, 1, 0});
                // These are the shared paint objects, not copies, so the filter stays on them
                // until it is reset to ChatLayout.colorFilter after the panel is drawn.
                Paint grayPaint = paint;
            	grayPaint.setColorFilter(new ColorMatrixColorFilter(cm));
            	
            	grayPaint = sizePaint;
            	grayPaint.setColorFilter(new ColorMatrixColorFilter(cm));
            } else {
                paint.setColorFilter(ChatLayout.colorFilter);
            	sizePaint.setColorFilter(ChatLayout.colorFilter);
            }
            
            try {
                int padding = lineHeight / 4;
                int padding2 = lineHeight / 3;
                int colWidth = TT365.getColumnCount();
                int left = this.area.left;
                int top = this.area.top;
                int avatarSz = avatarSize;
                int areaWidth = this.area.width;
                // A third of the text width; mode 5 uses it as the column stop for its second and
                // third fields.
                int nameWidth = (this.area.width - avatarSz - padding - padding2 - 2 - colWidth) / 3;
                
                int lastDrawnIndex = -1;
                
                paint.setARGB(255, 0, 0, 0);
                canvas.drawRect((float)this.area.left, (float)this.area.top, this.area.left + this.area.width, this.area.top + this.area.height, paint);
                // Places the add-friend button so its bottom sits half a line above the row's
                // bottom. Example: rowHeight 120, itemHeight 20 and addButtonHeight 30 give an
                // offset of 80.
                this.addButtonOffset = this.rowHeight - itemHeight / 2 - this.addButtonHeight;
                
                // The list, buttons and bottom bar are skipped entirely while the filter panel has
                // focus, so only the black background and the panel appear.
                if (this.filterPage == null || !this.filterPage.hasFocus) {
                    nameColor = new ArgbColor(ArgbColor.PALETTE_27, true);
                    // Clips to the list area so rows cannot paint over the bottom bar.
                    canvas.clipRect((float)this.area.left, (float)this.area.top, this.area.left + this.area.width, this.area.top + this.area.height - this.bottomBarHeight, Region.Op.INTERSECT);
                    int drawY = this.area.top;
                    int firstDrawnIndex = -1;
                    PhotoEntry entry;
                    
                    drawY += this.scrollOffset;
                    int rowCenter = itemHeight / 2;
                    
                    for (int i = 0; i < this.results.size(); ++i) {
                        // Stops at the first row whose top is below the list area; later rows are
                        // not visited.
                        if (drawY > this.area.top + this.area.height - this.bottomBarHeight) {
                            break;
                        }
                        
                        // Rows that end above the top are skipped but still move drawY, so the row
                        // positions stay in step with scrollOffset.
                        if (drawY + this.rowHeight >= this.area.top) {
                            if (firstDrawnIndex == -1) {
                                firstDrawnIndex = i;
                            }
                            
                            int curX = this.area.left + padding;
                            
                            if (i % 2 == 0) {
                                paint.setARGB(255, 32, 32, 32);
                                canvas.drawRect((float)this.area.left, (float)drawY, this.area.left + this.area.width, (float)(drawY + this.rowHeight), paint);
                            }
                            
                            entry = (PhotoEntry)this.results.get(i);
                            
                            // Entries whose photo was freed by recycleImages or
                            // onVisibilityChanged are reloaded here when they come back into view.
                            if (entry.photo == null) {
                                PhotoEntry.loadPhoto(entry);
                            }
                            
                            FrameCursor movie = entry.photo;
                            BitmapHolder holder = null;
                            
                            if (!FrameCursor.isEmpty(movie)) {
                                holder = movie.currentFrame();
                            }
                            
                            // Falls back to the default avatar when there is no frame or the frame
                            // has no bitmap or drawable.
                            if (holder == null || holder.bitmap == null || holder.drawable == null) {
                                holder = TT365.getDicon150();
                            }
                            
                            // Entries with ctCode 0 to 5 are drawn without a filter. All others
                            // get BackgroundScreen.colorFilter2, which is removed again after
                            // drawing because the drawable may be the shared default icon.
                            if (entry.ctCode >= 0 && entry.ctCode < 6) {
                                holder.drawable.setColorFilter(null);
                            } else {
                                holder.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                            }
                            
                            holder.drawable.setBounds(curX, drawY + (this.rowHeight - avatarSz) / 2, curX + avatarSz, drawY + (this.rowHeight - avatarSz) / 2 + avatarSz);
                            holder.drawable.draw(canvas);
                            holder.drawable.setColorFilter(null);
                            
                            // Animated avatars of entries with ctCode 0 to 5 also get a pooled
                            // piece at the same bounds, clipped to listArea. Pieces are reused by
                            // index, and the pool grows only when this frame needs more than it
                            // holds.
                            if (entry.ctCode >= 0 && entry.ctCode < 6 && ChatManager.sending && FrameCursor.isValid(movie)) {
                                int slot = this.drawnCount;
                                if (this.itemCache == null) {
                                	this.itemCache = new ViewPool();
                                }
                                
                                Piece piece;
                                if (slot < this.itemCache.size) {
                                	piece = ViewPool.get(this.itemCache, slot);
                                } else {
                                	piece = new Piece(0);
                                    ViewPool.add(this.itemCache, piece);
                                }
                                
                                ++this.drawnCount;
                                piece.clip = this.listArea;
                                piece.cursor = movie;
                                piece.setBounds(curX, drawY + (this.rowHeight - avatarSz) / 2, avatarSz, avatarSz);
                                piece.active = true;
                            }
                            
                            // Mode 5: a name line, then one line with gender, age and height, one
                            // with marital status and distance, one with current residence and one
                            // with ancestral home.
                            if (this.layoutMode == 5) {
                                int col1X = this.area.left + avatarSz + padding + padding2;
                                int titleY = drawY + rowCenter;
                                
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("用户名：", col1X, titleY + textAscent, paint);
                                
                                col1X += (int)paint.measureText("用户名：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                canvas.drawText(entry.name, col1X, titleY + textAscent, paint);
                                
                                col1X = this.area.left + avatarSz + padding + padding2;
                                int genderY = titleY + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("性别：", col1X, genderY + textAscent, paint);
                                
                                col1X += (int)paint.measureText("性别：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String genderStr = "保密";
                                
                                if (entry.type > 0) {
                                    if (entry.type == 1) {
                                        genderStr = "男";
                                    } else {
                                        genderStr = "女";
                                    }
                                }
                                
                                canvas.drawText(genderStr, col1X, genderY + textAscent, paint);
                                col1X += (int)paint.measureText(genderStr) + lineHeight / 2;
                                
                                // Moves the next field to the column stop if the earlier text
                                // ended before it; longer text pushes it further right.
                                if (col1X < this.area.left + avatarSz + padding + padding2 + nameWidth) {
                                    col1X = this.area.left + avatarSz + padding + padding2 + nameWidth;
                                }
                                
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("年龄：", col1X, genderY + textAscent, paint);
                                col1X += (int)paint.measureText("年龄：") + 1;
                                
                                paint.setARGB(255, 255, 255, 255);
                                String ageStr = "保密";
                                
                                // Age is stored in the entry's width field and height in its
                                // height field; 0 or below shows the placeholder text.
                                if (entry.width > 0) {
                                    ageStr = entry.width + "岁";
                                }
                                
                                canvas.drawText(ageStr, col1X, genderY + textAscent, paint);
                                col1X += (int)paint.measureText(ageStr) + lineHeight / 2;
                                
                                if (col1X < this.area.left + avatarSz + padding + padding2 + nameWidth * 2) {
                                    col1X = this.area.left + avatarSz + padding + padding2 + nameWidth * 2;
                                }
                                
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("身高：", col1X, genderY + textAscent, paint);
                                col1X += (int)paint.measureText("身高：") + 1;
                                
                                paint.setARGB(255, 255, 255, 255);
                                String heightStr = "保密";
                                
                                if (entry.height > 0) {
                                    heightStr = entry.height + "cm";
                                }
                                
                                canvas.drawText(heightStr, col1X, genderY + textAscent, paint);
                                col1X = this.area.left + avatarSz + padding + padding2;
                                
                                int marriedY = genderY + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("婚姻：", col1X, marriedY + textAscent, paint);
                                col1X += (int)paint.measureText("婚姻：") + 1;
                                
                                paint.setARGB(255, 255, 255, 255);
                                String marriedStr = "保密";
                                
                                if (entry.status > 0) {
                                    if (entry.status == 1) {
                                        marriedStr = "单身";
                                    } else if (entry.status == 2) {
                                        marriedStr = "已婚";
                                    } else if (entry.status == 3) {
                                        marriedStr = "离异";
                                    }
                                }
                                
                                canvas.drawText(marriedStr, col1X, marriedY + textAscent, paint);
                                
                                if (col1X < this.area.left + avatarSz + padding + padding2 + nameWidth) {
                                    col1X = this.area.left + avatarSz + padding + padding2 + nameWidth;
                                }
                                
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("距离：", col1X, marriedY + textAscent, paint);
                                col1X += (int)paint.measureText("距离：") + 1;
                                
                                paint.setARGB(255, 255, 255, 255);
                                String distStr = "--km";
                                
                                // Distance in metres shown as km with two decimals, truncated.
                                // Example: 12345 gives 12/3/4, shown as "12.34km"; -1 shows
                                // "--km".
                                if (entry.pos >= 0) {
                                    distStr = (entry.pos / 1000) + "." + (entry.pos % 1000 / 100) + (entry.pos % 100 / 10) + "km";
                                }
                                
                                canvas.drawText(distStr, col1X, marriedY + textAscent, paint);
                                col1X = this.area.left + avatarSz + padding + padding2;
                                
                                int locationY = marriedY + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("现居：", col1X, locationY + textAscent, paint);
                                col1X += (int)paint.measureText("现居：") + 1;
                                
                                paint.setARGB(255, 255, 255, 255);
                                String locationStr = "保密";
                                
                                // cTime carries the residence as two shorts packed like nad in the
                                // request. The first picks a countryCodes entry and the second,
                                // when positive, adds a cityCodes entry after a space.
                                if (entry.cTime > 0L) {
                                    byte[] timeBytes = ByteCodec.encodeLong(entry.cTime);
                                    short provinceCode = ByteCodec.decodeShort(timeBytes, 0);
                                    short cityCode = ByteCodec.decodeShort(timeBytes, 2);
                                    
                                    if (provinceCode > 0) {
                                        locationStr = (String)TT365.countryCodes.get(provinceCode);
                                        
                                        if (cityCode > 0) {
                                            locationStr = locationStr + " " + (String)TT365.cityCodes.get(cityCode);
                                        }
                                    }
                                }
                                
                                canvas.drawText(locationStr, col1X, locationY + textAscent, paint);
                                col1X = this.area.left + avatarSz + padding + padding2;
                                
                                int hometownY = locationY + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("祖籍：", col1X, hometownY + textAscent, paint);
                                col1X += (int)paint.measureText("祖籍：") + 1;
                                
                                paint.setARGB(255, 255, 255, 255);
                                String hometownStr = "保密";
                                
                                if (entry.mTime > 0L) {
                                    byte[] timeBytes = ByteCodec.encodeLong(entry.mTime);
                                    short provinceCode = ByteCodec.decodeShort(timeBytes, 0);
                                    short cityCode = ByteCodec.decodeShort(timeBytes, 2);
                                    
                                    if (provinceCode > 0) {
                                        hometownStr = (String)TT365.countryCodes.get(provinceCode);
                                        
                                        if (cityCode > 0) {
                                            hometownStr = hometownStr + " " + (String)TT365.cityCodes.get(cityCode);
                                        }
                                    }
                                }
                                
                                canvas.drawText(hometownStr, col1X, hometownY + textAscent, paint);
                                
                                // The add-friend button is drawn only while entry.marked is
                                // false. markAdded sets it to hide the button. The pressed row is
                                // drawn disabled.
                                if (!entry.marked) {
                                    final CellView uiEngine = new CellView("加为好友", 0);
                                    
                                    uiEngine.setBounds(this.area.left + this.area.width - colWidth - 5 - this.addButtonWidth, this.addButtonOffset + drawY, this.addButtonWidth, this.addButtonHeight);
                                    uiEngine.paintSlot = indexBelow1;
                                    
                                    if (this.selectedIndex == i) {
                                        uiEngine.disabled = true;
                                    }
                                    
                                    uiEngine.draw(canvas);
                                }
                            } else if (this.layoutMode == 6) {
                                int col2X = this.area.left + avatarSz + padding + padding2;
                                int secondColX = drawY + rowCenter;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("用户名：", col2X, secondColX + textAscent, paint);
                                col2X += (int)paint.measureText("用户名：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                canvas.drawText(entry.name, col2X, secondColX + textAscent, paint);
                                col2X = this.area.left + avatarSz + padding + padding2;
                                int thirdColX = secondColX + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("性别：", col2X, thirdColX + textAscent, paint);
                                col2X += (int)paint.measureText("性别：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String genderStr2 = "保密";
                                if (entry.type > 0) {
                                	if (entry.type == 1) {
                                        genderStr2 = "男";
                                    } else {
                                        genderStr2 = "女";
                                    }
                                }
                                canvas.drawText(genderStr2, col2X, thirdColX + textAscent, paint);
                                col2X += (int)paint.measureText(genderStr2) + lineHeight / 2;
                                if (col2X < this.area.left + avatarSz + padding + padding2 + nameWidth) {
                                    col2X = this.area.left + avatarSz + padding + padding2 + nameWidth;
                                }
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("年龄：", col2X, thirdColX + textAscent, paint);
                                col2X += (int)paint.measureText("年龄：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String ageStr2 = "保密";
                                if (entry.width > 0) {
                                    ageStr2 = entry.width + "岁";
                                }
                                canvas.drawText(ageStr2, col2X, thirdColX + textAscent, paint);
                                col2X = this.area.left + avatarSz + padding + padding2;
                                int fourthColX = thirdColX + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("婚姻：", col2X, fourthColX + textAscent, paint);
                                col2X += (int)paint.measureText("婚姻：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String marriedStr2 = "保密";
                                if (entry.status > 0) {
                                	if (entry.status == 1) {
                                        marriedStr2 = "单身";
                                    } else if (entry.status == 2) {
                                        marriedStr2 = "已婚";
                                    } else if (entry.status == 3) {
                                        marriedStr2 = "离异";
                                    }
                                }
                                canvas.drawText(marriedStr2, col2X, fourthColX + textAscent, paint);
                                col2X += (int)paint.measureText(marriedStr2) + lineHeight / 2;
                                if (col2X < this.area.left + avatarSz + 4 + nameWidth) {
                                    col2X = this.area.left + avatarSz + 4 + nameWidth;
                                }
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("身高：", col2X, fourthColX + textAscent, paint);
                                col2X += (int)paint.measureText("身高：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String heightStr2 = "保密";
                                if (entry.height > 0) {
                                	heightStr2 = entry.height + "cm";
                                }
                                canvas.drawText(heightStr2, col2X, fourthColX + textAscent, paint);
                                col2X = this.area.left + avatarSz + padding + padding2;
                                int locationY2 = fourthColX + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("现居：", col2X, locationY2 + textAscent, paint);
                                col2X += (int)paint.measureText("现居：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String locationStr2 = "保密";
                                if (entry.cTime > 0L) {
                                    byte[] timeBytes2 = ByteCodec.encodeLong(entry.cTime);
                                    short provinceCode2 = ByteCodec.decodeShort(timeBytes2, 0);
                                    short cityCode2 = ByteCodec.decodeShort(timeBytes2, 2);
                                    if (provinceCode2 > 0) {
                                    	locationStr2 = (String)TT365.countryCodes.get(provinceCode2);
                                        if (cityCode2 > 0) {
                                        	locationStr2 = locationStr2 + " " + (String)TT365.cityCodes.get(cityCode2);
                                        }
                                    }
                                }
                                canvas.drawText(locationStr2, col2X, locationY2 + textAscent, paint);
                                col2X = this.area.left + avatarSz + padding + padding2;
                                int hometownY2 = locationY2 + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("祖籍：", col2X, hometownY2 + textAscent, paint);
                                col2X += (int)paint.measureText("祖籍：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String hometownStr2 = "保密";
                                if (entry.mTime > 0L) {
                                    byte[] timeBytes2 = ByteCodec.encodeLong(entry.mTime);
                                    short provinceCode2 = ByteCodec.decodeShort(timeBytes2, 0);
                                    short cityCode2 = ByteCodec.decodeShort(timeBytes2, 2);
                                    if (provinceCode2 > 0) {
                                        hometownStr2 = (String)TT365.countryCodes.get(provinceCode2);
                                        if (cityCode2 > 0) {
                                        	hometownStr2 = hometownStr2 + " " + (String)TT365.cityCodes.get(cityCode2);
                                        }
                                    }
                                }
                                canvas.drawText(hometownStr2, col2X, hometownY2 + textAscent, paint);
                                col2X = this.area.left + avatarSz + padding + padding2;
                                int distY = hometownY2 + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("距离：", col2X, distY + textAscent, paint);
                                col2X += (int)paint.measureText("距离：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String distStr2 = "--km";
                                if (entry.pos >= 0) {
                                	distStr2 = entry.pos / 1000 + "." + entry.pos % 1000 / 100 + entry.pos % 100 / 10 + "km";
                                }
                                canvas.drawText(distStr2, col2X, distY + textAscent, paint);
                                
                                if (!entry.marked) {
                                    final CellView uiEngine = new CellView("加为好友", 0);
                                    uiEngine.setBounds(this.area.left + this.area.width - colWidth - 5 - this.addButtonWidth, this.addButtonOffset + drawY, this.addButtonWidth, this.addButtonHeight);
                                    uiEngine.paintSlot = indexBelow1;
                                    if (this.selectedIndex == i) {
                                    	uiEngine.disabled = true;
                                    }
                                    uiEngine.draw(canvas);
                                }
                            } else if (this.layoutMode == 7) {
                                int col3X = this.area.left + avatarSz + padding + padding2;
                                int thirdRowY = drawY + rowCenter;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("用户名：", col3X, thirdRowY + textAscent, paint);
                                col3X += (int)paint.measureText("用户名：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                canvas.drawText(entry.name, col3X, thirdRowY + textAscent, paint);
                                col3X = this.area.left + avatarSz + padding + padding2;
                                int fourthRowY = thirdRowY + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("性别：", col3X, fourthRowY + textAscent, paint);
                                col3X += (int)paint.measureText("性别：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String genderStr3 = "保密";
                                if (entry.type > 0) {
                                	genderStr3 = entry.type == 1 ? "男" : "女";
                                }
                                canvas.drawText(genderStr3, col3X, fourthRowY + textAscent, paint);
                                col3X = this.area.left + avatarSz + padding + padding2;
                                int fifthRowY = fourthRowY + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("年龄：", col3X, fifthRowY + textAscent, paint);
                                col3X += (int)paint.measureText("年龄：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String ageStr3 = "保密";
                                if (entry.width > 0) {
                                	ageStr3 = entry.width + "岁";
                                }
                                canvas.drawText(ageStr3, col3X, fifthRowY + textAscent, paint);
                                col3X = this.area.left + avatarSz + padding + padding2;
                                int sixthRowY = fifthRowY + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("婚姻：", col3X, sixthRowY + textAscent, paint);
                                col3X += (int)paint.measureText("婚姻：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String marriedStr3 = "保密";
                                if (entry.status > 0) {
                                	if (entry.status == 1) {
                                        marriedStr3 = "单身";
                                    } else if (entry.status == 2) {
                                        marriedStr3 = "已婚";
                                    } else if (entry.status == 3) {
                                        marriedStr3 = "离异";
                                    }
                                }
                                canvas.drawText(marriedStr3, col3X, sixthRowY + textAscent, paint);
                                col3X = this.area.left + avatarSz + padding + padding2;
                                int seventhRowY = sixthRowY + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("现居：", col3X, seventhRowY + textAscent, paint);
                                col3X += (int)paint.measureText("现居：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String locationStr3 = "保密";
                                if (entry.cTime > 0L) {
                                    byte[] timeBytes3 = ByteCodec.encodeLong(entry.cTime);
                                    short provinceCode3 = ByteCodec.decodeShort(timeBytes3, 0);
                                    short cityCode3 = ByteCodec.decodeShort(timeBytes3, 2);
                                    if (provinceCode3 > 0) {
                                    	locationStr3 = (String)TT365.countryCodes.get(provinceCode3);
                                        if (cityCode3 > 0) {
                                        	locationStr3 = locationStr3 + " " + (String)TT365.cityCodes.get(cityCode3);
                                        }
                                    }
                                }
                                canvas.drawText(locationStr3, col3X, seventhRowY + textAscent, paint);
                                col3X = this.area.left + avatarSz + padding + padding2;
                                int eighthRowY = seventhRowY + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("祖籍：", col3X, eighthRowY + textAscent, paint);
                                col3X += (int)paint.measureText("祖籍：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String hometownStr3 = "保密";
                                if (entry.mTime > 0L) {
                                    byte[] timeBytes3 = ByteCodec.encodeLong(entry.mTime);
                                    short provinceCode3 = ByteCodec.decodeShort(timeBytes3, 0);
                                    short cityCode3 = ByteCodec.decodeShort(timeBytes3, 2);
                                    if (provinceCode3 > 0) {
                                    	hometownStr3 = (String)TT365.countryCodes.get(provinceCode3);
                                        if (cityCode3 > 0) {
                                        	hometownStr3 = hometownStr3 + " " + (String)TT365.cityCodes.get(cityCode3);
                                        }
                                    }
                                }
                                canvas.drawText(hometownStr3, col3X, eighthRowY + textAscent, paint);
                                col3X = this.area.left + avatarSz + padding + padding2;
                                int ninthRowY = eighthRowY + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("身高：", col3X, ninthRowY + textAscent, paint);
                                col3X += (int)paint.measureText("身高：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String heightStr3 = "保密";
                                if (entry.height > 0) {
                                	heightStr3 = entry.height + "cm";
                                }
                                canvas.drawText(heightStr3, col3X, ninthRowY + textAscent, paint);
                                col3X = this.area.left + avatarSz + padding + padding2;
                                int distRowY = ninthRowY + itemHeight;
                                paint.setColor(nameColor.getArgb());
                                canvas.drawText("距离：", col3X, distRowY + textAscent, paint);
                                col3X += (int)paint.measureText("距离：") + 1;
                                paint.setARGB(255, 255, 255, 255);
                                String distStr3 = "--km";
                                if (entry.pos >= 0) {
                                	distStr3 = entry.pos / 1000 + "." + entry.pos % 1000 / 100 + entry.pos % 100 / 10 + "km";
                                }
                                canvas.drawText(distStr3, col3X, distRowY + textAscent, paint);
                                
                                if (!entry.marked) {
                                    final CellView uiEngine = new CellView("加为好友", 0);
                                    uiEngine.setBounds(this.area.left + this.area.width - colWidth - 5 - this.addButtonWidth, this.addButtonOffset + drawY, this.addButtonWidth, this.addButtonHeight);
                                    uiEngine.paintSlot = indexBelow1;
                                    if (this.selectedIndex == i) {
                                    	uiEngine.disabled = true;
                                    }
                                    uiEngine.draw(canvas);
                                }
                            }
                            
                            // The last row drawn. Together with firstDrawnIndex it tells
                            // recycleImages which window to keep.
                            lastDrawnIndex = i;
                        }
                        
                        drawY += this.rowHeight;
                    }
                    
                    int moreH = this.moreButton.height;
                    int moreW = lineHeight * 2 + lineHeight / 2;
                    // Both buttons share a y that places them one and a half lines above the end
                    // of the content, so they scroll with the list.
                    int moreY = this.area.top + this.scrollOffset + this.contentHeight - lineHeight * 3 / 2 - moreH;
                    int gapW = 45;
                    // Centres the pair with a 45-pixel gap. Example: width 480 and moreW 50 give
                    // side margins of (480 - 100 - 45) / 2 = 167; when that margin would be under
                    // 45, the width is split evenly into three gaps instead.
                    int espGap = (this.area.width - moreW * 2 - gapW) / 2;
                    
                    if (espGap < gapW) {
                        espGap = (this.area.width - moreW * 2) / 3;
                        gapW = espGap;
                    }
                    
                    if (espGap < 2) {
                        espGap = 2;
                    }
                    
                    this.settingsButton.setBounds(this.area.left + espGap, moreY, moreW, moreH);
                    this.moreButton.setBounds(this.area.left + espGap + gapW + moreW, moreY, moreW, moreH);
                    
                    if (this.hasTabs) {
                    	this.settingsButton.draw(canvas);
                    	this.moreButton.draw(canvas);
                    }
                    
                    // The thumb is sized and placed in proportion to the content. Example: view
                    // 400, content 1600 and scrollOffset -400 give a thumb 100 high starting 100
                    // pixels down.
                    if (this.contentHeight > 0 && this.contentHeight > this.area.height - this.bottomBarHeight) {
                        int scrollbarStart = -this.scrollOffset;
                        int viewHeight = this.area.height - this.bottomBarHeight;
                        int thumbLength = viewHeight * viewHeight / this.contentHeight;
                        int thumbStart = scrollbarStart * viewHeight / this.contentHeight;
                        int scrollbarWidth = TT365.getColumnCount();
                        
                        paint.setARGB(255, 0, 132, 132);
                        canvas.drawRect(this.area.left + this.area.width - 1 - scrollbarWidth, this.area.top + thumbStart, this.area.left + this.area.width - 1, this.area.top + thumbStart + thumbLength, paint);
                    }
                    
                    // Clip reset so the bottom bar, which lies outside the list clip, can be
                    // drawn.
                    canvas.clipRect((float)0, (float)0, (float)screenWidth, (float)screenHeight, Region.Op.REPLACE);
                    sizePaint.setARGB(255, 192, 192, 192);
                    canvas.drawRect(this.area.left, this.area.top + this.area.height - this.bottomBarHeight, this.area.left + this.area.width, this.area.top + this.area.height, sizePaint);
                    // Close button on the right of the bottom bar, a quarter line wider than the
                    // more button and inset 2 pixels from the edge.
                    this.buttons[3].width = lineHeight / 4 + moreW;
                    this.buttons[3].left = this.area.left + this.area.width - this.buttons[3].width - 2;
                    this.buttons[3].top = this.area.top + this.area.height - this.bottomBarHeight + 3;
                    this.buttons[3].height = this.bottomBarHeight - 4;
                    sizePaint.setARGB(255, 0, 0, 0);
                    canvas.drawText("关闭", this.buttons[3].left + (this.buttons[3].width - sizePaint.measureText("关闭")) / 2.0f, this.buttons[3].top + (this.buttons[3].height - lineHeight) / 2 + ascent - 1, sizePaint);
                    Bevel.drawBevel(canvas, this.buttons[3].left, this.buttons[3].top, this.buttons[3].width, this.buttons[3].height, false, this.closePressed);
                    
                    int dotSize;
                    // The task button appears only while items are open. It sits left of the close
                    // button and is sized to the bar height less 4; the popup menu is drawn only
                    // when more than one item is open.
                    int taskCount = TT365.getOpenItemCount();
                    
                    if (taskCount > 0) {
                        int dotCenterY;
                        int dotLeft;
                        dotSize = screenHeight - dividerY - 4;
                        dotCenterY = dividerY + (screenHeight - dividerY - dotSize) / 2;
                        dotLeft = this.buttons[3].left - lineHeight / 2 - dotSize;
                        TT365.taskButton.setBounds(dotLeft, dotCenterY, dotSize, dotSize);
                        TT365.taskButton.draw(canvas);
                        
                        if (taskCount > 1 && TT365.popupMenu.visible) {
                            TT365.popupMenu.draw(canvas);
                        }
                    }
                    
                    this.recycleImages(firstDrawnIndex, lastDrawnIndex);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            
            // Restores the shared paints' normal filter before the panel draws, so the panel
            // itself is not dimmed.
            if (this.filterPage != null && this.filterPage.hasFocus) {
                paint.setColorFilter(ChatLayout.colorFilter);
                sizePaint.setColorFilter(ChatLayout.colorFilter);
            }
            
            if (this.filterPage != null && this.filterPage.hasFocus) {
            	this.filterPage.draw(canvas);
            }
            
            // Any claimed animated piece keeps the redraw timer running, and each draw cancels and
            // re-arms it.
            if (this.drawnCount > 0) {
            	this.scheduleRefresh();
            }
        }
        catch (Throwable t2) {
            t2.printStackTrace();
        }
    }
    
    /**
     * Scroller callback. It applies item.height as a scroll delta and clamps the result so the
     * list cannot scroll below 0 or past its last row.
     */
    @Override
    public final void onItemAction(Layout item, int delta) {
    	int contentSpan;
    	
        if (item == null || item.height == 0) {
            return;
        }
        
        // Example: view 400, content 1600, scrollOffset -1100 and delta -200 overshoot (400 + 1300
        // > 1600), so the offset is clamped to 400 - 1600 = -1200. Content shorter than the view
        // clamps to 0.
        if (this.area.height - this.bottomBarHeight - (this.scrollOffset + item.height) > this.contentHeight) {
        	contentSpan = this.area.height - this.bottomBarHeight - this.contentHeight;
        } else {
        	contentSpan = item.height + this.scrollOffset;
        }
        
        if (contentSpan >= 0) {
        	contentSpan = 0;
        }
        
        // Redraws only when the offset actually changes.
        if (this.scrollOffset != contentSpan) {
        	this.scrollOffset = contentSpan;
            TT365.requestRedraw((LayoutPanel) this);
        }
    }
    
    /**
     * Hides the add-friend button for the first entry with this exact name. Later entries with the
     * same name keep theirs.
     */
    public final void markAdded(String name) {
        try {
            for (int i = 0; i < this.results.size(); ++i) {
                PhotoEntry entry = (PhotoEntry)this.results.get(i);
                
                if (name.equals(entry.name)) {
                    entry.marked = true;
                    TT365.requestRedraw((LayoutPanel) this);
                    break;
                }
            }
        }
        catch (Throwable t) {
        }
    }
    
    /**
     * Merges a batch of users into results and decides whether to request more. It widens the
     * search while the page is short, or else re-enables the more button and redraws. New tail
     * entries are passed to ServerSyncThread with this page as the listener.
     */
    public final void onUsersLoaded(ArrayList freshItems) {
        ArrayList pendingLogs = null;
        
        // Marks that a reply has arrived, which enables the settings and more buttons.
        this.hasTabs = true;
        
        if (freshItems != null && freshItems.size() > 0) {
            int prevSize = this.results.size();
            
            for (int i = 0; i < freshItems.size(); ++i) {
            	PhotoEntry freshItem = (PhotoEntry)freshItems.get(i);
                
                // Users already found in the root tree and the current user are dropped before any
                // bookkeeping.
                if (TT365.findItemInRoot(freshItem.name) != null || freshItem.name.equals(TT365.currentName)) {
                    continue;
                }
                
                // Widens the activity window over the batch. A 0 minimum is treated as unset and
                // replaced by the first value seen.
                if (freshItem.size > this.maxLastActive) {
                    this.maxLastActive = freshItem.size;
                }
                
                if (freshItem.size < this.minLastActive) {
                    this.minLastActive = freshItem.size;
                }
                
                if (this.minLastActive == 0) {
                    this.minLastActive = freshItem.size;
                }
                
                // rating and score hold the user's latitude and longitude as text. A negative
                // value, a missing device location or a parse failure leaves the distance unknown
                // (-1).
                if (TT365.latitude < 0.000001 || TT365.longitude < 0.000001 || freshItem.rating.startsWith("-") || freshItem.score.startsWith("-")) {
                	freshItem.pos = -1;
                } else {
                    try {
                        double lat = Double.parseDouble(freshItem.rating);
                        double lon = Double.parseDouble(freshItem.score);
                        freshItem.pos = GeoUtils.distanceMeters(TT365.latitude, TT365.longitude, lat, lon);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        freshItem.pos = -1;
                    }
                }
                
                if (freshItem.ctCode >= 0 && freshItem.ctCode < 6) {
                    freshItem.changed = true;
                } else {
                	freshItem.changed = false;
                }
                
                // When the current page already has entries, the new entry is placed within that
                // page by flag and distance; otherwise, and on the first entry of a page, it is
                // appended. Earlier pages are never reordered.
                if ((freshItem.changed || freshItem.pos >= 0) && this.loadedCount < this.results.size()) {
                    // Finds the insert position by the flag and the distance
                    int insertionIndex = this.loadedCount;
                    int k = this.loadedCount;
                    
                    // Unchanged entries move past every changed one. Within the same flag, the
                    // insertion point moves past each entry of known distance no greater than the
                    // new one's (or past any known one when the new distance is unknown).
                    while (true) {
                        if (k >= this.results.size()) {
                            k = insertionIndex;
                        } else {
                            PhotoEntry other = (PhotoEntry)this.results.get(k);
                            
                            if (!freshItem.changed || other.changed) {
                                if (!freshItem.changed && other.changed) {
                                    insertionIndex = k + 1;
                                    ++k;
                                    continue;
                                }
                                
                                // Reaching a same-flag entry with unknown distance ends the scan:
                                // a new entry of known distance goes before it and one of unknown
                                // distance goes right after it. A changed entry that reaches an
                                // unchanged one goes in at that spot.
                                if (other.pos >= 0) {
                                    if (freshItem.pos < 0) {
                                        insertionIndex = k + 1;
                                    } else if (other.pos <= freshItem.pos) {
                                        insertionIndex = k + 1;
                                    }
                                    
                                    ++k;
                                    continue;
                                }
                                
                                if (freshItem.pos < 0) {
                                    ++k;
                                }
                            }
                        }
                        
                        if (k >= this.results.size()) {
                            this.results.add(freshItem);
                            break;
                        }
                        
                        this.results.add(k, freshItem);
                        break;
                    }
                } else {
                    this.results.add(freshItem);
                }
                
                this.dirty = true;
            }
            
            // Index of the last page. Example: 61 results with pageSize 30 gives 2.
            this.pageCount = (this.results.size() - 1) / this.pageSize;
            
            if (this.pageSize < 0) {
                this.pageSize = 0;
            }
            
            // Entries at indexes from the old size to the end are queued by name and cmid for
            // ServerSyncThread.
            for (int j = prevSize; j < this.results.size(); ++j) {
                PhotoEntry log = (PhotoEntry)this.results.get(j);
                
                if (pendingLogs == null) {
                    pendingLogs = new ArrayList();
                }
                
                TimedText serverEntry = new TimedText();
                serverEntry.text = log.name;
                serverEntry.time = log.cmid;
                pendingLogs.add(serverEntry);
            }
        }
        
        // A name search is a single round: it ends paging, disables more and redraws.
        if (this.searchName != null && this.searchName.length() > 0) {
            this.noMoreResults = true;
            this.dirty = true;
            this.moreButton.enabled = false;
            TT365.mainView.resume();
            TT365.requestRedraw((LayoutPanel) this);
        } else {
            // The page is short, so unless the reply filled limitNum, the search widens one step
            // and asks again for the shortfall.
            if (this.results.size() < this.pagesLoaded * this.pageSize) {
            	boolean needMore = false;
                int remaining = this.pagesLoaded * this.pageSize - this.results.size();
                
                if (freshItems.size() != this.limitNum) {
                    // The outer radius steps 0.01, 0.02, 0.05, 0.1, 0.2, 1.0, and then 0 with the
                    // inner radius at 1.0; next the inner radius becomes -1. After that onlineMode
                    // rises to 2 and the ladder restarts at 0.01, and when both are exhausted
                    // noMoreResults ends the search.
                    if (this.latLonR2 == 0.01) {
                        this.latLonR1 = this.latLonR2;
                        this.latLonR2 = 0.02;
                        this.minLastActive = 0L;
                        this.maxLastActive = 0L;
                        needMore = true;
                    } else if (this.latLonR2 == 0.02) {
                        this.latLonR1 = this.latLonR2;
                        this.latLonR2 = 0.05;
                        this.minLastActive = 0L;
                        this.maxLastActive = 0L;
                        needMore = true;
                    } else if (this.latLonR2 == 0.05) {
                        this.latLonR1 = this.latLonR2;
                        this.latLonR2 = 0.1;
                        this.minLastActive = 0L;
                        this.maxLastActive = 0L;
                        needMore = true;
                    } else if (this.latLonR2 == 0.1) {
                        this.latLonR1 = this.latLonR2;
                        this.latLonR2 = 0.2;
                        this.minLastActive = 0L;
                        this.maxLastActive = 0L;
                        needMore = true;
                    } else if (this.latLonR2 == 0.2) {
                        this.latLonR1 = this.latLonR2;
                        this.latLonR2 = 1.0;
                        this.minLastActive = 0L;
                        this.maxLastActive = 0L;
                        needMore = true;
                    } else if (this.latLonR2 == 1.0) {
                        this.latLonR1 = this.latLonR2;
                        this.latLonR2 = 0.0;
                        this.minLastActive = 0L;
                        this.maxLastActive = 0L;
                        needMore = true;
                    } else if (this.latLonR1 == 1.0) {
                        this.latLonR1 = -1.0;
                        this.minLastActive = 0L;
                        this.maxLastActive = 0L;
                        needMore = true;
                    } else if (this.onlineMode < 2) {
                        ++this.onlineMode;
                        this.latLonR1 = 0.0;
                        this.latLonR2 = 0.01;
                        this.minLastActive = 0L;
                        this.maxLastActive = 0L;
                        needMore = true;
                    } else {
                        this.noMoreResults = true;
                        this.results.size();
                        int fullPageSize = this.pageSize;
                        this.results.size();
                        int lastPageSize = this.pageSize;
                    }
                }
                
                this.dirty = true;
                
                if (needMore) {
                    // Asks only for what is missing. Example: pagesLoaded 2, pageSize 30 and 45
                    // results ask for 15.
                    this.limitNum = remaining;
                    this.sendSearchRequest();
                } else {
                    if (this.noMoreResults) {
                        this.moreButton.enabled = false;
                    } else {
                        this.moreButton.enabled = true;
                    }
                    
                    TT365.mainView.resume();
                    TT365.requestRedraw((LayoutPanel) this);
                }
            } else {
                this.dirty = true;
                
                if (this.noMoreResults) {
                    this.moreButton.enabled = false;
                } else {
                    this.moreButton.enabled = true;
                }
                
                TT365.mainView.resume();
                TT365.requestRedraw((LayoutPanel) this);
            }
        }
        
        // Records the hand-off time so onVisibilityChanged can tell which avatar files are newer
        // than the batch.
        if (pendingLogs != null) {
        	this.lastLoadTime = System.currentTimeMillis();
            ServerSyncThread stThread = new ServerSyncThread(pendingLogs);
            stThread.listener = this;
            stThread.start();
        }
        
        // Shown only when the search has ended with nothing found.
        if (this.noMoreResults && this.results.size() <= 0) {
            TT365.mainView.showDialog("无符合条件的用户！", 0, null);
        }
    }
    
    @Override
    public final void setVisible(boolean visible) {
    }
    
    /**
     * On becoming visible, drops the in-memory photo of each entry whose cached avatar file is at
     * least as new as lastLoadTime, so draw reloads it. A redraw is asked for only when forced and
     * something was dropped.
     */
    @Override
    public final void onVisibilityChanged(boolean visible, boolean force) {
        if (visible) {
            boolean markCurrent = false;
            
            try {
                for (int i = 0; i < this.results.size(); ++i) {
                    PhotoEntry entry = (PhotoEntry)this.results.get(i);
                    File avatarFile = new File(TT365.dirCacheG, entry.cmid + ".ttjpg");
                    
                    if (!avatarFile.exists() || avatarFile.lastModified() < this.lastLoadTime) {
                        continue;
                    }
                    
                    FrameCursor.release(entry.photo);
                    entry.photo = null;
                    markCurrent = true;
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            
            if (force && markCurrent) {
                TT365.mainView.isReady2();
            }
        }
    }
    
    /**
     * Called when the filter panel finishes. It copies the panel values into the static filters
     * and, if any differs from the snapshot, rewrites Search.txt and takes a new snapshot. It then
     * restarts the search from page one when the panel asks for it or a filter changed.
     */
    @Override
    public final void release2() {
    	boolean filterChanged = false;
        
        try {
        	filterChanged = false;
        	
            SearchResultPage.sex = this.filterPage.genderIndex;
            SearchResultPage.marry = this.filterPage.maritalIndex;
            SearchResultPage.lowAge = this.filterPage.minAge;
            SearchResultPage.highAge = this.filterPage.maxAge;
            SearchResultPage.lowHeight = this.filterPage.minHeight;
            SearchResultPage.highHeight = this.filterPage.maxHeight;
            SearchResultPage.nowAddressA = this.filterPage.locationProvince;
            SearchResultPage.nowAddressB = this.filterPage.locationCity;
            SearchResultPage.homeAddressA = this.filterPage.ancestralProvince;
            SearchResultPage.homeAddressB = this.filterPage.ancestralCity;
            SearchResultPage.education = this.filterPage.educationIndex;
            SearchResultPage.job = this.filterPage.industryIndex;
            SearchResultPage.affiliation = this.filterPage.bloodTypeIndex;
            this.searchName = this.filterPage.nameInput;
            
            // The name is not part of this comparison, so a changed name alone neither rewrites
            // the file nor sets filterChanged.
            boolean settingsChanged = 
                      (SearchResultPage.lastSex != SearchResultPage.sex) ? true : 
                      ((SearchResultPage.lastMarry != SearchResultPage.marry) ? true : 
                      ((SearchResultPage.lastLowAge != SearchResultPage.lowAge) ? true : 
                      ((SearchResultPage.lastHighAge != SearchResultPage.highAge) ? true : 
                      ((SearchResultPage.lastLowHeight != SearchResultPage.lowHeight) ? true : 
                      ((SearchResultPage.lastHighHeight != SearchResultPage.highHeight) ? true : 
                      ((SearchResultPage.lastNowAddressA != SearchResultPage.nowAddressA) ? true : 
                      ((SearchResultPage.lastNowAddressB != SearchResultPage.nowAddressB) ? true : 
                      ((SearchResultPage.lastHomeAddressA != SearchResultPage.homeAddressA) ? true : 
                      ((SearchResultPage.lastHomeAddressB != SearchResultPage.homeAddressB) ? true : 
                      ((SearchResultPage.lastEducation != SearchResultPage.education) ? true : 
                      ((SearchResultPage.lastJob != SearchResultPage.job) ? true : 
                      ((SearchResultPage.lastAffiliation != SearchResultPage.affiliation) ? true : false))))))))))));
            
            // The file is deleted and rewritten with one key=value line per active filter, each
            // ending in CRLF. Addresses are packed as in the request but stored under nowaddress
            // and homeaddress.
            if (settingsChanged) {
                try {
                    File settingsFile = new File(TT365.appDir, "Search.txt");
                    
                    if (settingsFile.exists()) {
                        try {
                            settingsFile.delete();
                        }
                        catch (Throwable t) {
                        }
                    }
                    
                    FileOutputStream fos = null;
                    
                    try {
                        settingsFile.createNewFile();
                        fos = new FileOutputStream(settingsFile);
                        
                        if (SearchResultPage.sex > 0) {
                            fos.write(("sex=" + SearchResultPage.sex + "\r\n").getBytes());
                        }
                        
                        if (SearchResultPage.marry > 0) {
                            fos.write(("marry=" + SearchResultPage.marry + "\r\n").getBytes());
                        }
                        
                        if (SearchResultPage.lowAge > 0) {
                            fos.write(("lowage=" + SearchResultPage.lowAge + "\r\n").getBytes());
                        }
                        
                        if (SearchResultPage.highAge > 0) {
                            fos.write(("highage=" + SearchResultPage.highAge + "\r\n").getBytes());
                        }
                        
                        if (SearchResultPage.lowHeight > 0) {
                            fos.write(("lowhigh=" + SearchResultPage.lowHeight + "\r\n").getBytes());
                        }
                        
                        if (SearchResultPage.highHeight > 0) {
                            fos.write(("highhigh=" + SearchResultPage.highHeight + "\r\n").getBytes());
                        }
                        
                        long nadEncoded = 0;
                        
                        if (SearchResultPage.nowAddressA > 0) {
                            byte[] geoA = ByteCodec.encodeUnsignedShort(SearchResultPage.nowAddressA);
                            byte[] geoB = ByteCodec.encodeUnsignedShort(SearchResultPage.nowAddressB);
                            byte[] nadBytes = new byte[8];
                            System.arraycopy(geoA, 0, nadBytes, 0, 2);
                            System.arraycopy(geoB, 0, nadBytes, 2, 2);
                            
                            for (int pad = 4; pad < 8; ++pad) {
                                nadBytes[pad] = 0;
                            }
                            
                            nadEncoded = ByteCodec.decodeLong(nadBytes, 0);
                        }
                        
                        if (nadEncoded > 0) {
                            fos.write(("nowaddress=" + nadEncoded + "\r\n").getBytes());
                        }
                        
                        long hadEncoded = 0;
                        
                        if (SearchResultPage.homeAddressA > 0) {
                            byte[] geoA = ByteCodec.encodeUnsignedShort(SearchResultPage.homeAddressA);
                            byte[] geoB = ByteCodec.encodeUnsignedShort(SearchResultPage.homeAddressB);
                            byte[] hadBytes = new byte[8];
                            System.arraycopy(geoA, 0, hadBytes, 0, 2);
                            System.arraycopy(geoB, 0, hadBytes, 2, 2);
                            
                            for (int pad = 4; pad < 8; ++pad) {
                                hadBytes[pad] = 0;
                            }
                            
                            hadEncoded = ByteCodec.decodeLong(hadBytes, 0);
                        }
                        
                        if (hadEncoded > 0) {
                            fos.write(("homeaddress=" + hadEncoded + "\r\n").getBytes());
                        }
                        
                        if (SearchResultPage.job > 0) {
                            fos.write(("job=" + SearchResultPage.job + "\r\n").getBytes());
                        }
                        
                        if (SearchResultPage.affiliation > 0) {
                            fos.write(("AB=" + SearchResultPage.affiliation + "\r\n").getBytes());
                        }
                        
                        if (SearchResultPage.education > 0) {
                            fos.write(("education=" + SearchResultPage.education + "\r\n").getBytes());
                        }
                        
                        fos.flush();
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                    
                    // Closes the stream whether or not the writes succeeded; a failed write leaves
                    // a partial file.
                    FileUtil.syncAndClose(fos);
                }
                catch (Throwable t) {
                }
                
                filterChanged = true;
                SearchResultPage.saveFilterState();
            }
            
            if (this.filterPage != null) {
            	this.filterPage.hasFocus = false;
            }
            
            TT365.mainView.isReady2();
            
            // openFilter sets pendingClose to true, so a panel opened that way restarts the search
            // unless the panel clears the flag.
            if (this.filterPage.pendingClose || filterChanged) {
                this.noMoreResults = false;
                this.limitNum = 30;
                this.latitude = TT365.latitude;
                this.longitude = TT365.longitude;
                
                // A location near zero is treated as missing and replaced with fixed fallback
                // coordinates.
                if (this.latitude <= 0.000001 || this.longitude <= 0.000001) {
                	this.latitude = 31.130482;
                	this.longitude = 121.327316;
                }
                
                // A fresh search starts at radius 0 to 0.1, online mode 1, an empty list and page
                // one, and shows a wait message until onUsersLoaded resumes the view.
                this.onlineMode = 1;
                this.latLonR1 = 0.0;
                this.latLonR2 = 0.1;
                this.minLastActive = 0L;
                this.maxLastActive = 0L;
                this.results = new ArrayList();
                this.pageSize = 30;
                this.pageNumber = 1;
                this.pagesLoaded = 1;
                this.pageCount = 0;
                this.loadedCount = 0;
                this.moreButton.enabled = true;
                TT365.mainView.postEventWithLevel("请稍等", "查找中...", TT365View.waitType);
                this.sendSearchRequest();
            }
            
            this.filterPage = null;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Handles a move. It forwards to a focused filter panel; otherwise, while a scroll press is
     * active and no add-friend button is held, it sends the point to the scroller as flag 1.
     */
    @Override
    public final void setPosition(int x, int y) {
        try {
            if (this.filterPage != null && this.filterPage.hasFocus) {
            	this.filterPage.onDrag(x, y);
                return;
            }
            
            if (this.selectedIndex != -1 || !this.pressing) {
                return;
            }
            
            if (!this.dragging) {
            	int dy = 0;
            	int dx = 0;
                
                if (y > this.lastTouchY) {
                	dy = y - this.lastTouchY;
                } else {
                	dy = this.lastTouchY - y;
                }
                
                if (x > this.lastTouchX) {
                	dx = x - this.lastTouchX;
                } else {
                	dx = this.lastTouchX - x;
                }
                
                // Only vertical movement of at least one line starts a drag. Once dragging, every
                // move is sent with no further threshold.
                if (dy < lineHeight) {
                    return;
                }
                
                this.dragging = true;
            }
            
            this.lastTouchX = x;
            this.lastTouchY = y;
            final Layout layout = new Layout();
            layout.flags = 1;
            layout.left = x;
            layout.top = y;
            layout.index = (int)(System.currentTimeMillis() - this.pressTime);
            TT365.scroller.addPoint(layout);
            // Any sent move cancels the pending click for this gesture.
            this.clickPending = false;
        }
        catch (Throwable t) {
        }
    }
    
    /**
     * Hides the input panel when it is open, and clears the input target when input is active or
     * force is set.
     */
    @Override
    public final void setEnabled(boolean force) {
        if (TT365.inputPanel.open) {
            TT365.mainView.pause2();
        }
        
        if (TT365.inputMode != 0 || force) {
            TT365.inputTarget = null;
            TT365.mainView.postEvent("TT_InputE", "N");
        }
    }
    
    /**
     * Tears the page down: it clears the filter panel and panel flag, removes the page's panel
     * from the view and drops the global reference. Errors are ignored.
     */
    @Override
    public final void reset() {
        try {
            if (this.filterPage != null) {
            	this.filterPage.hasFocus = false;
            }
            
            this.filterPage = null;
            TT365.panelActive = false;
            
            // The page's panel is removed before the reference is dropped.
            if (TT365.searchPage != null) {
                TT365View.removePanelAt(TT365.searchPage.scrollBar, 0);
            }
            
            TT365.searchPage = null;
            TT365.mainView.isReady2();
        }
        catch (Throwable t) {
        }
    }
    
    /**
     * Handles a release. Each branch ends the action its press began: filter panel, menu, popup
     * menu, close button, settings or more button, scroll drag, or add-friend button.
     */
    @Override
    public final void setScroll(int x, int y) {
    	int visibleCount;
    	
        try {
            if (this.filterPage != null && this.filterPage.hasFocus) {
            	this.filterPage.onRelease(x, y);
                return;
            }
            
            // A release on menuArea opens the popup when more than one item is open. With exactly
            // one, that item is taken from the queue and opened as a chat or as an added-friend
            // dialog, by its type.
            if (this.menuOpen) {
            	this.menuOpen = false;
            	visibleCount = TT365.getOpenItemCount();
                
                if (visibleCount > 0 && this.menuArea.contains(x, y)) {
                    if (visibleCount > 1) {
                        this.refresh2();
                    } else {
                        final ContactEntry removed = TT365.removeFromQueue(0);
                        TT365.mainView.isReady2();
                        
                        if (removed != null) {
                            if (removed.type == ContactEntry.TYPE_USER) {
                                BackgroundScreen.activeGame = ChatManager.openChatFrame(removed.user, removed.source, true);
                            } else if (removed.type == ContactEntry.TYPE_REQUEST) {
                                TT365.showAddedDialog(removed);
                            }
                        }
                    }
                } else {
                    TT365.mainView.isReady2();
                }
                
                return;
            }
            
            if (TT365.popupMenu.visible) {
                TT365.popupMenu.touchUp(x, y);
                return;
            }
            
            // Closing needs the release to land inside the close button, and even then it only
            // raises a confirmation dialog.
            if (this.closePressed) {
            	this.closePressed = false;
                TT365.mainView.isReady2();
                
                if (this.buttons[3].contains(x, y)) {
                	TT365.askDialogId = DialogType.CLOSE_PAGE;
                    TT365.mainView.log("TT_AskDia");
                }
            } else if (this.hasTabs && this.settingsButton.disabled && this.settingsButton.enabled) {
            	this.settingsButton.disabled = false;
            	this.settingsButton.drawToSurface();
                
                // Settings fires only when the release stays inside the button; it requests the
                // icon-size dialog with target 3.
                if (this.settingsButton.containsPoint(x, y)) {
                	TT365.iconSizeTarget = 3;
                    TT365.mainView.log("TT_IconWH");
                }
            } else if (this.hasTabs && this.moreButton.disabled && this.moreButton.enabled) {
            	this.moreButton.disabled = false;
            	this.moreButton.drawToSurface();
                
                // Requests the next page. Example: 60 loaded with pageSize 30 makes pageNumber 3,
                // so 90 results are wanted and 30 are requested. The button stays disabled until
                // onUsersLoaded re-enables it.
                if (this.moreButton.containsPoint(x, y)) {
                	this.moreButton.enabled = false;
                    
                    if (!this.noMoreResults) {
                        synchronized (this.results) {
                            this.loadedCount = this.results.size();
                            this.pageNumber = this.loadedCount / this.pageSize;
                            this.pageNumber++;
                        }
                        
                        this.pagesLoaded = this.pageNumber;
                        this.limitNum = this.pageSize;
                        this.sendSearchRequest();
                    }
                    
                    TT365.requestRedraw((LayoutPanel) this);
                }
            } else if (this.pressing && this.dragging) {
                this.pressing = false;
                this.dragging = false;
                final Layout layout = new Layout();
                layout.flags = 2;
                layout.left = x;
                layout.top = y;
                layout.index = (int)(System.currentTimeMillis() - this.pressTime);
                TT365.scroller.addPoint(layout);
                return;
            }
            
            this.pressing = false;
            this.dragging = false;
            
            if (this.selectedIndex == -1) {
                return;
            }
            
            // visibleCount now holds the row whose button was pressed. The button fires only if
            // the release lands on that same row's button.
            visibleCount = this.selectedIndex;
            this.selectedIndex = -1;
            TT365.mainView.isReady2();
            
            int currentIndex = -1;
            
            if (x >= this.area.left + this.area.width - 5 - this.addButtonWidth && x < this.area.left + this.area.width) {
                int row = (y - this.area.top - this.scrollOffset) / this.rowHeight;
                int buttonY = this.area.top + this.scrollOffset + this.rowHeight * row;
                
                if (y >= this.addButtonOffset + buttonY && y < buttonY + this.addButtonOffset + this.addButtonHeight && row >= 0 && row < this.results.size()) {
                    currentIndex = row;
                }
            }
            
            if (visibleCount == currentIndex) {
                PhotoEntry entry = (PhotoEntry)this.results.get(currentIndex);
                
                // Rows already marked are ignored. Otherwise the friend name and the sender's
                // title, or "x" with no current user, are stored for the add-friend dialog.
                if (!entry.marked) {
                	TreeNode me = TT365.currentUser();
                    String fromUser = (me != null) ? me.title : "x";
                    TT365View.pendingFriendName = entry.name;
                    TT365View.pendingMessage = fromUser;
                    TT365.mainView.log("TT_AddFriend");
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Opens the filter panel, pre-filled from the static filters, with this page as its listener
     * and focus. The panel height is 27 lines at most and 60 pixels less than the page at most.
     * Example: lineHeight 20 and a page height of 500 give 440, centred vertically.
     */
    public final void openFilter(boolean closeOnDone) {
        this.filterPage = new SearchFilterPanel(1, 0);
        this.filterPage.pendingClose = true;
    	this.filterPage.genderIndex = sex;
        this.filterPage.maritalIndex = marry;
        this.filterPage.minAge = lowAge;
        this.filterPage.maxAge = highAge;
        this.filterPage.minHeight = lowHeight;
        this.filterPage.maxHeight = highHeight;
        this.filterPage.locationProvince = nowAddressA;
        this.filterPage.locationCity = nowAddressB;
        this.filterPage.ancestralProvince = homeAddressA;
        this.filterPage.ancestralCity = homeAddressB;
        this.filterPage.educationIndex = education;
        this.filterPage.industryIndex = job;
        this.filterPage.bloodTypeIndex = affiliation;
        
        int panelHeight = lineHeight * 27;
        if (panelHeight > this.area.height - 60) {
            panelHeight = this.area.height - 60;
        }
        this.filterPage.setBounds(this.area.left + 1, this.area.top + (this.area.height - panelHeight) / 2, this.area.width - 2, panelHeight);
        this.filterPage.listener = this;
        this.filterPage.hasFocus = true;
    }
    
    /**
     * Final teardown: it blocks further timers, cancels the pending one and frees every photo
     * before emptying the list.
     */
    @Override
    public final void reset2() {
    	this.destroyed = true;
        this.cancelTimer();
        
        final ArrayList list = this.results;
        
        try {
            if (list != null) {
                for (int i = 0; i < this.results.size(); ++i) {
                	PhotoEntry entry = (PhotoEntry)this.results.get(i);
                    
                    if (entry != null) {
                    	FrameCursor.release(entry.photo);
                    }
                }
                
                this.results.clear();
                return;
            }
        }
        catch (Throwable t) {}
    }
    
    @Override
    public final boolean isFinished() {
        return false;
    }
    
    @Override
    public final boolean isPlaying() {
        return true;
    }
    
    /**
     * Ready only when no overlay is up and the view has this page as its selected listener.
     */
    @Override
    public final boolean isReady() {
    	return TT365View.overlay != null ? false : TT365View.isSelectedListener(this);
    }
    
    @Override
    public final void release() {
    }
    
    /**
     * Returns a new rectangle covering the full screen width below the top bar.
     */
    @Override
    public final com.tt365.util.Frame getController() {
        final com.tt365.util.Frame rectangle = new com.tt365.util.Frame();
        rectangle.left = 0;
        rectangle.top = TT365.topBarHeight;
        rectangle.width = screenWidth;
        rectangle.height = screenHeight - rectangle.top;
        return rectangle;
    }
    
    /**
     * Arms a single 80 ms one-shot task, unless the page is destroyed or one is already pending.
     * draw cancels the timer first, so at most one is pending at a time.
     */
    public final void scheduleRefresh() {
        if (this.destroyed || this.refreshTimer != null) {
            return;
        }
        
        this.refreshTimer = new Timer();
        this.refreshTask = new SearchResultRefreshTask(this);
        this.refreshTimer.schedule(this.refreshTask, 80L);
    }
    
    /**
     * Frees every entry's photo but keeps the entries, so draw reloads the images lazily.
     */
    public final void clearResults() {
        try {
            for (int i = 0; i < this.results.size(); ++i) {
                PhotoEntry entry = (PhotoEntry)this.results.get(i);
                FrameCursor.release(entry.photo);
                entry.photo = null;
            }
        }
        catch (Throwable t) {
        }
    }
    
    /**
     * Sizes and shows the popup menu above menuArea. Example: lineHeightBelow1 18 gives width 156
     * and an item height of 30, raised to 38; three open items then give 38 × 3 + 5 = 119.
     */
    @Override
    public final void refresh2() {
    	int popupWidth;
    	int popupHeight;
    	int popupX;
    	
    	popupWidth = lineHeightBelow1 * 7 + 30;
        popupHeight = lineHeightBelow1 + lineHeightBelow1 * 2 / 3;
        
        if (popupHeight < lineHeightBelow1 + 20) {
            popupHeight = lineHeightBelow1 + 20;
        }
        
        int visibleCount = TT365.getOpenItemCount();
        
        // Sized for at least two items even when fewer are open.
        if (visibleCount < 2) {
            visibleCount = 2;
        }
        
        popupHeight *= visibleCount;
        popupHeight += 5;
        popupX = this.menuArea.left + this.menuArea.width / 2 - popupWidth / 2;
        
        // Centred on menuArea and shifted left only if it would pass the right screen edge.
        if (popupX + popupWidth > screenWidth) {
            popupX = screenWidth - popupWidth;
        }
        
        TT365.popupMenu.setBounds(popupX, this.menuArea.top - 1 - popupHeight, popupWidth, popupHeight);
        TT365.popupMenu.visible = true;
        TT365.mainView.isReady2();
    }
}
