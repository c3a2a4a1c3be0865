/*
 * Shows the image files of TT365.imageDir as a scrolling grid of thumbnails with a size caption
 * and a name caption, painted directly onto the shared surface. Touches arrive in three calls:
 * setSize on press, setPosition on move and setScroll on release. A press and release on the same
 * picture passes it to host's index, while on the same cell outside the picture they open
 * popupMenu. On empty space they become a drag fed to TT365.scroller, whose updates come back
 * through onItemAction and move scrollY. draw saves each picture's screen rectangle on its
 * ImageInfo, and the hit tests read it back.
 */
package com.tt365.editor;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.DialogType;
import com.tt365.FileCache;
import com.tt365.LayoutPanel;
import com.tt365.ListActionListener;
import com.tt365.PositionListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ImageInfo;
import com.tt365.util.ImagePreview;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the image files in TT365.imageDir. Tapping a picture opens it, and tapping elsewhere in
 * a cell opens a two-item menu. Dragging on empty space scrolls through events queued on
 * scroller.
 */
public final class ThumbnailGrid implements LayoutPanel, ItemClickListener, ListActionListener {
    /**
     * These icons are shared by every instance. The first constructor that finds deleteIcon null
     * loads them, and reset2 recycles and nulls them so that the next grid reloads them.
     */
    public static BitmapHolder deleteIcon = null;
    public static BitmapHolder fullViewIcon = null;
    public int ownerSlot = 0;
    public Frame bounds = new Frame();
    public FileCache host = null;
    /**
     * Width in pixels of one thumbnail box; recalcLayout sets it to thumbSize + 4.
     */
    public int cellWidth = 104;
    /**
     * Height of the picture box plus the size caption. The name caption lies in captionArea below
     * it, so each row advances by cellHeight + captionArea.
     */
    public int cellHeight = 126;
    /**
     * Horizontal space between cells and at both edges; recalcLayout recomputes it so that
     * leftover width is spread evenly.
     */
    public int gap = 10;
    public int captionArea = 38;
    public int columns = 2;
    public int rows = 2;
    /**
     * Number of cells laid out, copied from thumbs.size() by recalcLayout. Hit tests reject any
     * index at or beyond it.
     */
    public int count = 0;
    public int thumbSize = 150;
    public boolean needsLayout = true;
    /**
     * Vertical content offset, zero or negative; row r starts at bounds.top + 10 + scrollY + r *
     * (cellHeight + captionArea).
     */
    public int scrollY = 0;
    public int contentHeight = 0;
    public boolean released = false;
    /**
     * Set when a press closed the popup menu, so that the move and release of that same gesture
     * are ignored.
     */
    public boolean ignoreTouch = false;
    public int lastX = 0;
    public int lastY = 0;
    public int textSizeIndex = 5;
    public boolean handled = false;
    /**
     * Index pressed on its picture, or -1. hoveredIndex is the index pressed elsewhere in its
     * cell. A press clears both and then sets at most one.
     */
    public int selectedIndex = -1;
    public int hoveredIndex = -1;
    public ArrayList thumbs = new ArrayList();
    public ScrollableList popupMenu = null;
    /**
     * The thumbnail the popup menu was opened for; onItemClick and deleteSelected read it.
     */
    public int menuTargetIndex = -1;

    @Override
    public final boolean isReady() {
        return true;
    }

    /**
     * Handles a press at (x, y). With the popup open, a press inside goes to the menu and one
     * outside closes it. Otherwise the point is hit-tested into selectedIndex or hoveredIndex. On
     * empty space it may start a drag.
     */
    @Override
    public final void setSize(int x, int y) {
        this.ignoreTouch = false;
        if (this.popupMenu.dragging) {
            if (this.popupMenu.contains(x, y)) {
                this.popupMenu.onTouchDown(x, y);
            } else {
                this.popupMenu.dragging = false;
                this.ignoreTouch = true;
                invalidateView();
            }
        } else {
            this.lastX = x;
            this.lastY = y;
            // Finds the column and row under the point. For example, with left 0, gap 54 and
            // cellWidth 194, x = 100 gives c = 46 / 248 = 0 and tClickX = 54, so x is inside
            // column 0. Division truncates toward zero, so a point in the left gap also yields c =
            // 0, and the range check below rejects it.
            int c = (x - this.bounds.left - this.gap) / (this.cellWidth + this.gap);
            int r = (y - this.bounds.top - 10 - this.scrollY) / (this.cellHeight + this.captionArea);
            int tClickX = this.bounds.left + this.gap + (c * (this.cellWidth + this.gap));
            int tClickY = (this.bounds.top + 10) + this.scrollY + (r * (this.cellHeight + this.captionArea));
            this.selectedIndex = -1;
            this.hoveredIndex = -1;
            // The accepted height reaches past cellHeight by one text line plus 5, so the name
            // caption under the box counts as part of the cell.
            if (x >= tClickX && x < this.cellWidth + tClickX && y >= tClickY && y < (this.cellHeight + tClickY) + ChatLayout.lineHeights[this.textSizeIndex] + 5) {
                int index = (this.columns * r) + c;
                // c < columns rejects points right of the last column, whose computed index would
                // otherwise land in the next row.
                if (index < this.count && c < this.columns) {
                    ImageInfo info = (ImageInfo) this.thumbs.get(index);
                    // A press on the picture itself selects it, anywhere else in the cell hovers the cell
                    if (info != null && x >= info.offsetX && x < info.offsetX + info.hotX && y >= info.offsetY) {
                        if (y < info.offsetY + info.hotY) {
                            this.selectedIndex = index;
                        } else {
                            this.hoveredIndex = index;
                        }
                    } else {
                        this.hoveredIndex = index;
                    }
                }
            }
            if (this.selectedIndex != -1 || this.hoveredIndex != -1) {
                invalidateView();
            } else {
                // On empty space a scroller session is opened. A drag begins only when the content
                // is taller than the view or is already scrolled.
                this.handled = TT365.scroller.beginSession(this);
                if (this.contentHeight > this.bounds.height || this.scrollY < 0) {
                    this.lastY = y;
                    this.dragStarted = false;
                    this.dragging = true;
                    TT365.scroller.setAxis(2);
                    this.dragStartTime = System.currentTimeMillis();
                    Layout event = new Layout();
                    // flags 0 marks the drag start. setPosition sends 1 for moves and setScroll
                    // sends 2 for the release, with index carrying the milliseconds since
                    // dragStartTime.
                    event.flags = 0;
                    event.left = x;
                    event.top = y;
                    event.index = 0;
                    TT365.scroller.addPoint(event);
                }
            }
        }
    }

    /**
     * Handles the release at (x, y). A tap acts only when the release hits the same target as the
     * press. The same picture loads into host's index, and the same cell off its picture opens
     * popupMenu beside the finger. A started drag sends its final point to the scroller instead.
     */
    @Override
    public final void setScroll(int x, int y) {
        try {
            boolean needsRepaint = false;
            if (!this.ignoreTouch) {
                if (this.popupMenu.dragging) {
                    this.popupMenu.onRelease(x, y);
                } else if (this.selectedIndex != -1 || this.hoveredIndex != -1) {
                    ImageInfo info;
                    int clickIndex;
                    // clickX receives the cell index when the release is inside a cell but off its
                    // picture; clickIndex keeps the index only when the release is on the picture.
                    int clickX = -1;
                    int tSelectedIndex = this.selectedIndex;
                    int tHoveredIndex = this.hoveredIndex;
                    if (this.selectedIndex != -1) {
                        this.selectedIndex = -1;
                        needsRepaint = true;
                    }
                    if (this.hoveredIndex != -1) {
                        this.hoveredIndex = -1;
                        needsRepaint = true;
                    }
                    int c = (x - this.bounds.left - this.gap) / (this.cellWidth + this.gap);
                    int r = (y - this.bounds.top - 10 - this.scrollY) / (this.cellHeight + this.captionArea);
                    int tClickX = this.bounds.left + this.gap + (c * (this.cellWidth + this.gap));
                    int tClickY = (this.bounds.top + 10) + this.scrollY + (r * (this.cellHeight + this.captionArea));
                    boolean inCell = x >= tClickX && x < this.cellWidth + tClickX && y >= tClickY && y < (this.cellHeight + tClickY) + ChatLayout.lineHeights[this.textSizeIndex] + 5;
                    if (inCell) {
                        clickIndex = (this.columns * r) + c;
                        if (clickIndex < this.count && c < this.columns) {
                            boolean outsideImage;
                            info = (ImageInfo) this.thumbs.get(clickIndex);
                            if (info == null || x < info.offsetX || x >= info.offsetX + info.hotX || y < info.offsetY || y >= info.offsetY + info.hotY) {
                                outsideImage = true;
                            } else {
                                outsideImage = false;
                            }
                            if (outsideImage) {
                                clickX = clickIndex;
                                clickIndex = -1;
                            }
                        } else {
                            clickIndex = -1;
                        }
                    } else {
                        clickIndex = -1;
                    }
                    if (tSelectedIndex == clickIndex && tSelectedIndex != -1) {
                        if (tSelectedIndex >= 0 && tSelectedIndex < this.thumbs.size()) {
                            info = (ImageInfo) this.thumbs.get(tSelectedIndex);
                            if (this.host.getIndex() != null) {
                                this.host.getIndex().showingFile = true;
                                this.host.getIndex().onImageLoaded(info, 0, 100, true);
                                needsRepaint = true;
                            }
                        }
                    } else if (tHoveredIndex == clickX && tHoveredIndex != -1 && tHoveredIndex >= 0 && tHoveredIndex < this.thumbs.size()) {
                        this.menuTargetIndex = tHoveredIndex;
                        // Sets the menu size. For example, with lineHeight 20, rows are 40 high,
                        // two labels give totalH 85 and the top sits 17 above the touch. The width
                        // is at least 90 and fits the widest label plus two line heights.
                        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
                        this.popupMenu.setRowHeight(rowHeight);
                        int totalH = rowHeight * this.popupMenu.labels.length + 5;
                        int maxWidth = 90;
                        Paint paint = ChatLayout.getPaintBelow1();
                        for (int index = 0; index < this.popupMenu.labels.length; index++) {
                            maxWidth = Math.max(maxWidth, (ChatLayout.lineHeight * 2) + ((int) paint.measureText(this.popupMenu.labels[index])));
                        }
                        int mx = x;
                        int my = y - (totalH / 5);
                        int mw = maxWidth;
                        int mh = totalH;
                        // The menu is clamped into bounds in this order: right edge, left edge,
                        // height, bottom, top. The left and top edges therefore win when the menu
                        // is larger than the grid.
                        if (mx + mw > this.bounds.left + this.bounds.width) {
                            mx = (this.bounds.left + this.bounds.width) - mw;
                        }
                        if (mx < this.bounds.left) {
                            mx = this.bounds.left;
                        }
                        if (mh > this.bounds.height) {
                            mh = this.bounds.height;
                        }
                        if (my + mh > this.bounds.top + this.bounds.height) {
                            my = (this.bounds.top + this.bounds.height) - mh;
                        }
                        if (my < this.bounds.top) {
                            my = this.bounds.top;
                        }
                        this.popupMenu.setBounds(mx, my, mw, mh);
                        this.popupMenu.dragging = true;
                        needsRepaint = true;
                    }
                    if (needsRepaint) {
                        invalidateView();
                    }
                } else if (this.dragging && this.dragStarted) {
                    this.dragging = false;
                    this.dragStarted = false;
                    Layout event = new Layout();
                    event.flags = 2;
                    event.left = x;
                    event.top = y;
                    event.index = (int) (System.currentTimeMillis() - this.dragStartTime);
                    TT365.scroller.addPoint(event);
                } else {
                    this.dragging = false;
                    this.dragStarted = false;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Repaints the grid at once by locking the surface over bounds and calling draw. Nothing is
     * drawn unless ownerSlot's view is TT365.surfaceView and its frameCounter is not below both
     * maxFrames and minFrames. Before stage 3, isReady2 is called instead. The canvas is posted
     * only when the lock returned one.
     */
    private void invalidateView() {
        try {
            if (!(TT365.surfaceView == null || TT365.getView(this.ownerSlot) != TT365.surfaceView || (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames))) {
                if (TT365.surfaceView.stage >= 3) {
                    boolean lockResult = false;
                    Canvas canvas = null;
                    try {
                        canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                        if (canvas != null) {
                            lockResult = true;
                            draw(canvas);
                        }
                    } catch (Throwable th) {
                    }
                    if (lockResult) {
                        try {
                            TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                        } catch (Throwable th2) {
                        }
                    }
                } else {
                    TT365.surfaceView.isReady2();
                }
            }
        } catch (Throwable th3) {
        }
    }

    @Override
    public final boolean isPlaying() {
        return true;
    }

    @Override
    public final boolean isFinished() {
        return false;
    }

    /**
     * Handles a move. It is forwarded to an open menu; during a drag it becomes a scroller point
     * once the finger has moved vertically by at least one lineHeight from the press. Smaller
     * moves are dropped, so a tap does not scroll.
     */
    @Override
    public final void setPosition(int x, int y) {
        if (!this.ignoreTouch) {
            if (this.popupMenu.dragging) {
                this.popupMenu.onDrag(x, y);
            } else if (this.dragging) {
                if (!this.dragStarted) {
                    if ((y > this.lastY ? y - this.lastY : this.lastY - y) < ChatLayout.lineHeight) {
                        return;
                    }
                    this.dragStarted = true;
                }
                this.lastX = x;
                this.lastY = y;
                Layout event = new Layout();
                event.flags = 1;
                event.left = x;
                event.top = y;
                event.index = (int) (System.currentTimeMillis() - this.dragStartTime);
                TT365.scroller.addPoint(event);
                this.handled = false;
            }
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
    }

    @Override
    public final void setVisible(boolean visible) {
    }

    @Override
    public final void setBounds4(int x, int y, int width, int height) {
        if (this.bounds.left != x || this.bounds.top != y || this.bounds.width != width || this.bounds.height != height) {
            this.bounds.left = x;
            this.bounds.top = y;
            this.bounds.width = width;
            this.bounds.height = height;
        }
    }

    /**
     * Derives sizes from the screen width and the grid from bounds. For example, screenWidth 800
     * gives thumbSize 190 and cellWidth 194. With bounds.width 800, columns = 790 / 204 = 3 and
     * gap = (800 - 582) / 4 = 54. Seven thumbnails then give 3 rows. thumbSize never drops below
     * 150.
     */
    private void recalcLayout() {
        this.needsLayout = false;
        this.gap = 10;
        this.thumbSize = (ChatLayout.screenWidth / 4) - this.gap;
        if (this.thumbSize < 150) {
            this.thumbSize = 150;
        }
        this.cellWidth = 4 + this.thumbSize;
        // The caption text size is chosen so that a sample dimension caption fits in half a cell
        // width.
        this.textSizeIndex = ChatLayout.fitTextIndex("200x200", this.cellWidth / 2, 1);
        this.cellHeight = (6 + ChatLayout.lineHeights[this.textSizeIndex]) + (4 + this.thumbSize);
        this.captionArea = 14 + (6 + ChatLayout.lineHeights[this.textSizeIndex]);
        this.columns = (this.bounds.width - this.gap) / (this.cellWidth + this.gap);
        if (this.columns <= 0) {
            this.columns = 1;
        }
        this.gap = (this.bounds.width - (this.columns * this.cellWidth)) / (this.columns + 1);
        this.count = this.thumbs.size();
        this.rows = this.count / this.columns;
        if (this.count % this.columns != 0) {
            this.rows++;
        }
        // When the rows are taller than the view, scrollY is pulled up only if the bottom would
        // otherwise leave a gap; when they fit, scrolling resets to 0.
        if ((this.rows * (this.cellHeight + this.captionArea)) + 10 > this.bounds.height) {
            if (this.scrollY + 10 + (this.rows * (this.cellHeight + this.captionArea)) < this.bounds.height) {
                this.scrollY = this.bounds.height - ((this.rows * (this.cellHeight + this.captionArea)) + 10);
            }
        } else {
            this.scrollY = 0;
        }
        // An empty grid still counts one row, so contentHeight becomes one row plus 10.
        if (this.rows <= 0) {
            this.rows = 1;
        }
        this.contentHeight = (this.rows * (this.cellHeight + this.captionArea)) + 10;
    }

    /**
     * Layout runs before loadThumbnails because thumbSize sets the decode size of each picture.
     * needsLayout is then set again so the first draw recomputes columns and rows from the loaded
     * count and the current bounds.
     */
    public ThumbnailGrid(FileCache hostRef, int layerPosition) {
        this.host = hostRef;
        this.ownerSlot = 0;
        if (deleteIcon == null) {
            deleteIcon = new BitmapHolder();
            fullViewIcon = new BitmapHolder();
            BitmapHolder.loadFromAssets(deleteIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);
            BitmapHolder.loadFromAssets(fullViewIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/lookbiger3.png", 1);
        }
        this.needsLayout = true;
        recalcLayout();
        loadThumbnails();
        this.needsLayout = true;
        this.popupMenu = new ScrollableList(0, ChatLayout.lineHeight, 0);
        // The labels double as the commands onItemClick compares against, and itemIcons pair with
        // them by position.
        this.popupMenu.labels = new String[]{"全图", "删除"};
        this.popupMenu.itemIcons = new BitmapHolder[]{fullViewIcon, deleteIcon};
        this.popupMenu.listener = this;
    }

    /**
     * The first label closes the menu and opens the target's file in an ImagePreview overlay. The
     * second only raises a DELETE_IMAGE question through askDialogId and log; deleteSelected
     * removes the file later.
     */
    @Override
    public final void onItemClick(int index, String command, Object tag) {
        try {
            if (command.equals("全图")) {
                this.popupMenu.dragging = false;
                ImageInfo info = (ImageInfo) this.thumbs.get(this.menuTargetIndex);
                ImagePreview img = new ImagePreview();
                img.load(info.file);
                TT365View.setOverlay(img, true);
            } else if (command.equals("删除")) {
                TT365.askDialogId = DialogType.DELETE_IMAGE;
                TT365.mainView.log("TT_AskDia");
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Rebuilds thumbs from each regular file in imageDir, in listFiles order. Each file is loaded
     * through BitmapHolder.loadScaled with a thumbSize by thumbSize limit into a one-frame
     * AnimatedImage with a single zero delay. A bounds-only decode records the original width and
     * height for the size caption. A file that throws is skipped.
     */
    private void loadThumbnails() {
        this.thumbs = new ArrayList();
        if (TT365.imageDir.exists()) {
            File[] files = TT365.imageDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    try {
                        if (file.isFile()) {
                            ImageInfo info = new ImageInfo();
                            BitmapHolder frame = new BitmapHolder();
                            BitmapHolder.loadScaled(frame, file.getAbsolutePath(), this.thumbSize, this.thumbSize, 1);
                            info.frames = new AnimatedImage(new BitmapHolder[]{frame}, new int[1]);
                            info.file = file;
                            info.caption = file.getName();
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                            info.width = opts.outWidth;
                            info.height = opts.outHeight;
                            this.thumbs.add(info);
                        }
                    } catch (Throwable th) {
                    }
                }
            }
        }
    }

    @Override
    public final void layoutTopBox() {
    }

    /**
     * Paints the background, the visible cells, a scroll bar while dragging and the open menu, all
     * clipped to bounds; it does nothing after reset2. Rows lying wholly above the view are
     * skipped by index, and painting stops once a row starts at or below the bottom edge.
     */
    @Override
    public final void draw(Canvas canvas) {
        int x2;
        if (!this.released) {
            canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            canvas.clipRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.INTERSECT);
            if (this.needsLayout) {
                recalcLayout();
            }
            try {
                if (!this.released) {
                    Paint brush1 = ChatLayout.getPaintBelow1();
                    Paint text = ChatLayout.paints[this.textSizeIndex];
                    brush1.setARGB(255, 64, 64, 64);
                    canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, brush1);
                    int y2 = (this.bounds.top + 10) + this.scrollY;
                    int index = 0;
                    for (int row = 0; row < this.rows; row++) {
                        if (index >= this.count) {
                            break;
                        }
                        // Rows scrolled above the visible area are skipped
                        if (this.cellHeight + y2 < this.bounds.top) {
                            y2 += this.cellHeight + this.captionArea;
                            index += this.columns;
                        } else {
                            x2 = this.gap + this.bounds.left;
                            for (int col = 0; col < this.columns && index < this.count; col++) {
                                ImageInfo thumb = (ImageInfo) this.thumbs.get(index);
                                brush1.setARGB(255, 164, 164, 164);
                                canvas.drawRect(x2, y2, this.cellWidth + x2, this.cellHeight + y2, brush1);
                                if (thumb != null) {
                                    // With no bitmap, a 50-pixel square centred in the box becomes
                                    // the hit area, so the cell can still be pressed.
                                    if (thumb.frames == null || thumb.frames.frames[0].bitmap == null) {
                                        thumb.hotX = (short) 50;
                                        thumb.hotY = (short) 50;
                                        thumb.offsetX = (short) ((this.cellWidth - thumb.hotX) / 2);
                                        thumb.offsetY = (short) ((this.cellWidth - thumb.hotY) / 2);
                                        thumb.offsetX = (short) (thumb.offsetX + x2);
                                        thumb.offsetY = (short) (thumb.offsetY + y2);
                                    } else {
                                        thumb.hotX = (short) thumb.frames.frames[0].width;
                                        thumb.hotY = (short) thumb.frames.frames[0].height;
                                        // The picture is centred using cellWidth in both
                                        // directions, and its screen rectangle is saved for the
                                        // hit tests.
                                        thumb.offsetX = (short) (((this.cellWidth - thumb.frames.frames[0].width) / 2) + x2);
                                        thumb.offsetY = (short) (((this.cellWidth - thumb.frames.frames[0].height) / 2) + y2);
                                        canvas.drawBitmap(thumb.frames.frames[0].bitmap, thumb.offsetX, thumb.offsetY, null);
                                    }
                                }
                                text.setARGB(255, 0, 0, 0);
                                String info = "";
                                if (thumb != null) {
                                    info = new StringBuilder(String.valueOf(thumb.width)).append("x").append(thumb.height).toString();
                                }
                                canvas.drawText(info, x2 + (this.cellWidth - text.measureText(info)) / 2.0F, (this.cellHeight + y2) - 6, text);
                                text.setARGB(255, 0, 192, 192);
                                String name = "";
                                if (thumb != null) {
                                    name = thumb.caption;
                                }
                                // A name wider than the cell loses one trailing character at a
                                // time until the name plus ".." fits, and is then drawn with ".."
                                // appended.
                                if (text.measureText(name) > this.cellWidth) {
                                    while (text.measureText(new StringBuilder(String.valueOf(name)).append("..").toString()) > this.cellWidth) {
                                        name = name.substring(0, name.length() - 1);
                                    }
                                    name = new StringBuilder(String.valueOf(name)).append("..").toString();
                                }
                                canvas.drawText(name, x2 + (this.cellWidth - text.measureText(name)) / 2.0F, (this.cellHeight + y2) + ChatLayout.lineHeights[this.textSizeIndex], text);
                                // Hover outlines the whole box in yellow and selection outlines
                                // only the picture in red; hover is checked first.
                                if (this.hoveredIndex == index) {
                                    text.setARGB(255, 255, 255, 0);
                                    text.setStyle(Paint.Style.STROKE);
                                    canvas.drawRect(x2 - 2, y2 - 2, this.cellWidth + x2 + 2, this.cellHeight + y2 + 2, text);
                                    text.setStyle(Paint.Style.FILL);
                                } else if (this.selectedIndex == index) {
                                    text.setARGB(255, 255, 0, 0);
                                    text.setStyle(Paint.Style.STROKE);
                                    canvas.drawRect(thumb.offsetX - 2, thumb.offsetY - 2, (thumb.offsetX + thumb.hotX) + 2, (thumb.offsetY + thumb.hotY) + 2, text);
                                    text.setStyle(Paint.Style.FILL);
                                }
                                x2 += this.cellWidth + this.gap;
                                index++;
                            }
                            y2 += this.cellHeight + this.captionArea;
                            if (y2 >= this.bounds.top + this.bounds.height) {
                                break;
                            }
                        }
                    }
                    // Scroll bar while dragging
                    if (this.dragging && this.contentHeight > 0) {
                        int scrolled = -this.scrollY;
                        int viewHeight = this.bounds.height;
                        if (this.contentHeight <= 0) {
                            this.contentHeight = 1;
                        }
                        // Bar length and position scale by view/content. For example, view 600,
                        // content 900 and scrollY -300 give a bar 400 high whose top sits 200
                        // below bounds.top + 2.
                        int bh = (viewHeight * viewHeight) / this.contentHeight;
                        int by = (scrolled * viewHeight) / this.contentHeight;
                        int barWidth = TT365.getColumnCount();
                        text.setARGB(255, 0, 132, 132);
                        canvas.drawRect((this.bounds.left + this.bounds.width) - 1 - barWidth, (this.bounds.top + 2) + by, (this.bounds.left + this.bounds.width) - 1, by + (this.bounds.top + 2) + bh, text);
                    }
                }
                if (this.popupMenu.dragging) {
                    this.popupMenu.draw(canvas);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    @Override
    public final void release() {
    }

    /**
     * Marks the grid released so that draw stops, releases the loader, recycles the shared icons
     * and releases every thumbnail's frames. The thumbs list itself is kept.
     */
    @Override
    public final void reset2() {
        this.released = true;
        if (this.loader != null) {
            this.loader.release();
        }
        this.loader = null;
        BitmapHolder.recycle(deleteIcon);
        deleteIcon = null;
        BitmapHolder.recycle(fullViewIcon);
        fullViewIcon = null;
        if (this.thumbs != null) {
            ArrayList bs = this.thumbs;
            try {
                int i = 0;
                while (i < bs.size()) {
                    ImageInfo.releaseFrames((ImageInfo) bs.get(i));
                    i++;
                }
            } catch (Throwable th) {
            }
        }
    }

    @Override
    public final Frame getController() {
        return this.bounds;
    }

    /**
     * Drag state: dragging is set by a press on empty scrollable space, dragStarted once movement
     * passes one lineHeight, and dragStartTime times the events sent to the scroller.
     */
    public boolean dragging = false;
    public boolean dragStarted = false;
    public long dragStartTime = 0;
    public int scrollBase = 0;
    public int downX = 0;
    public int downY = 0;
    public int scrollAnchor = 0;
    public int scrollHold = 0;
    public boolean suspended = false;
    public PositionListener overlay2 = null;
    public ImagePreview loader = null;

    /**
     * Applies the scroller's delta from event.height and clamps it: the content bottom may not
     * rise above the view's bottom, and scrollY may not exceed 0. For example, with height 600,
     * contentHeight 900, scrollY -250 and delta -100, n = -350; since 600 + 350 = 950 > 900, n
     * becomes -300. The grid repaints only when scrollY changed.
     */
    @Override
    public final void onItemAction(Layout event, int e) {
        if (event != null && event.height != 0) {
            int n = this.scrollY + event.height;
            int max = this.bounds.height - n;
            int n2 = this.contentHeight;
            if (max > n2) {
                n = this.bounds.height - n2;
            }
            if (n > 0) {
                n = 0;
            }
            if (n != this.scrollY) {
                this.scrollY = n;
                invalidateView();
            }
        }
    }

    /**
     * Deletes the menu target's file from disk, drops its entry and closes the menu; needsLayout
     * makes the next draw recount rows. Later entries shift down by one index. No repaint is
     * issued here.
     */
    public final void deleteSelected() {
        try {
            if (this.menuTargetIndex >= 0 && this.menuTargetIndex < this.thumbs.size()) {
                ((ImageInfo) this.thumbs.get(this.menuTargetIndex)).file.delete();
                this.thumbs.remove(this.menuTargetIndex);
                this.needsLayout = true;
                this.popupMenu.dragging = false;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
