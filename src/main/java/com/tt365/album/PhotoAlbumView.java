/*
 * Draws one user's album as a scrolling grid of cells and turns presses, moves and releases into
 * navigation, viewing, uploads and delete requests. Cell indexes run through the fixed action
 * cells first (three in edit mode, otherwise one back-to-parent cell in a sub-level), then photos,
 * then folders, and draw, setSize and setScroll all use that same order and the same row and
 * column arithmetic. Lists reach the grid through setPhotos, which keeps a cached preview only
 * when its .etag record still matches and hands the rest to an UploadThread whose onFinish
 * callback reloads thumbnails. Entering a folder saves the current lists in prevPhotos and
 * prevFolders for one level of return. Layout is recomputed inside draw whenever dirty is set,
 * painting goes straight to the surface holder through redraw, and an 80 ms timer keeps animated
 * thumbnails moving.
 */
package com.tt365.album;

import com.tt365.anim.ViewPool;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.DialogType;
import com.tt365.LayoutPanel;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.net.Callback;
import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.net.UploadThread;
import com.tt365.anim.Piece;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.util.TaskCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

// Album board: shows a user's photos and sub-folders in a scrolling grid.
// On the user's own album an edit mode adds cells for adding photos/videos
// and creating folders, and a delete icon on every item.
public final class PhotoAlbumView implements LayoutPanel, ListActionListener, PageListener, TaskCallback {

    /**
     * Shared by every board: the first constructor that finds it null loads it, and reset2 sets it
     * back to null, so the next board built after a close loads it again.
     */
    public static BitmapHolder delIcon = null;

    /**
     * Passed on to the CellView, SplitPanel, CreateDirDialog and Piece objects this board creates.
     */
    public int kind = 0;

    /**
     * Optional outer panel; when set, isReady also requires host.isReady().
     */
    public LayoutPanel host = null;

    /**
     * Whole board area; setBounds4 changes it and marks the layout dirty, and getController hands
     * out this same object.
     */
    public Frame bounds = new Frame();
    public Frame rowBounds = new Frame(); // grid area above the button bar

    /**
     * Text painted in the title band, rebuilt by updateTitle from path, parentPath and
     * currentName.
     */
    public String title = "";
    /**
     * Album owner's user name: compared with TT365.currentName to decide ownership, sent first in
     * every request payload, handed to UploadThread as userId and passed to
     * ChatManager.removeProfile on close.
     */
    public String path = "";
    /**
     * Also names the per-album directory under TT365.dirDownloads, dirSaves and dirPictures, so
     * its value decides which cached files are found.
     */
    public long folderId = 0; // album id, resolved from the user name when 0

    /**
     * Only read by containsName.
     */
    public ArrayList names = null;

    public SplitPanel addPanel = null; // add photo/video panel
    public CreateDirDialog createPage = null; // create directory dialog
    public QuestionDialog folderPage = null; // enter directory or not

    /**
     * When false, loadList sends no list request in online mode.
     */
    public boolean visible = true;

    /**
     * loadList skips the online request while this is true.
     */
    public boolean loading = false;
    /**
     * Set by loadList and cleared on close; isReady needs it to be true.
     */
    public boolean running = false;

    /**
     * Starting sizes only: dirty starts true, so the first draw replaces cellWidth and cellHeight
     * with values derived from measured text.
     */
    public int cellWidth = 154;
    public int cellHeight = cellWidth + ChatLayout.lineHeightBelow2 + 6;

    /**
     * Horizontal space between and around columns; the layout pass spreads leftover width evenly
     * into it.
     */
    public int gap = 10;
    /**
     * Vertical space below each cell box; the item name is printed in this strip.
     */
    public int rowGap = ChatLayout.lineHeightBelow1 + 6 + 14;

    /**
     * Grid shape from the last layout pass; columns is kept at least 1 so the division itemCount /
     * columns is defined, and rows is at least 1 afterwards.
     */
    public int columns = 2, rows = 2;

    /**
     * Index into ChatLayout.paints, ascents and lineHeights for the caption text, chosen during
     * layout.
     */
    public int fontIndex = 5;

    /**
     * Set whenever sizes, lists or modes change; the next draw recomputes the whole layout and
     * clears it.
     */
    public boolean dirty = true;

    public int pressIndex = 0; // pressed cell index
    /**
     * Vertical shift of the grid, zero or negative: the grid moves up by -scrollOffset pixels, and
     * onItemAction keeps it inside the content.
     */
    public int scrollOffset = 0;
    /**
     * Height of the title band; the first row starts a further half of it below the band.
     */
    public int titleHeight = 0;
    /**
     * Rows times (cellHeight + rowGap) plus half the title height; compared with the visible
     * height to decide scrolling and whether a scrollbar is drawn.
     */
    public int contentHeight = 0;
    /**
     * 45 until the first layout pass replaces it with a value based on the line height.
     */
    public int bottomBarHeight = 45;

    /**
     * Last pointer position; until a scroll has started, lastTouchY stays at the press point so
     * the move threshold in setPosition is measured from there.
     */
    public int lastTouchX = 0, lastTouchY = 0, roll = 0, rollDelta = 0;
    /**
     * Result of TT365.scroller.beginSession at press time; cleared once move points are sent.
     */
    public boolean dragging = false;
    public long downTime = 0;

    /**
     * touching is set on a grid press; scrolling is set once a move passes the threshold, and both
     * are cleared when the release ends a scroll.
     */
    public boolean touching = false;
    public boolean scrolling = false;

    public BitmapHolder addIcon = null, folderIcon = null, bigFolderIcon = null, parentIcon = null, lockIcon = null;

    /**
     * Side of the square delete icon, one and a half line heights; the press zone for it reaches
     * half a line height further into the cell on each axis.
     */
    public int deleteIconSize = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;

    public CellView editButton = null, closeButton = null, backButton = null;

    // true when the board shows the current user's own album
    public boolean ownsAlbum = false;
    /**
     * Set equal to ownsAlbum in the constructor; editButton and backButton exist only when it is
     * true, so each use of them is guarded by it or a null check.
     */
    public boolean rootLevel = true;
    /**
     * Only a release on editButton turns it on and only a release on backButton turns it off;
     * while on, three action cells lead the grid.
     */
    public boolean selectMode = false; // edit mode

    /**
     * Indexes here count the fixed action cells first, then photos, then folders; -1 means none.
     */
    public int selectedIndex = -1; // pressed cell index
    public int deleteIndex = -1; // cell whose delete icon is pressed
    /**
     * Read only by draw: hoverIndex gets a grey outline, and lastIndex, like deleteIndex, gets the
     * green delete highlight.
     */
    public int hoverIndex = -1;
    public int lastIndex = -1;

    /**
     * At the top level parentPath is null and currentName is "root"; entering a folder moves
     * currentName into parentPath, so exactly one level is tracked.
     */
    public String parentPath = null, currentName = "root";

    /**
     * Raw lists of PhotoItem and FolderItem; enterFolder and the back action swap whole lists in
     * and out rather than copying them.
     */
    public ArrayList photos = new ArrayList(), folders = new ArrayList();

    /**
     * Fixed cells plus photos plus folders, recomputed only in a dirty layout pass, and the upper
     * bound of every hit test.
     */
    public int itemCount = 0;

    public ArrayList prevPhotos = null, prevFolders = null; // saved photos/folders when entering sub-level
    public HashMap cachedPhotos = null, cachedFolders = null; // cached sub-level data

    public PageViewer photoPage = null;

    /**
     * Set on close; draw returns as soon as it sees this, scheduleRedraw stops arming the timer
     * and isReady reports false.
     */
    public boolean closed = false;

    public boolean touchMoved = false;

    // queued action target (delete confirmation)
    public int actionIndex = -1;
    /**
     * Filled by a delete tap together with actionType and read by sendAction once the delete is
     * confirmed; actionIndex keeps the grid index of that cell.
     */
    public FolderItem actionFolder = null;
    public PhotoItem actionPhoto = null;
    public int actionType = 0; // 1=delete photo, 2=delete folder

    /**
     * Notified through onFinished when the close button is released.
     */
    public Callback loader = null;

    // piece views placed in the last pass; while any is in use a
    // redraw is scheduled so animated thumbnails keep running.
    public ViewPool viewPool = null;
    /**
     * Pieces handed out in the current draw pass; draw resets it to 0 and deactivates every pooled
     * piece before painting.
     */
    public int viewUsed = 0;
    /**
     * Non-null while a delayed redraw is pending; scheduleRedraw arms it only when null, and draw
     * cancels and clears it first.
     */
    public Timer timer = null;
    public ContainerRedrawTask redrawTask = null;

    /**
     * Decides ownership by comparing who with the logged-in user, creates the labelled buttons,
     * loads the icons from the app assets and builds the first title. No list is requested here;
     * loadList does that.
     */
    public PhotoAlbumView(String who, long folderId, boolean isMine, LayoutPanel host, int kind) {
        path = who;
        this.folderId = folderId;
        visible = true;
        this.host = host;
        this.kind = kind;

        // A null who counts as someone else's album, so no edit or back button is built.
        if (who != null && who.equals(TT365.currentName)) {
            ownsAlbum = true;
            rootLevel = true;
        } else {
            ownsAlbum = false;
            rootLevel = false;
        }

        // edit/back buttons only when managing own album
        if (rootLevel) {
            editButton = new CellView("\u7f16\u8f91", kind);
            editButton.paintSlot = ChatLayout.maxIndex;

            backButton = new CellView("\u8fd4\u56de", kind);
            backButton.paintSlot = ChatLayout.maxIndex;
        }

        // close button always present
        closeButton = new CellView("\u5173\u95ed", kind);
        closeButton.paintSlot = ChatLayout.maxIndex;

        // Each board loads its own copies of these icons from assets, and reset2 releases them.
        addIcon = new BitmapHolder();
        folderIcon = new BitmapHolder();
        bigFolderIcon = new BitmapHolder();
        parentIcon = new BitmapHolder();
        lockIcon = new BitmapHolder();

        BitmapHolder.loadFromAssets(addIcon, TT365.mainView.getResources().getAssets(), "images/addpic.png", 1);
        BitmapHolder.loadFromAssets(folderIcon, TT365.mainView.getResources().getAssets(), "images/dir.png", 1);
        BitmapHolder.loadFromAssets(bigFolderIcon, TT365.mainView.getResources().getAssets(), "images/bigdir.png",
                1);
        BitmapHolder.loadFromAssets(parentIcon, TT365.mainView.getResources().getAssets(), "images/pardir.png",
                1);
        BitmapHolder.loadFromAssets(lockIcon, TT365.mainView.getResources().getAssets(), "images/lock.png", 1);

        // The delete icon is static, so only the first board, or the first one after reset2
        // cleared it, loads it.
        if (delIcon == null) {
            delIcon = new BitmapHolder();
            BitmapHolder.loadFromAssets(delIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png",
                    1);
        }

        updateTitle();
    }

    /**
     * Opens the add panel full screen while TT365.photoCount is below TT365.retryCount, which
     * serves as the limit here; otherwise a notice dialog shows both numbers.
     */
    private void openAddPanel() {
        if (TT365.photoCount < TT365.retryCount) {
            SplitPanel split = new SplitPanel(this, kind);
            int w = ChatLayout.screenWidth, h = ChatLayout.screenHeight;
            // The panel's content area is forced to the screen size; the split geometry below is
            // recomputed only when it differed.
            if (split.contentRect.left != 0 || split.contentRect.top != 0 || split.contentRect.width != w
                    || split.contentRect.height != h) {
                split.contentRect.left = 0;
                split.contentRect.top = 0;
                split.contentRect.width = w;
                split.contentRect.height = h;
                // Stacked top and bottom unless the screen is more than 1.5 times as wide as high.
                // For 480x800, 480 <= 1200, so the top part gets height 400, a 3 px divider sits
                // at 400 and the bottom part starts at 403 with height 397. For 1280x720, 1280 >
                // 1080, so the parts sit side by side: left width 640, divider at 640, right part
                // from 643 with width 637.
                if (split.contentRect.width <= split.contentRect.height * 3 / 2) {
                    split.stacked = true;
                    split.topPanel.viewport.left = split.contentRect.left;
                    split.topPanel.viewport.width = split.contentRect.width;
                    split.topPanel.viewport.top = split.contentRect.top;
                    split.topPanel.viewport.height = split.contentRect.height / 2;
                    split.headerRect.height = 3;
                    split.headerRect.top = split.topPanel.viewport.top + split.topPanel.viewport.height;
                    split.headerRect.left = split.contentRect.left;
                    split.headerRect.width = split.contentRect.width;
                    split.bottomPanel.bounds.left = split.contentRect.left;
                    split.bottomPanel.bounds.width = split.contentRect.width;
                    split.bottomPanel.bounds.top = split.headerRect.top + split.headerRect.height;
                    split.bottomPanel.bounds.height = split.contentRect.top + split.contentRect.height - split.bottomPanel.bounds.top;
                } else {
                    split.stacked = false;
                    split.topPanel.viewport.left = split.contentRect.left;
                    split.topPanel.viewport.width = split.contentRect.width / 2;
                    split.topPanel.viewport.top = split.contentRect.top;
                    split.topPanel.viewport.height = split.contentRect.height;
                    split.headerRect.width = 3;
                    split.headerRect.left = split.topPanel.viewport.left + split.topPanel.viewport.width;
                    split.headerRect.top = split.contentRect.top;
                    split.headerRect.height = split.contentRect.height;
                    split.bottomPanel.bounds.left = split.headerRect.left + split.headerRect.width;
                    split.bottomPanel.bounds.width = split.contentRect.left + split.contentRect.width - split.bottomPanel.bounds.left;
                    split.bottomPanel.bounds.top = split.contentRect.top;
                    split.bottomPanel.bounds.height = split.contentRect.height;
                }
            }
            // Shown through TT365View.setOverlay; isReady returns false while TT365View.overlay is
            // set.
            TT365View.setOverlay(split, true);
        } else {
            TT365.mainView.showDialog("您目前图片数为" + TT365.photoCount + "，达到了最大数" + TT365.retryCount + "，不能再上传图片了！", 0, null);
        }
    }


    /**
     * Sends a type 23 list request for the folder in view; the payload is the owner name, a level
     * byte, the folder name and the integers 0 and 100, laid back to back.
     */
    private void requestPhotoList() {
        try {
            DataBlock net = new DataBlock();
            net.type = 23;

            byte[] b1 = ByteCodec.encodeUtf8Prefixed(path);

            // Level 1 at the top level, 2 inside a sub-folder.
            int t = 0;
            if (parentPath != null) {
                t = 2;
            } else {
                t = 1;
            }

            // The top level is sent as "/" instead of its internal name "root"; a sub-level sends
            // its own folder name.
            String s2 = this.currentName;
            if (t == 1 && s2.equals("root")) {
                s2 = "/";
            }

            byte[] b2 = new byte[1];
            b2[0] = (byte) t;

            byte[] b3 = ByteCodec.encodeUtf8Prefixed(s2);

            byte[] b4 = ByteCodec.encodeInt(0);
            byte[] b5 = ByteCodec.encodeInt(100);

            // Each offset adds up the lengths of the earlier pieces, so every piece starts right
            // after the previous one.
            net.data = new byte[b1.length + b2.length + b3.length + b4.length + b5.length];

            System.arraycopy(b1, 0, net.data, 0, b1.length);
            System.arraycopy(b2, 0, net.data, 0 + b1.length, b2.length);
            System.arraycopy(b3, 0, net.data, 0 + b1.length + b2.length, b3.length);
            System.arraycopy(b4, 0, net.data, 0 + b1.length + b2.length + b3.length, b4.length);
            System.arraycopy(b5, 0, net.data, 0 + b1.length + b2.length + b3.length + b4.length, b5.length);

            // The wait indicator is cleared again with resume when the send reports failure or
            // throws; otherwise it stays up.
            TT365.mainView.showUpdatingWait();
            if (!ChatManager.sendMessage(net)) {
                TT365.mainView.resume();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            TT365.mainView.resume();
        }
    }

    // file named by a server-supplied name, or null when it resolves outside dir
    private static File childOf(File dir, String name) {
        // Canonical paths resolve "..", "." and links before comparing, and a canonicalization
        // failure also gives null. Adding the separator stops a sibling sharing a prefix from
        // matching: with dir /d/12, the name "../123/x" resolves to /d/123/x, which does not start
        // with "/d/12/", so the result is null.
        try {
            File f = new File(dir, name);
            String base = dir.getCanonicalPath() + File.separator;
            if (f.getCanonicalPath().startsWith(base)) {
                return f;
            }
        } catch (IOException e) {
        }
        return null;
    }

    // redraws immediately
    private boolean requestRedraw() {
        // Draws at once through redraw rather than marking anything for a later frame; the return
        // value is always true.
        redraw();
        return true;
    }

    private void loadThumbnails() {
        // Only photos without a loaded entry are looked at, so calling this again after more
        // previews arrive loads just the new ones. A title such as "a.b.png" becomes "a.b.ttjpg",
        // since only the last dot is cut, and the file must sit in dirDownloads/<folderId>, plus
        // /<currentName> in a sub-level.
        try {
            for (int i = 0; i < photos.size(); i++) {
                // A failure on one photo is printed and the loop goes on with the next.
                try {
                    PhotoItem p = (PhotoItem) photos.get(i);
                    if (p.entry == null) {
                        int dot = p.title.lastIndexOf(".");
                        String s = p.title;
                        if (dot != -1) {
                            s = s.substring(0, dot);
                        }
                        File cd = new File(TT365.dirDownloads, folderId + "");
                        if (cd.exists()) {
                            // In a sub-level, a missing or escaping folder skips this photo.
                            if (parentPath != null) {
                                cd = childOf(cd, currentName);
                                if (cd == null || !cd.exists()) {
                                    continue;
                                }
                            }
                            File file = childOf(cd, s + ".ttjpg");
                            if (file != null && file.exists()) {
                                p.file = file;
                                p.entry = FrameCursor.load(file);
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // One redraw after the whole pass, not one per photo.
            requestRedraw();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void layoutTopBox() {
    }

    @Override
    public final void setSize(int x, int y) {
        touchMoved = true;

        // Treats (x, y) as a press. An open dialog gets it first; then each button is tried in
        // turn and a hit button is drawn disabled until release; otherwise the point is hit-tested
        // against the grid and a scroll session starts.
        if (rootLevel && selectMode && createPage != null) {
            createPage.onPress(x, y);
        } else if (folderPage != null) {
            folderPage.onPointerDown(x, y);
        } else if (closeButton.visible && closeButton.containsPoint(x, y)) {
            closeButton.disabled = true;
            closeButton.drawToSurface();
        } else if (rootLevel && editButton.visible && editButton.containsPoint(x, y)) {
            editButton.disabled = true;
            editButton.drawToSurface();
        } else if (rootLevel && selectMode && backButton != null && backButton.visible && backButton.containsPoint(x, y)) {
            backButton.disabled = true;
            backButton.drawToSurface();
        } else {
            lastTouchX = x;
            lastTouchY = y;
            // Column and row from integer division. With bounds.left 0, gap 10 and cellWidth 100,
            // x = 125 gives nx = 115 / 110 = 1 and rx = 120, a hit; x = 115 gives nx = 0 and rx =
            // 10, so 115 lies past 110 in the gap and misses.
            int nx = (x - bounds.left - gap) / (cellWidth + gap);
            int ny = (y - bounds.top - titleHeight - titleHeight / 2 - scrollOffset)
                    / (cellHeight + rowGap);
            int rx = bounds.left + gap + (cellWidth + gap) * nx;
            int ry = bounds.top + titleHeight + titleHeight / 2 + scrollOffset
                    + (cellHeight + rowGap) * ny;
            selectedIndex = -1;
            deleteIndex = -1;
            // Points in the gap between columns or in the rowGap strip fail here; a point just
            // above the first row truncates to row 0 but also fails, since it lies above ry.
            if (x >= rx && x < rx + cellWidth && y >= ry && y < ry + cellHeight) {
                int h = nx + ny * columns;
                if (h < itemCount) {
                    // The test groups as (selectMode && h < 3) || (parentPath != null && h <= 0):
                    // these fixed action cells never show a delete icon, so they can only be
                    // selected.
                    if (selectMode && h < 3 || parentPath != null && h <= 0) {
                        selectedIndex = h;
                    } else if (selectMode
                            && x > rx + cellWidth - ChatLayout.lineHeight / 2 - deleteIconSize
                            && y >= ry + cellHeight - ChatLayout.lineHeight / 2 - deleteIconSize) {
                        // Reached only in the corner zone: with lineHeight 20, deleteIconSize is
                        // 30 and the zone spans about the last 40 px of the cell on each axis, a
                        // little more than the drawn icon.
                        deleteIndex = h;
                    } else {
                        selectedIndex = h;
                    }
                }
            }
            // Redrawn only when the press landed on a cell, so its highlight appears at once.
            if (deleteIndex != -1 || selectedIndex != -1) {
                requestRedraw();
            }
            // A grid press also opens a scroller session with this board as argument, sets axis 2
            // and records the press as a point with flags 0 and elapsed time 0; setPosition and
            // setScroll later add flags 1 and 2 points carrying the milliseconds since downTime.
            dragging = TT365.scroller.beginSession(this);
            touching = true;
            TT365.scroller.setAxis(2);
            downTime = System.currentTimeMillis();
            Layout slot = new Layout();
            slot.flags = 0;
            slot.left = x;
            slot.top = y;
            slot.index = 0;
            TT365.scroller.addPoint(slot);
        }
    }

    @Override
    public final void setBounds4(int x, int y, int w, int h) {
        // Equal bounds leave dirty untouched, so repeated calls with the same size do not force a
        // new layout.
        if (bounds.left != x || bounds.top != y || bounds.width != w || bounds.height != h) {
            bounds.left = x;
            bounds.top = y;
            bounds.width = w;
            bounds.height = h;
            dirty = true;
        }
    }

    public final void setFolderId(long id) {
        folderId = id;
        // An id of 0 is looked up from the owner name through TT365.getItemPages.
        if (folderId == 0) {
            folderId = TT365.getItemPages(path);
        }
    }

    /**
     * Cancels any pending delayed redraw, releases the pooled pieces, lays out again when dirty,
     * then paints the background, the grid (or a dimmed board under an open dialog), the scrollbar
     * and the button bar. Pieces claimed during the pass decide whether a new delayed redraw is
     * armed at the end.
     */
    @Override
    public final void draw(Canvas canvas) {
        try {
            // Cancelled first so a pending redraw does not fire on top of this pass; it is armed
            // again at the end only if animated pieces were placed.
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
        }

        try {
            redrawTask = null;
            timer = null;
            // Every pooled piece is marked inactive; cells painted below reactivate the ones still
            // needed, in draw order.
            if (viewPool != null) {
                try {
                    for (int i = 0; i < viewPool.size; i++) {
                        Piece v = ViewPool.get(viewPool, i);
                        if (v != null) {
                            v.active = false;
                        }
                    }
                } catch (Throwable t) {
                }
            }
            viewUsed = 0;

            if (dirty) {
                dirty = false;
                // The cell width comes from the pixel width of a fixed sample string in the
                // smaller caption font, raised to at least five line heights, plus 4.
                int photoThumbWidth = (int) ChatLayout.getPaintBelow2().measureText("\u70b9\u6b64\u6dfb\u52a0\u7167\u7247\u554a");

                // at least five line heights wide
                if (photoThumbWidth < ChatLayout.lineHeight * 5) {
                    photoThumbWidth = ChatLayout.lineHeight * 5;
                }
                cellWidth = photoThumbWidth + 4;
                cellHeight = photoThumbWidth + 4 + ChatLayout.lineHeightBelow2 + 6;
                titleHeight = ChatLayout.lineHeightBelow1 + 8;
                gap = 10;
                // Columns that fit with a 10 px gap, at least one, then the leftover width is
                // spread over columns + 1 gaps. Width 480 and cellWidth 104 give 470 / 114 = 4
                // columns and gap (480 - 416) / 5 = 12.
                columns = (bounds.width - gap) / (cellWidth + gap);
                if (columns <= 0) {
                    columns = 1;
                }
                gap = (bounds.width - columns * cellWidth) / (columns + 1);
                // Fixed cells come first: three in edit mode, even in a sub-level where cell 0
                // becomes back-to-parent; otherwise one back cell in a sub-level, else none.
                itemCount = 0;

                if (selectMode) {
                    itemCount += 3; // add photo, add video, add folder
                } else if (parentPath != null) {
                    itemCount += 1; // back to parent
                }

                if (photos != null) {
                    itemCount += photos.size();
                }
                if (folders != null) {
                    itemCount += folders.size();
                }

                // Rounded up: 9 items in 4 columns give 2 rows with a remainder, so 3 rows.
                rows = itemCount / columns;
                if (itemCount % columns != 0) {
                    rows++;
                }
                // When the rows do not fit above the button bar, columns are recomputed with 15 px
                // kept free on the right for the scrollbar, and scrollOffset is pulled back so the
                // last row does not end above the bottom of the visible area, for instance after
                // the list shrank. When everything fits, scrolling returns to the top.
                if (titleHeight / 2 + rows * (cellHeight + rowGap) > bounds.height - bottomBarHeight) {
                    gap = 10;
                    columns = (bounds.width - 15 - gap) / (cellWidth + gap);
                    if (columns <= 0) {
                        columns = 1;
                    }
                    gap = (bounds.width - 15 - columns * cellWidth) / (columns + 1);
                    rows = itemCount / columns;
                    if (itemCount % columns != 0) {
                        rows++;
                    }
                    if (scrollOffset + titleHeight / 2 + rows * (cellHeight + rowGap) < bounds.height - titleHeight - bottomBarHeight) {
                        scrollOffset = bounds.height - titleHeight - bottomBarHeight - (titleHeight / 2 + rows * (cellHeight + rowGap));
                    }
                } else {
                    scrollOffset = 0;
                }

                // An empty list still keeps one row.
                if (rows <= 0) {
                    rows = 1;
                }
                contentHeight = rows * (cellHeight + rowGap) + titleHeight / 2;

                // fit 2 buttons in bottom area
                int cb = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
                // Buttons are three line heights wide and one and a half high, and the bar adds
                // half a line height of margin. With lineHeight 20 that is 60 x 30 in a 40 px bar,
                // each button centred vertically in it.
                int ch = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                bottomBarHeight = ChatLayout.lineHeight / 2 + ch;
                int buttonGap = 60;
                int top = bounds.top + bounds.height - bottomBarHeight;
                int cy = top + (bottomBarHeight - ch) / 2;

                int bx;
                // At the top level two buttons are centred as a pair 60 px apart, the gap
                // shrinking one pixel at a time until bx is at least the gap; with width 480 and
                // cb 60, bx = (480 - 120 - 60) / 2 = 150 at once. Other cases centre a single
                // button.
                if (rootLevel) {
                    bx = bounds.left + (bounds.width - cb * 2 - buttonGap) / 2;
                    while (bx < buttonGap && buttonGap > 0) {
                        buttonGap--;
                        bx = bounds.left + (bounds.width - cb * 2 - buttonGap) / 2;
                    }
                } else {
                    bx = bounds.left + (bounds.width - cb) / 2;
                }

                // In edit mode only backButton is placed; close and edit keep their old bounds and
                // are not painted.
                if (rootLevel) {
                    if (!selectMode) {
                        closeButton.setBounds(bx, cy, cb, ch);
                        editButton.setBounds(bx + buttonGap + cb, cy, cb, ch);
                    } else {
                        int ex = bounds.left + (bounds.width - cb) / 2;
                        backButton.setBounds(ex, cy, cb, ch);
                    }
                } else {
                    closeButton.setBounds(bx, cy, cb, ch);
                }

                // The caption font is picked by fitting the sample "200x200", which matches the
                // WxH caption format, into a third of the cell width. The cell height then becomes
                // a cellWidth square for the picture plus one and a half lines of that font.
                fontIndex = ChatLayout.fitTextIndex("200x200", cellWidth / 3, 1);
                cellHeight = photoThumbWidth + 4 + ChatLayout.lineHeights[fontIndex] + ChatLayout.lineHeights[fontIndex] / 2;
                // The grid area above the bar, given to every Piece as its clip.
                rowBounds.set(bounds);
                rowBounds.height = bounds.height - bottomBarHeight;
            }

            // REPLACE discards any clip already on the canvas; the grid clip below is intersected
            // with it, and later replaced by the board bounds.
            canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            Paint p1 = ChatLayout.getPaintBelow1();
            Paint p2 = ChatLayout.getPaintBelow2();
            Paint texts = ChatLayout.paints[fontIndex];
            // Same test as hasOverlay: while a create-folder or locked-folder dialog is up, the
            // grid is skipped and the board is painted dimmed behind the dialog.
            boolean overlayOpen = (rootLevel && selectMode && createPage != null) || folderPage != null;

            if (overlayOpen) {
                ColorMatrix m = new ColorMatrix();
                // Halves red, green and blue and keeps alpha. These Paint objects are obtained
                // from ChatLayout, and the filter is set back to ChatLayout.colorFilter once the
                // board is painted.
                m.set(new float[] {
                        0.5f, 0, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 0, 1, 0
                });
                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(m);
                p1.setColorFilter(cf);
                p2.setColorFilter(cf);
                texts.setColorFilter(cf);
            }

            p1.setARGB(255, 255, 255, 255);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, p1);

            p1.setARGB(255, 0, 132, 132);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + titleHeight, p1);

            // Title text, grid, scrollbar and buttons are painted only with no dialog open; the
            // background and title band are painted either way.
            if (!overlayOpen) {
                p1.setARGB(255, 0, 0, 0);
                canvas.drawText(title, bounds.left + 2, bounds.top + (titleHeight - ChatLayout.lineHeightBelow1) / 2 + ChatLayout.ascentBelow1, p1);
                // Top of the first row: below the title band, half a title height of margin,
                // shifted by scrollOffset.
                int cy = bounds.top + titleHeight + titleHeight / 2 + scrollOffset;
                int ny = 0;
                // Intersected with the area below the title band, so rows scrolled up disappear
                // under it.
                canvas.clipRect(bounds.left, bounds.top + titleHeight, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

                for (int i = 0; i < rows && ny < itemCount; i++) {
                    // Rows wholly above the band are skipped but still advance ny by a full row,
                    // keeping indexes in step with the hit test.
                    if (cellHeight + cy < bounds.top + titleHeight) {
                        cy += cellHeight + rowGap;
                        ny += columns;
                    } else {
                        int lx = bounds.left + gap;
                        for (int j = 0; j < columns; j++) {
                            // Checked per cell, so a close during painting stops the pass at once,
                            // before the dialog, the pieces' timer or anything else is drawn.
                            if (closed) {
                                return;
                            }
                            if (ny >= itemCount) {
                                break;
                            }

                            if (selectMode && ny < 3 || parentPath != null && ny <= 0) {
                                // ty centres an 18 px icon, half a line of spacing and one text
                                // line vertically within the cell.
                                int ty = (cellHeight - 18 - ChatLayout.lineHeightBelow2 / 2
                                        - ChatLayout.lineHeightBelow2) / 2;
                                p1.setARGB(255, 64, 64, 64);
                                canvas.drawRect(lx, cy, lx + cellWidth, cy + cellHeight, p1);

                                String str;
                                // At the top level cell 0 shows the add icon; in a sub-level it
                                // shows the parent icon and cells 1 and 2 shift to the add icon,
                                // each cell with its own fixed label in cyan.
                                if (ny == 0) {
                                    if (parentPath == null) {
                                        canvas.drawBitmap(addIcon.bitmap, lx + (cellWidth
                                                - 18) / 2, cy + ty, null);
                                        p2.setARGB(255, 0, 255, 255);
                                        str = "\u70b9\u6b64\u6dfb\u52a0\u56fe\u7247";
                                    } else {
                                        canvas.drawBitmap(parentIcon.bitmap, lx + (cellWidth
                                                - 18) / 2, cy + ty, null);
                                        p2.setARGB(255, 0, 255, 255);
                                        str = "\u70b9\u6b64\u8fd4\u56de\u4e0a\u7ea7\u76ee\u5f55";
                                    }
                                    canvas.drawText(str, lx + (cellWidth - (int) p2.measureText(str)) / 2,
                                            cy + ty + 18
                                            + ChatLayout.lineHeightBelow2 / 2
                                            + ChatLayout.ascentBelow2, p2);
                                } else if (ny == 1) {
                                    if (parentPath == null) {
                                        canvas.drawBitmap(addIcon.bitmap, lx + (cellWidth
                                                - 18) / 2, cy + ty, null);
                                        p2.setARGB(255, 0, 255, 255);
                                        str = "\u70b9\u6b64\u6dfb\u52a0\u89c6\u9891";
                                    } else {
                                        canvas.drawBitmap(parentIcon.bitmap, lx + (cellWidth
                                                - 18) / 2, cy + ty, null);
                                        p2.setARGB(255, 0, 255, 255);
                                        str = "\u70b9\u6b64\u6dfb\u52a0\u56fe\u7247";
                                    }
                                    canvas.drawText(str, lx + (cellWidth - (int) p2.measureText(str)) / 2,
                                            cy + ty + 18
                                            + ChatLayout.lineHeightBelow2 / 2
                                            + ChatLayout.ascentBelow2, p2);
                                } else if (ny == 2) {
                                    // Top-level cell 2 shows two 18 px icons with 5 px between
                                    // them, centred together; the folder icon is centred
                                    // vertically against the 18 px height.
                                    if (parentPath == null) {
                                        canvas.drawBitmap(addIcon.bitmap,
                                                lx + (cellWidth - 18 - 5 - 18) / 2, cy + ty, null);
                                        canvas.drawBitmap(folderIcon.bitmap,
                                                lx + (cellWidth - 18 - 5 - 18) / 2 + 18 + 5, cy + ty
                                                        + (18 - folderIcon.thumbHeight)
                                                        / 2, null);
                                        p2.setARGB(255, 0, 255, 255);
                                        str = "\u70b9\u6b64\u521b\u5efa\u76ee\u5f55";
                                    } else {
                                        canvas.drawBitmap(addIcon.bitmap, lx + (cellWidth
                                                - 18) / 2, cy + ty, null);
                                        p2.setARGB(255, 0, 255, 255);
                                        str = "\u70b9\u6b64\u6dfb\u52a0\u89c6\u9891";
                                    }
                                    canvas.drawText(str, lx + (cellWidth - (int) p2.measureText(str)) / 2,
                                            cy + ty + 18
                                            + ChatLayout.lineHeightBelow2 / 2
                                            + ChatLayout.ascentBelow2, p2);
                                }
                            } else {
                                String str = "";
                                PhotoItem photoItem = null;
                                FolderItem folderItem = null;
                                // Subtracting the fixed cells gives the list position, photos
                                // before folders: in edit mode with 4 photos and 2 folders, ny 5
                                // is photo 2 and ny 7 is folder 0 (7 - 3 - 4).
                                int qw = 0;
                                if (selectMode) {
                                    qw = 3;
                                } else if (parentPath != null) {
                                    qw = 1;
                                }
                                int k;
                                if (ny - qw < photos.size()) {
                                    k = ny - qw;
                                    photoItem = (PhotoItem) photos.get(k);
                                } else {
                                    k = ny - qw - photos.size();
                                    if (k < folders.size()) {
                                        folderItem = (FolderItem) folders.get(k);
                                    }
                                }
                                p2.setARGB(255, 164, 164, 164);
                                canvas.drawRect(lx, cy, lx + cellWidth, cy + cellHeight, p2);
                                if (photoItem != null) {
                                    if (!FrameCursor.isEmpty(photoItem.entry)) {
                                        // The picture must fit in a square of five sixths of the
                                        // cell width, keeping its aspect ratio, and is centred in
                                        // the cell's top cellWidth square; qw is reused as the
                                        // drawn width. A 300x200 frame in a 120 px cell gives cw
                                        // 100 and size 100x66, drawn at lx + 10, cy + 27.
                                        int cw = cellWidth * 5 / 6;
                                        int qv = 0;
                                        BitmapHolder pk = photoItem.entry.currentFrame();
                                        if (photoItem.entry.frames.width > cw || photoItem.entry.frames.height > cw) {
                                            // scale down to fit, keeping the aspect ratio
                                            if (photoItem.entry.frames.width >= photoItem.entry.frames.height) {
                                                qw = cw;
                                                qv = photoItem.entry.frames.height * cw / photoItem.entry.frames.width;
                                            } else {
                                                qv = cw;
                                                qw = photoItem.entry.frames.width * cw / photoItem.entry.frames.height;
                                            }
                                            int px = lx + (cellWidth - qw) / 2;
                                            int py = cy + (cellWidth - qv) / 2;
                                            pk.drawable.setBounds(px, py, px + qw, py + qv);
                                            pk.drawable.draw(canvas);
                                        } else {
                                            // Frames already small enough are drawn at their own
                                            // size, not enlarged.
                                            qw = photoItem.entry.frames.width;
                                            qv = photoItem.entry.frames.height;
                                            int px = lx + (cellWidth - qw) / 2;
                                            int py = cy + (cellWidth - qv) / 2;
                                            canvas.drawBitmap(pk.bitmap, px, py, null);
                                        }
                                        if (FrameCursor.isValid(photoItem.entry)) {
                                            // Frames that FrameCursor.isValid accepts get a
                                            // pooled Piece, reused by draw order. viewUsed counts
                                            // them so the end of draw can keep redrawing.
                                            int ju = viewUsed;
                                            if (viewPool == null) {
                                                viewPool = new ViewPool();
                                            }
                                            Piece view = null;
                                            if (ju < viewPool.size) {
                                                view = ViewPool.get(viewPool, ju);
                                            } else {
                                                view = new Piece(kind);
                                                ViewPool.add(viewPool, view);
                                            }
                                            viewUsed++;
                                            // The piece covers the same rectangle as the still
                                            // frame just drawn and is clipped to the grid area
                                            // above the bar.
                                            view.clip = rowBounds;
                                            view.cursor = photoItem.entry;
                                            int px = lx + (cellWidth - qw) / 2;
                                            int py = cy + (cellWidth - qv) / 2;
                                            view.setBounds(px, py, qw, qv);
                                            view.active = true;
                                        }
                                    }
                                } else if (folderItem != null) {
                                    // Folder icons are centred in the top square like pictures,
                                    // and the lock icon is laid over them when the password is
                                    // non-empty.
                                    canvas.drawBitmap(bigFolderIcon.bitmap,
                                            lx + (cellWidth - bigFolderIcon.width) / 2, cy + (cellWidth - bigFolderIcon.height) / 2, null);
                                    if (folderItem.password != null && folderItem.password.length() > 0) {
                                        canvas.drawBitmap(lockIcon.bitmap,
                                                lx + (cellWidth - lockIcon.width) / 2, cy + (cellWidth - lockIcon.height) / 2, null);
                                    }
                                }

                                texts.setARGB(255, 0, 0, 0);
                                str = "";
                                if (photoItem != null) {
                                    // groupId and priority are printed as a WxH pair, and order as KB
                                    // with one decimal: 2560 gives 2560/1024=2 and 512*10/1024=5,
                                    // so "2.5KB".
                                    str = photoItem.groupId + "x" + photoItem.priority + "  "
                                            + photoItem.order / 1024 + "." + (photoItem.order % 1024 * 10 / 1024) + "KB";
                                } else if (folderItem != null) {
                                    str = "(" + folderItem.count + ")";
                                }
                                // The info line's baseline sits half a line above the cell bottom,
                                // inside the box; the name line uses the cell bottom plus the font
                                // ascent, so it lands in the rowGap strip under the box.
                                canvas.drawText(str, lx + (cellWidth - texts.measureText(str)) / 2, cy + cellHeight - ChatLayout.lineHeights[fontIndex] / 2, texts);

                                str = photoItem != null ? photoItem.title : (folderItem != null ? folderItem.name : "");
                                float qx = texts.measureText(str);
                                if (qx > cellWidth) {
                                    // Cuts one character at a time until the text plus ".." fits;
                                    // the marker is added only when the full name is too wide.
                                    while (texts.measureText(str + "..") > cellWidth) {
                                        str = str.substring(0, str.length() - 1);
                                    }
                                    str += "..";
                                }
                                texts.setARGB(255, 0, 0, 0);
                                canvas.drawText(str, lx + (cellWidth - texts.measureText(str)) / 2, cy + cellHeight + ChatLayout.ascents[fontIndex], texts);

                                if (selectMode && delIcon != null) {
                                    // The delete icon covers the bottom-right corner, inset 1 px;
                                    // a green outline one pixel larger marks it when the cell
                                    // matches lastIndex or the pressed deleteIndex.
                                    deleteIconSize = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                                    // highlight the delete button for the active selection
                                    if (lastIndex == ny || deleteIndex == ny) {
                                        p2.setARGB(255, 0, 255, 0);
                                        p2.setStyle(Paint.Style.STROKE);
                                        canvas.drawRect(lx + cellWidth - 1 - deleteIconSize - 1, cy + cellHeight - 1 - deleteIconSize - 1, lx + cellWidth - 1, cy + cellHeight - 1, p2);
                                        p2.setStyle(Paint.Style.FILL);
                                    }
                                    delIcon.drawable.setBounds(lx + cellWidth - 1 - deleteIconSize, cy + cellHeight - 1 - deleteIconSize, lx + cellWidth - 1, cy + cellHeight - 1);
                                    delIcon.drawable.draw(canvas);
                                }
                            }

                            // draw selection border around active or pressed cell
                            if (selectedIndex == ny) {
                                p2.setARGB(255, 255, 0, 0);
                                p2.setStyle(Paint.Style.STROKE);
                                canvas.drawRect(lx - 2, cy - 2, lx + cellWidth + 2, cy + cellHeight + 2, p2);
                                p2.setStyle(Paint.Style.FILL);
                            } else if (hoverIndex == ny) {
                                p2.setARGB(255, 64, 64, 64);
                                p2.setStyle(Paint.Style.STROKE);
                                canvas.drawRect(lx - 2, cy - 2, lx + cellWidth + 2, cy + cellHeight + 2, p2);
                                p2.setStyle(Paint.Style.FILL);
                            }
                            // Next column; ny moves on by one so it stays equal to the hit-test
                            // index nx + ny * columns.
                            lx += cellWidth + gap;
                            ny++;
                        }
                        // A row step of cellHeight + rowGap, the same one the hit test and
                        // contentHeight use.
                        cy += cellHeight + rowGap;
                        // stop once the rows reach the button bar
                        if (cy >= bounds.top + bounds.height - bottomBarHeight) {
                            break;
                        }
                    }
                }

                // draw scrollbar if items overflow viewport
                if (contentHeight > bounds.height - titleHeight - bottomBarHeight || scrollOffset != 0) {
                    if (contentHeight > 0) {
                        // Thumb length and position scale the visible height by the content
                        // height: visible 400, content 1000 and scrollOffset -300 give a 160 px
                        // thumb starting 120 px below the band. Its width is
                        // TT365.getColumnCount() and it sits at the right edge, inside the 15 px
                        // kept free when rows overflow.
                        int cliptop = bounds.height - titleHeight - bottomBarHeight;
                        int off = -scrollOffset;
                        int thumbSize = cliptop * cliptop / contentHeight;
                        int thumbOff = cliptop * off / contentHeight;
                        int w = TT365.getColumnCount();
                        p2.setARGB(255, 0, 132, 132);
                        canvas.drawRect(bounds.left + bounds.width - 1 - w, bounds.top + titleHeight + thumbOff, bounds.left + bounds.width - 1, bounds.top + titleHeight + thumbOff + thumbSize, p2);
                    }
                }

                // Clip reset to the whole board so the bar and buttons can paint below the grid
                // clip.
                canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.REPLACE);

                // draw bottom action bar
                TT365.drawTiled(canvas, BackgroundScreen.hbgImage3, bounds.left, bounds.top + bounds.height - bottomBarHeight, bounds.width, bottomBarHeight, null);

                // The buttons painted match those placed in layout: close and edit, or back alone
                // in edit mode, or close alone away from the top level.
                if (rootLevel) {
                    if (!selectMode) {
                        closeButton.draw(canvas);
                        editButton.draw(canvas);
                    } else {
                        backButton.draw(canvas);
                    }
                } else {
                    closeButton.draw(canvas);
                }
            }

            // Undoes the dimming before the dialog paints with the same Paint objects.
            if (overlayOpen) {
                p1.setColorFilter(ChatLayout.colorFilter);
                p2.setColorFilter(ChatLayout.colorFilter);
                texts.setColorFilter(ChatLayout.colorFilter);
            }

            if (rootLevel && selectMode && createPage != null) {
                createPage.draw(canvas);
            } else if (folderPage != null) {
                folderPage.draw(canvas);
            }

            // Any piece placed this pass means an animated thumbnail is on screen, so another pass
            // is armed 80 ms ahead.
            if (viewUsed > 0) {
                scheduleRedraw();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final void enterFolder(FolderItem item) {
        // Keeps one level of history: the lists in view become prevPhotos and prevFolders and the
        // folder name moves into parentPath. Lists stored by an earlier return are reused;
        // otherwise empty lists are shown and a type 23 request is sent for the folder.
        prevPhotos = photos;
        prevFolders = folders;
        parentPath = currentName;
        currentName = item.name;
        photos = null;
        folders = null;

        if (cachedPhotos != null) {
            photos = (ArrayList) cachedPhotos.get(currentName);
            folders = (ArrayList) cachedFolders.get(currentName);
        }

        boolean first = false;
        if (photos == null) {
            photos = new ArrayList();
            folders = new ArrayList();
            first = true;
        }

        itemCount = 0;
        scrollOffset = 0;

        // The previous photos go through PhotoItem.recycle but stay in prevPhotos; the back action
        // reloads their thumbnails with loadThumbnails.
        for (int i = 0; i < prevPhotos.size(); i++) {
            try {
                PhotoItem.recycle((PhotoItem) prevPhotos.get(i));
            } catch (Throwable t) {
            }
        }

        // Cached lists only need their previews reloaded from disk; fresh lists wait for the
        // server.
        if (!first) {
            loadThumbnails();
        }

        updateTitle();
        dirty = true;
        requestRedraw();

        // The request comes after the redraw, so the empty grid is painted before the wait
        // indicator appears.
        if (first) {
            requestPhotoList();
        }
    }

    @Override
    public final void onItemAction(Layout slot, int eventType) {
        // scroll by the event's vertical delta, clamped to the content
        if (bounds.height - titleHeight - bottomBarHeight < contentHeight) {
            // Worked clamp: visible height 400 and contentHeight 1000 allow offsets from -600 to
            // 0; -580 plus a delta of -50 gives -630, which is cut back to -600.
            int dy = slot.height, newOffset;
            if (dy != 0) {
                newOffset = scrollOffset + dy;
                if (newOffset > 0) {
                    newOffset = 0;
                } else if (bounds.height - titleHeight - bottomBarHeight - newOffset > contentHeight) {
                    newOffset = bounds.height - titleHeight - bottomBarHeight - contentHeight;
                }
                // Redraws only when the clamped offset really changed, so dragging past either end
                // does not repaint.
                if (scrollOffset != newOffset) {
                    scrollOffset = newOffset;
                    redraw();
                }
            }
        }
    }

    @Override
    public final void onError(String msg) {
    }

    @Override
    public final void onFinish(String fileName, long totalBytes) {
        // Picks up previews that have reached the downloads folder once a transfer reports
        // completion; photos already holding an entry are left as they are.
        loadThumbnails();
    }

    // Sets the photo list: previews whose cached .etag record still
    // matches are loaded from disk, the rest go to an UploadThread.
    public final void setPhotos(ArrayList photoList) {
        System.out.println("setPhotos!");

        try {
            // The given list becomes photos itself; each item then gets its preview file name and
            // either its loaded preview or a place in needUpload.
            photos = photoList;
            dirty = true; // the grid is laid out again for the new list
            ArrayList needUpload = new ArrayList();
            for (int i = 0; i < photoList.size(); i++) {
                PhotoItem item = (PhotoItem) photoList.get(i);
                int dot = item.title.lastIndexOf(".");
                String fname = item.title;
                if (dot != -1) {
                    fname = fname.substring(0, dot);
                }
                // item.path is what loadPage later looks up: "beach.jpg" gives "beach.ttjpg".
                item.path = fname + ".ttjpg";

                // Check order: the album folder under dirSaves, its sub-folder in a sub-level, the
                // .etag record of at least 20 bytes, then the preview under dirDownloads. The
                // first failing step queues the item and moves on.
                File dirp = new File(TT365.dirSaves, folderId + "");
                if (!dirp.exists()) {
                    System.out.println("1, ETagdir.exists()=" + dirp.exists());
                    needUpload.add(item);
                    continue;
                }

                if (parentPath != null) {
                    dirp = childOf(dirp, currentName);
                    if (dirp == null || !dirp.exists()) {
                        System.out.println("2, ETagdir.exists()=" + (dirp != null && dirp.exists()));
                        needUpload.add(item);
                        continue;
                    }
                }

                File file = childOf(dirp, fname + ".etag");
                if (file == null || !file.exists()) {
                    System.out.println("3, !file.exists()");
                    needUpload.add(item);
                    continue;
                }

                if (file.length() < 20) {
                    System.out.println("4, file.length()=" + file.length());
                    needUpload.add(item);
                    continue;
                }

                dirp = new File(TT365.dirDownloads, folderId + "");

                System.out.println("prevwdir.exists()=" + dirp.exists());

                if (!dirp.exists()) {
                    needUpload.add(item);
                    continue;
                }

                System.out.println("pardir=" + parentPath);

                if (parentPath != null) {
                    dirp = childOf(dirp, currentName);
                    if (dirp == null || !dirp.exists()) {
                        needUpload.add(item);
                        continue;
                    }
                }

                File fileprevw = childOf(dirp, fname + ".ttjpg");
                System.out.println("fname=" + fname + ", fileprevw.exists()=" + (fileprevw != null && fileprevw.exists()));

                if (fileprevw == null || !fileprevw.exists()) {
                    needUpload.add(item);
                    continue;
                }

                FileInputStream in = null;
                long totalBytes = 0;
                int width = 0, height = 0, order = 0;
                try {
                    in = new FileInputStream(file);
                    // The record read here is a long in bytes 0 to 7, then ints at 8, 12 and 16,
                    // compared below with size, order, groupId and priority.
                    byte[] all128 = new byte[20];
                    in.read(all128);

                    totalBytes = ByteCodec.decodeLong(all128, 0); // long
                    order = ByteCodec.decodeInt(all128, 8); // int
                    width = ByteCodec.decodeInt(all128, 12); // int
                    height = ByteCodec.decodeInt(all128, 16); // int
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Closed whether or not the read failed.
                FileUtil.syncAndClose(in);

                // The cached copy is kept only if all four stored values equal size, order, groupId and
                // priority. If the read failed they stay 0, so any item with a nonzero field is
                // fetched again. On mismatch the stale preview and the full picture are both
                // deleted.
                if (item.size != totalBytes || item.order != order || item.groupId != width || item.priority != height) {
                    try {
                        fileprevw.delete();
                    } catch (Throwable t) {
                    }

                    try {
                        // The full picture lives under dirPictures; when that folder or its
                        // sub-folder is missing, the exists checks skip the deletion.
                        File picdir = new File(TT365.dirPictures, folderId + "");
                        if (picdir.exists() && parentPath != null) {
                            picdir = childOf(picdir, currentName);
                        }
                        if (picdir != null && picdir.exists()) {
                            File pic = childOf(picdir, item.title);
                            if (pic != null && pic.exists()) {
                                pic.delete();
                            }
                        }
                    } catch (Throwable t) {
                    }

                    needUpload.add(item);
                    continue;
                }

                System.out.println("so, to img150...");
                item.file = fileprevw;
                item.entry = FrameCursor.load(fileprevw);
            }

            // One thread handles all queued items; sessionId gets parentPath, path gets
            // currentName, and this board is the listener, so onFinish reloads thumbnails
            // afterwards.
            if (needUpload.size() > 0) {
                UploadThread u = new UploadThread(this, folderId);
                u.userId = path;
                u.sessionId = parentPath;
                u.path = currentName;
                u.syncItems = needUpload;
                u.listener = this;
                u.start();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void loadPages(ArrayList items, TaskCallback listener) {
        // Same thread setup as setPhotos, but the items go to fetchItems and the caller's listener
        // is used instead of this board.
        UploadThread u = new UploadThread(this, folderId);
        u.userId = path;
        u.sessionId = parentPath;
        u.path = currentName;
        u.fetchItems = items;
        u.listener = listener;
        u.start();
    }

    @Override
    public final void setVisible(boolean visible) {
    }

    @Override
    public final boolean loadPage(PhotoItem item) {
        // Looks for the full picture under dirPictures/<folderId>[/<currentName>]. When that
        // directory is missing, the downloaded preview is used only if groupId and priority are both at
        // most 150.
        File dir = new File(TT365.dirPictures, folderId + "");
        boolean exists = false;
        if (dir.exists()) {
            if (parentPath != null) {
                dir = childOf(dir, currentName);
            }
            if (dir != null && dir.exists()) {
                File file = childOf(dir, item.path);
                if (file != null && file.exists()) {
                    exists = true;
                    item.thumbFile = file;
                    item.thumb = FrameCursor.load(file);
                }
            }
        } else if (item.groupId <= 150 && item.priority <= 150) {
            dir = new File(TT365.dirDownloads, folderId + "");
            if (dir.exists()) {
                if (parentPath != null) {
                    dir = childOf(dir, currentName);
                }
                if (dir != null && dir.exists()) {
                    File file = childOf(dir, item.path);
                    if (file != null && file.exists()) {
                        exists = true;
                        item.thumbFile = file;
                        item.thumb = FrameCursor.load(file);
                    }
                }
            }
        }
        // True only when a file was found and loaded into item.thumb; item.path must already be
        // set, as setPhotos does.
        return exists;
    }

    @Override
    public final void clearCache() {
        photoPage = null;
    }

    @Override
    public final void setPosition(int x, int y) {
        // Treats (x, y) as a move. Moves count only with no dialog open and content taller than
        // the visible area.
        if ((!rootLevel || !selectMode || createPage == null) && folderPage == null
                && contentHeight > bounds.height - titleHeight - bottomBarHeight) {
            if (touching) {
                // start scrolling only after a vertical move of one line height
                if (!scrolling) {
                    // The threshold is measured from the press point, since lastTouchY is not
                    // updated before scrolling starts. A move under one line height keeps the cell
                    // selection; a longer one clears it, so the release opens nothing.
                    int vert = y > lastTouchY ? y - lastTouchY : lastTouchY - y;
                    if (vert < ChatLayout.lineHeight) {
                        return;
                    }
                    scrolling = true;
                    selectedIndex = -1;
                }
                lastTouchX = x;
                lastTouchY = y;
                Layout slot = new Layout();
                slot.flags = 1;
                slot.left = x;
                slot.top = y;
                slot.index = (int) (System.currentTimeMillis() - downTime);
                TT365.scroller.addPoint(slot);
                dragging = false;
            }
        }
    }

    @Override
    public final void onProgress2(long level) {
    }

    @Override
    public final void setEnabled(boolean active) {
    }

    public final boolean containsName(String version) {
        // Linear scan with equals; a null list or argument, or any exception such as a non-String
        // entry, gives false.
        if (names != null && version != null) {
            try {
                for (int i = 0; i < names.size(); i++) {
                    String entry = (String) names.get(i);
                    if (entry.equals(version)) {
                        return true;
                    }
                }
            } catch (Throwable t) {
            }
        }
        return false;
    }

    public final void updateTitle() {
        // Top level: the owner name followed by a fixed suffix. Sub-level: a fixed prefix and
        // parentPath/currentName, e.g. root/trip for a first-level folder named trip.
        if (parentPath == null) {
            title = path + "\u7684\u76f8\u518c";
        } else {
            title = "\u5f53\u524d\u76ee\u5f55\uff1a" + parentPath + "/" + currentName;
        }
    }

    @Override
    public final void setScroll(int nx, int ny) {
        // Treats (nx, ny) as a release and checks in the same order as setSize: dialogs, then a
        // button left disabled by the press, then the end of a scroll, then a tap.
        touchMoved = false;

        if (rootLevel && selectMode && createPage != null) {
            if (createPage != null) {
                createPage.onRelease(nx, ny);
            }
        } else if (folderPage != null) {
            if (folderPage != null) {
                folderPage.onPointerUp(nx, ny);
            }
        } else if (rootLevel && selectMode && backButton != null && backButton.visible && backButton.disabled) {
            // The button acts only if the release is still inside it; releasing elsewhere just
            // restores its look.
            backButton.disabled = false;
            backButton.drawToSurface();
            if (backButton.containsPoint(nx, ny)) {
                backButton.visible = false;
                selectMode = false;
                dirty = true;
                closeButton.visible = true;
                editButton.visible = true;
                requestRedraw();
            }
        } else if (closeButton.visible && closeButton.disabled) {
            closeButton.disabled = false;
            closeButton.drawToSurface();
            if (closeButton.containsPoint(nx, ny)) {
                // Closing marks the board closed and not running, notifies loader and frees lists
                // and icons through reset2.
                running = false;
                closed = true;
                TT365.mainView.isReady2();
                if (loader != null) {
                    loader.onFinished();
                }
                reset2();
            }
        } else if (rootLevel && editButton.visible && editButton.disabled) {
            editButton.disabled = false;
            editButton.drawToSurface();
            if (editButton.containsPoint(nx, ny)) {
                // Edit mode swaps close and edit for back, resets scrolling and lays out again
                // with the three action cells.
                selectMode = true;
                closeButton.visible = false;
                editButton.visible = false;
                if (backButton != null) {
                    backButton.visible = true;
                }
                updateTitle();
                scrollOffset = 0;
                dirty = true;
                requestRedraw();

                // While TT365.photoCount is -1, entering edit mode also sends a type 34 request
                // whose payload is only the owner name.
                if (TT365.photoCount == -1) {
                    try {
                        DataBlock net = new DataBlock();
                        net.type = 34;
                        byte[] b1 = ByteCodec.encodeUtf8Prefixed(path);
                        net.data = new byte[b1.length];
                        System.arraycopy(b1, 0, net.data, 0, b1.length);
                        ChatManager.sendMessage(net);
                    } catch (Throwable t) {
                    }
                }
            }
        } else if (touching && scrolling) {
            // Ending a scroll sends a flags 2 point with the elapsed time and opens nothing.
            touching = false;
            scrolling = false;
            Layout slot = new Layout();
            slot.flags = 2;
            slot.left = nx;
            slot.top = ny;
            slot.index = (int) (System.currentTimeMillis() - downTime);
            TT365.scroller.addPoint(slot);
        } else {
            // short tap -> capture selection/deletion before clearing state
            int oldSelected = selectedIndex, oldDeleteIndex = deleteIndex;
            // A tap first clears the press highlight, then hit-tests the release point with the
            // same arithmetic as setSize; a cell opens only when press and release hit the same
            // cell in the same role.
            boolean changed = false;

            // clear previously-selected cell so the visual cue is reset
            if (selectedIndex != -1) {
                selectedIndex = -1;
                changed = true;
            }
            if (deleteIndex != -1) {
                deleteIndex = -1;
                changed = true;
            }
            if (changed) {
                requestRedraw();
            }

            int nx2 = (nx - bounds.left - gap) / (cellWidth + gap);
            int ny2 = (ny - bounds.top - titleHeight - titleHeight / 2 - scrollOffset) / (cellHeight + rowGap);
            int rx = bounds.left + gap + (cellWidth + gap) * nx2;
            int ry = bounds.top + titleHeight + titleHeight / 2 + scrollOffset + (cellHeight + rowGap) * ny2;
            int selectedSlot = -1, deleteSlot = -1;

            if (nx >= rx && nx < rx + cellWidth && ny >= ry && ny < ry + cellHeight) {
                int h = nx2 + ny2 * columns;
                if (h < itemCount) {
                    if (selectMode && h < 3 || parentPath != null && h <= 0) {
                        selectedSlot = h;
                    } else if (selectMode && nx > rx + cellWidth - ChatLayout.lineHeight / 2 - deleteIconSize
                            && ny >= ry + cellHeight - ChatLayout.lineHeight / 2 - deleteIconSize) {
                        // right corner of cell = delete button
                        deleteSlot = h;
                    } else {
                        selectedSlot = h;
                    }
                }
            }

            // released on the same cell that was pressed = open it
            if (oldSelected == selectedSlot && oldSelected != -1) {
                // Cell 0 means add-picture at the top level in edit mode and back-to-parent in a
                // sub-level.
                if (oldSelected == 0 && (parentPath != null || selectMode)) {
                    if (parentPath == null) {
                        openAddPanel();
                    } else {
                        // cache current sub-level before going back to parent
                        if (cachedPhotos == null) {
                            // The cache maps are filled only when they do not exist yet; the
                            // sub-level lists are stored under the folder name for enterFolder to
                            // reuse, after their photos go through PhotoItem.recycle.
                            cachedPhotos = new HashMap();
                            cachedFolders = new HashMap();
                            for (int i = 0; i < photos.size(); i++) {
                                try {
                                    PhotoItem.recycle((PhotoItem) photos.get(i));
                                } catch (Throwable t) {
                                }
                            }
                            cachedPhotos.put(currentName, photos);
                            cachedFolders.put(currentName, folders);
                        }

                        // Back to the top level: the saved lists return, or empty ones when none
                        // were saved, and their previews are reloaded from disk.
                        currentName = parentPath;
                        parentPath = null;
                        itemCount = 0;
                        scrollOffset = 0;
                        photos = prevPhotos;
                        folders = prevFolders;

                        if (photos == null) {
                            photos = new ArrayList();
                        }

                        if (folders == null) {
                            folders = new ArrayList();
                        }

                        updateTitle();
                        loadThumbnails();
                        dirty = true;
                        requestRedraw();
                    }
                } else if (oldSelected == 1 && selectMode) {
                    // Cell 1 gives a notice at the top level and the add panel in a sub-level.
                    if (parentPath == null) {
                        TT365.mainView.showDialog("暂不支持！", 0, null);
                    } else {
                        openAddPanel();
                    }
                } else if (oldSelected == 2 && selectMode) {
                    if (parentPath == null) {
                        // Top-level cell 2 opens the create-folder dialog while TT365.dirCount is
                        // below TT365.maxDirCount; otherwise a notice shows both numbers.
                        if (TT365.dirCount < TT365.maxDirCount) {
                            createPage = new CreateDirDialog(this, kind);
                            redraw();
                        } else {
                            TT365.mainView.showDialog("您目前子目录数为" + TT365.dirCount + "，达到了最大数" + TT365.maxDirCount + "，不能再创建子目录了！", 0, null);
                        }
                    } else {
                        TT365.mainView.showDialog("暂不支持！", 0, null);
                    }
                } else {
                    // Content cells: subtract the fixed cells, then photos come before folders, as
                    // in draw.
                    int qw = 0;
                    if (selectMode) {
                        qw = 3;
                    } else if (parentPath != null) {
                        qw = 1;
                    }
                    int redactiveCount = photos.size();
                    int folderCount = folders.size();

                    if (oldSelected >= qw && oldSelected < qw + redactiveCount) {
                        // The viewer gets the whole photo list, starts at the tapped photo, is
                        // laid out over the full screen and passed to TT365View.setOverlay.
                        PageViewer v = new PageViewer(this, photos);
                        v.pendingIndex = oldSelected - qw;
                        v.layoutViews(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight);
                        TT365View.setOverlay(v, false);
                        v.reset();
                    } else if (oldSelected >= qw + redactiveCount && oldSelected < qw + redactiveCount + folderCount) {
                        FolderItem folderItem = (FolderItem) folders.get(oldSelected - (qw + redactiveCount));

                        // A password-protected folder in someone else's album first shows a
                        // QuestionDialog; own folders and open ones are entered at once.
                        if (folderItem.password != null && folderItem.password.length() > 0 && !path.equals(TT365.currentName)) {
                            // locked folder of another user: ask first
                            folderPage = new QuestionDialog(this, folderItem);
                            redraw();
                        } else {
                            enterFolder(folderItem);
                        }
                    }
                }
            } else if (oldDeleteIndex == deleteSlot && oldDeleteIndex != -1 && selectMode && oldDeleteIndex >= 3) {
                // A delete counts only on content cells, index 3 and up in edit mode, when press
                // and release hit the same delete corner.
                try {
                    int qw = 3;
                    if (!selectMode) {
                        qw = 0;
                    }
                    int redactiveCount = photos.size();
                    int folderCount = folders.size();
                    if (oldDeleteIndex >= qw && oldDeleteIndex < qw + redactiveCount) {
                        PhotoItem item = (PhotoItem) photos.get(oldDeleteIndex - qw);
                        // Nothing is sent yet: the target is stored, TT365.askDialogId is set to
                        // DialogType.confirmDelete and "TT_AskDia" is logged; sendAction later
                        // builds the request from these fields.
                        actionIndex = oldDeleteIndex;
                        actionType = 1;
                        actionPhoto = item;
                        TT365.askDialogId = DialogType.confirmDelete;
                        TT365.mainView.log("TT_AskDia");
                    } else if (oldDeleteIndex >= qw + redactiveCount
                            && oldDeleteIndex < qw + redactiveCount + folderCount) {
                        FolderItem item = (FolderItem) folders.get(oldDeleteIndex - (qw + redactiveCount));
                        actionIndex = oldDeleteIndex;
                        actionType = 2;
                        actionFolder = item;
                        TT365.askDialogId = DialogType.confirmDelete;
                        TT365.mainView.log("TT_AskDia");
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onStart(long totalBytes) {
    }

    public final void removePhoto(String fname) {
        // Removes the first photo whose title matches, decrements TT365.photoCount, frees the item
        // and redraws; with no match nothing changes.
        for (int i = 0; i < photos.size(); i++) {
            PhotoItem item = (PhotoItem) photos.get(i);
            if (item.title.equals(fname)) {
                TT365.photoCount--;
                photos.remove(i);
                PhotoItem.recycle(item);
                dirty = true;
                requestRedraw();
                break;
            }
        }
    }

    @Override
    public final void reset2() {
        // The owner's profile is removed from ChatManager, current and saved photo lists are
        // recycled and every icon is freed; each step has its own catch, so one failure does not
        // stop the rest.
        closed = true;
        running = false;
        try {
            ChatManager.removeProfile(path);
        } catch (Throwable t) {
        }
        try {
            for (int i = 0; i < photos.size(); i++) {
                try {
                    PhotoItem.recycle((PhotoItem) photos.get(i));
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
        }
        try {
            for (int i = 0; i < prevPhotos.size(); i++) {
                try {
                    PhotoItem.recycle((PhotoItem) prevPhotos.get(i));
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
        }

        AnimatedImage.recycleFrame(addIcon);
        addIcon = null;
        AnimatedImage.recycleFrame(folderIcon);
        folderIcon = null;
        AnimatedImage.recycleFrame(bigFolderIcon);
        bigFolderIcon = null;
        AnimatedImage.recycleFrame(parentIcon);
        parentIcon = null;
        AnimatedImage.recycleFrame(lockIcon);
        lockIcon = null;
        // Clearing the static icon makes the next constructor load it again.
        AnimatedImage.recycleFrame(delIcon);
        delIcon = null;
    }

    public final void removeFolder(String folderPath) {
        // Matches by name; the folder and its photo count leave the global totals, and the grid is
        // only marked dirty, so the change shows on the next draw.
        for (int i = 0; i < folders.size(); i++) {
            FolderItem item = (FolderItem) folders.get(i);
            if (item.name.equals(folderPath)) {
                TT365.dirCount--;
                TT365.photoCount -= item.count;
                folders.remove(i);
                dirty = true;
                break;
            }
        }
    }

    public final void addFolder(String name) {
        // The new folder is appended and entered right away; with no cached lists for its name,
        // enterFolder shows it empty and requests its contents.
        FolderItem item = new FolderItem();
        item.name = name;
        folders.add(item);
        enterFolder(item);
    }

    @Override
    public final boolean isFinished() {
        // Returns true when it closed something: an input dialog, through a "TT_InputE" event with
        // "N", or the create-folder dialog. Pausing a playing surface view happens either way and
        // does not change the result.
        boolean finished = true;
        if (TT365.surfaceView.playing) {
            TT365.mainView.pause2();
        }
        if (TT365.inputDialogCount > 0) {
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE", "N");
        } else if (createPage != null) {
            // createPage is cleared before close, so draw and the touch handlers stop routing to
            // it.
            CreateDirDialog page = createPage;
            createPage = null;
            if (page != null) {
                page.close();
            }
        } else {
            finished = false;
        }

        return finished;
    }

    public final void loadList() {
        // running is set first, so isReady can turn true even when no list arrives.
        running = true;

        // Offline mode rebuilds the lists from photos.list under dirPictures; online mode redraws
        // and asks the server.
        if (TT365.offlineMode) {
            ArrayList photoList = null, folderList = null;
            byte[] all = null;
            FileInputStream in = null;

            try {
                // An id below 1 is looked up by owner name; if it stays below 1, or the folder or
                // file is missing, the method returns with the lists unchanged.
                if (folderId < 1) {
                    folderId = TT365.findFidByWho(path);
                }
                if (folderId < 1) {
                    return;
                }

                File dir = new File(TT365.dirPictures, folderId + "");
                if (!dir.exists()) {
                    return;
                }

                if (parentPath != null) {
                    dir = childOf(dir, currentName);
                    if (dir == null || !dir.exists()) {
                        return;
                    }
                }

                File file = new File(dir, "photos.list");
                if (!file.exists()) {
                    return;
                }

                // The read is capped at 10240 bytes.
                int len = (int) file.length();
                if (len > 10240) {
                    len = 10240;
                }

                in = new FileInputStream(file);
                all = new byte[len];
                in.read(all);

                // cur[0] receives the byte length of each decoded string, which then advances
                // curIndex.
                int[] cur = new int[1];
                int curIndex = 0;

                // Layout: an int photo count and an int folder count, then per photo a title, a
                // long size and ints order, groupId and priority; then per folder the strings name,
                // password and path and an int count.
                int photoCount = ByteCodec.decodeInt(all, curIndex); // int
                curIndex += 4;

                int folderCount = ByteCodec.decodeInt(all, curIndex); // int
                curIndex += 4;

                photoList = new ArrayList();
                folderList = new ArrayList();

                for (int i = 0; i < photoCount; i++) {
                    PhotoItem item = new PhotoItem();

                    item.title = ByteCodec.decodeUtf8Prefixed(all, curIndex, cur);
                    curIndex += cur[0];

                    item.size = ByteCodec.decodeLong(all, curIndex); // long
                    curIndex += 8;

                    item.order = ByteCodec.decodeInt(all, curIndex); // int
                    curIndex += 4;

                    item.groupId = ByteCodec.decodeInt(all, curIndex); // int
                    curIndex += 4;

                    item.priority = ByteCodec.decodeInt(all, curIndex); // int
                    curIndex += 4;

                    photoList.add(item);
                }

                for (int i = 0; i < folderCount; i++) {
                    FolderItem item = new FolderItem();

                    item.name = ByteCodec.decodeUtf8Prefixed(all, curIndex, cur);
                    curIndex += cur[0];

                    item.password = ByteCodec.decodeUtf8Prefixed(all, curIndex, cur);
                    curIndex += cur[0];

                    item.path = ByteCodec.decodeUtf8Prefixed(all, curIndex, cur);
                    curIndex += cur[0];

                    item.count = ByteCodec.decodeInt(all, curIndex); // int
                    curIndex += 4;

                    folderList.add(item);
                }
            } catch (Throwable t) {
            }

            // Entries parsed before an error are kept and handed on below.
            FileUtil.syncAndClose(in);

            // setPhotos checks the cached previews; folders need no files and are set directly,
            // followed by a tip.
            try {
                setPhotos(photoList);
                folders = folderList;
                dirty = true;
                TT365.mainView.isReady2();
                TT365.mainView.showTip("历史图片，未更新！");
            } catch (Throwable t) {
            }
        } else {
            redraw();
            // Online, a list request is sent unless loading is set or the board is hidden.
            if (!loading && visible) {
                requestPhotoList();
            }
        }
    }

    @Override
    public final boolean isPlaying() {
        return false;
    }

    @Override
    public final boolean isReady() {
        return TT365View.overlay == null && !closed && running && (host == null || host.isReady());
    }

    @Override
    public final void release() {
    }

    @Override
    public final Frame getController() {
        return bounds;
    }

    // redraws after 80 ms while animated thumbnails are on screen
    public final void scheduleRedraw() {
        // Armed only when the board is open and no timer is pending; the ContainerRedrawTask runs
        // once after 80 ms.
        if (!closed && timer == null) {
            timer = new Timer();
            redrawTask = new ContainerRedrawTask(this);
            timer.schedule(redrawTask, 80);
        }
    }

    /**
     * Same condition that draw, setSize and setScroll use to route input to the create-folder or
     * locked-folder dialog.
     */
    public final boolean hasOverlay() {
        return (rootLevel && selectMode && createPage != null) || folderPage != null;
    }

    // draws straight onto the surface instead of waiting for the next frame
    public final void redraw() {
        try {
            // Painting waits until the surface view's frameCounter reaches minFrames or maxFrames;
            // before stage 3 only surfaceView.isReady2 is called.
            if (TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {
                if (TT365.surfaceView.stage < 3) {
                    TT365.surfaceView.isReady2();
                } else {
                    Canvas paint = null;
                    boolean bl = false;

                    try {
                        // Only the board's rectangle is locked; unlockCanvasAndPost runs only when
                        // a canvas was obtained, and failures are swallowed.
                        paint = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
                        if (paint != null) {
                            bl = true;
                            draw(paint);
                        }
                    } catch (Throwable t) {
                    }

                    if (bl) {
                        try {
                            TT365.surfaceView.holder.unlockCanvasAndPost(paint);
                        } catch (Throwable t) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    // sends the confirmed delete request:
    //   - actionType=1: type 35 for actionPhoto
    //   - actionType=2: type 36 for actionFolder
    public final void sendAction() {
        // Each payload is the owner name, a level byte, a folder name and the item name, strings
        // via ByteCodec.encodeUtf8Prefixed. Photo deletes send level 1 with "/" at the top level,
        // or level 2 with currentName in a sub-level.
        try {
            if (actionType == 1) {
                // photo protocol payload
                DataBlock net = new DataBlock();
                net.type = 35;

                byte[] b1 = ByteCodec.encodeUtf8Prefixed(path);

                int t = 0;
                if (parentPath != null) {
                    t = 2;
                } else {
                    t = 1;
                }

                String s = this.currentName;
                byte[] b2 = ByteCodec.encodeUtf8Prefixed(t == 1 ? "/" : s);
                byte[] b3 = ByteCodec.encodeUtf8Prefixed(actionPhoto.title);

                // Size is the owner string, one level byte, then the folder and item strings.
                net.data = new byte[b1.length + (1 + b2.length + b3.length)];

                System.arraycopy(b1, 0, net.data, 0, b1.length);
                net.data[0 + b1.length] = (byte) t;
                System.arraycopy(b2, 0, net.data, 0 + b1.length + 1, b2.length);
                System.arraycopy(b3, 0, net.data, 0 + b1.length + 1 + b2.length, b3.length);

                ChatManager.sendMessage(net);
            } else if (actionType == 2) {
                // folder protocol payload
                DataBlock net = new DataBlock();
                // Folder deletes send level 1 and "/" whatever the current level.
                net.type = 36;

                byte[] b1 = ByteCodec.encodeUtf8Prefixed(path);
                byte[] b2 = ByteCodec.encodeUtf8Prefixed("/");
                byte[] b3 = ByteCodec.encodeUtf8Prefixed(actionFolder.name);

                net.data = new byte[b1.length + (1 + b2.length + b3.length)];

                System.arraycopy(b1, 0, net.data, 0, b1.length);
                net.data[0 + b1.length] = 1;
                System.arraycopy(b2, 0, net.data, 0 + b1.length + 1, b2.length);
                System.arraycopy(b3, 0, net.data, 0 + b1.length + 1 + b2.length, b3.length);

                ChatManager.sendMessage(net);
            }
        } catch (Throwable t) {

        }
    }

}
