/*
 * Shows a scrollable grid of piece images for the user to pick from. Slot 0 is a bundled default
 * image, and each later slot is a file found in the qizis folder under the data directory. layout
 * derives cell, row and header sizes from ChatLayout metrics and the current bounds. draw paints
 * the title, a centered custom-piece button, the grid with size labels and a scroll thumb. Touch
 * handling shares scrollOffset, focusIndex, deleteIndex and pressIndex with drawing: onTouchDown
 * hit-tests and decides whether dragging may scroll, onDrag moves the grid, and onRelease hands a
 * tapped image to pieceSink.
 */
package com.tt365.board.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.CellView;
import com.tt365.filetree.BoardListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;

public final class PieceSelectPanel implements BoardPart, ScrollListener {
    public BoardScreen listener = null;
    public boolean ready = false;
    /**
     * Set by release; draw does nothing once it is true, because the bitmaps have been recycled
     * and their slots nulled.
     */
    public boolean released = false;
    /**
     * When true, the next draw calls layout first; setBounds sets it on any change and layout
     * clears it.
     */
    public boolean layoutDirty = true;

    public boolean touchDown = false;
    /**
     * True when the current press may scroll, which is when the content is taller than the area
     * below the title or the grid is already scrolled.
     */
    public boolean scrolling = false;
    /**
     * Set once a drag has really changed scrollOffset; a release after that selects nothing.
     */
    public boolean scrollMoved = false;
    /**
     * Point of the press or of the last applied drag step; drag distances are measured from here.
     */
    public int lastTouchX = 0;
    public int lastTouchY = 0;
    /**
     * Time of the current press; posted events carry the milliseconds elapsed since it.
     */
    public long startTime = 0L;

    public Frame bounds = new Frame();

    /**
     * Index into ChatLayout.paints for the size labels; it is static, so every panel shares it and
     * each layout rewrites it.
     */
    public static int textSizeIndex = 5;
    public int columns = 1;
    public int cellGap = 10;
    public int cellWidth = 96;
    public int cellHeight = 35;
    public int rowHeight = 35;
    public int thumbHeight = 20;
    public int titleHeight = 24;
    public int contentHeight = 0;
    /**
     * Vertical scroll of the grid; onDrag keeps it at or below 0, and 0 shows the first row.
     */
    public int scrollOffset = 0;
    /**
     * Slot whose thumbnail is under the current press, or -1.
     */
    public int focusIndex = -1;
    /**
     * Slot whose delete icon is under the current press, or -1; slot 0 never gets one.
     */
    public int deleteIndex = -1;
    /**
     * Slot of the last completed tap; it keeps its value after later presses, so its red outline
     * stays.
     */
    public int pressIndex = -1;
    public BitmapHolder deleteIcon = null;

    /**
     * Gap between the title bar and the first grid row, holding the custom-piece button; layout
     * sets it to the button height plus 30.
     */
    public int headerHeight = 20;
    /**
     * Button above the grid; its stored bounds ignore scrolling, so draw shifts it temporarily and
     * hit tests subtract scrollOffset from y instead.
     */
    public CellView customItem = new CellView("自制棋子", 0);

    /** 图标数组 */
    public BitmapHolder[] pieceImages = new BitmapHolder[0];
    /** 图片宽度 */
    public int[] pieceWidths = new int[0];
    /** 图片高度 */
    public int[] pieceHeights = new int[0];
    /** 记录图片文件(不包括缺省图片) */
    public File[] pieceFiles = new File[0];

    /**
     * Receives the chosen image on a completed tap; when null, taps only change highlighting.
     */
    public BoardListener pieceSink = null;

    /**
     * Builds one slot per entry in the qizis folder plus slot 0 for the default asset, then lays
     * out once. If the folder is missing, listing throws or returns null, there are no custom
     * slots.
     */
    public PieceSelectPanel(BoardScreen txt) {
        listener = txt;

        int customCount = 0;
        try {
            File dir = new File(TT365.dataDir, "hbq");
            File dir2 = new File(dir, "qizis");
            if (dir2.exists()) {
                pieceFiles = dir2.listFiles();
                if (pieceFiles != null) {
                    customCount = pieceFiles.length;
                }
            }
        } catch (Throwable t) {
        }

        // Slot 0 is the default image, so slot i for i of 1 or more maps to pieceFiles[i - 1].
        pieceImages = new BitmapHolder[customCount + 1];
        pieceWidths = new int[customCount + 1];
        pieceHeights = new int[customCount + 1];

        int[] defaultWidths = {
                62
        };
        int[] defaultHeights = {
                31
        };
        // A single default image is loaded from qz1.png; its size label comes from the fixed
        // tables, not from the bitmap.
        for (int i = 0; i <= 0; i++) {
            pieceImages[i] = new BitmapHolder();
            BitmapHolder.loadFromAssets(pieceImages[i], TT365.mainView.getResources().getAssets(), "hbq/iimages/qz" + (i + 1) + ".png", 1);
            pieceWidths[i] = defaultWidths[i];
            pieceHeights[i] = defaultHeights[i];
        }
        for (int i = 1; i < pieceImages.length; i++) {
            BitmapHolder img = new BitmapHolder();
            pieceImages[i] = img;
            // A load failure is swallowed and the slot keeps width and height 0, so it shows a 0x0
            // label.
            try {
                BitmapHolder.loadFromFile(img, pieceFiles[i - 1], 1);
                pieceWidths[i] = img.width;
                pieceHeights[i] = img.height;
            } catch (Throwable t) {
            }
        }

        deleteIcon = new BitmapHolder();
        BitmapHolder.loadFromAssets(deleteIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);

        layout();
    }

    /**
     * Recomputes sizes only while layoutDirty is set. Cells are square and hold an image box twice
     * as wide as tall, with 2 pixels to spare on each side.
     */
    private void layout() {
        if (layoutDirty) {
            layoutDirty = false;

            cellGap = ChatLayout.lineHeight / 3;
            if (cellGap < 10) {
                cellGap = 10;
            }
            // Three cells per screen width minus the gap, rounded to an even image box: width 720
            // and gap 10 give 228, thumbHeight 114, then cellWidth and cellHeight 232.
            cellWidth = ChatLayout.screenWidth / 3 - cellGap - 2;
            thumbHeight = cellWidth / 2;
            cellWidth = thumbHeight * 2 + 4;
            // Cells never get narrower than 66 pixels; thumbHeight is then 31, keeping the 2:1
            // image box.
            if (cellWidth < 66) {
                cellWidth = 66;
                thumbHeight = (cellWidth - 4) / 2;
            }
            cellHeight = thumbHeight * 2 + 4;
            rowHeight = cellHeight + 2 + ChatLayout.lineHeightBelow1;
            // The label text size is the one at which "200x200" fits in two fifths of a cell
            // width.
            textSizeIndex = ChatLayout.fitTextIndex("200x200", cellWidth * 2 / 5, 1);

            titleHeight = ChatLayout.lineHeightBelow2 + 6;

            int disabledRectWidth = (int) ChatLayout.getPaintBelow2().measureText("自制棋子") + 12;
            int disabledRectHeight = ChatLayout.lineHeightBelow2 + 8;
            // The button is centered horizontally 10 pixels under the title bar, and headerHeight
            // leaves 30 pixels around it.
            int disabledRectTop = bounds.top + titleHeight + 10;
            int disabledRectLeft = bounds.left + (bounds.width - disabledRectWidth) / 2;
            customItem.paintSlot = ChatLayout.indexBelow2;
            customItem.setBounds(disabledRectLeft, disabledRectTop, disabledRectWidth, disabledRectHeight);
            headerHeight = disabledRectHeight + 10 + 10 + 10;

            // The first pass counts columns using the minimum gap. contentHeight is whole rows
            // times slot height, plus one slot for a partly filled last row, plus the header; 7
            // images in 3 columns give 3 rows.
            columns = bounds.width / (cellWidth + cellGap);
            if (columns <= 0) {
                columns = 1;
            }

            if (pieceImages.length % columns == 0) {
                contentHeight = pieceImages.length / columns * (rowHeight + 10) + headerHeight;
            } else {
                contentHeight = pieceImages.length / columns * (rowHeight + 10) + (rowHeight + 10) + headerHeight;
            }

            // When everything fits below the title, the scroll returns to the top.
            if (bounds.height - titleHeight >= contentHeight) {
                scrollOffset = 0;
            }

            columns = bounds.width / (cellWidth + cellGap);
            if (columns <= 0) {
                columns = 1;
            }
            // The column count stays the same, and the spare width is spread over columns + 1
            // gaps: width 720 with two 232 pixel cells gives gaps of (720 - 464) / 3 = 85.
            cellGap = (bounds.width - columns * cellWidth) / (columns + 1);
            if (cellGap <= 0) {
                cellGap = 1;
            }
            if (pieceImages.length % columns == 0) {
                contentHeight = pieceImages.length / columns * (rowHeight + 10) + headerHeight;
            } else {
                contentHeight = pieceImages.length / columns * (rowHeight + 10) + (rowHeight + 10) + headerHeight;
            }
        }
    }

    /**
     * Repaints just this panel's rectangle straight onto the surface. It does nothing until the
     * frame counter reaches minFrames or maxFrames, and before stage 3 it calls isReady2 instead
     * of drawing. unlockCanvasAndPost runs only when lockCanvas returned a canvas, and every
     * failure is swallowed.
     */
    private void postRedraw() {
        try {
            if (TT365.surfaceView != null && (TT365.mainView.frameCounter >= TT365.mainView.minFrames || TT365.mainView.frameCounter >= TT365.mainView.maxFrames)) {
                if (TT365.mainView.stage < 3) {
                    TT365.mainView.isReady2();
                } else {
                    Canvas canvas = null;
                    boolean locked = false;
                    try {
                        canvas = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
                        if (canvas != null) {
                            locked = true;
                            draw(canvas);
                        }
                    } catch (Throwable t) {
                    }
                    if (locked) {
                        try {
                            TT365.mainView.holder.unlockCanvasAndPost(canvas);
                        } catch (Throwable t) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * After this the holders are null, so the released flag is what keeps draw from touching them.
     */
    public final void release() {
        released = true;
        BitmapHolder.recycle(deleteIcon);
        deleteIcon = null;
        if (pieceImages != null) {
            for (int i = 0; i < pieceImages.length; i++) {
                BitmapHolder.recycle(pieceImages[i]);
                pieceImages[i] = null;
            }
        }
    }

    /**
     * Queues a type 1 event with the point and the milliseconds since the press, but only while
     * the current press may scroll.
     */
    public final void postPressEvent(int x, int y) {
        if (scrolling) {
            Layout scrollEvent = new Layout();
            scrollEvent.flags = 1;
            scrollEvent.left = x;
            scrollEvent.top = y;
            scrollEvent.index = (int) (System.currentTimeMillis() - startTime);
            TT365.touchDispatcher.enqueue(scrollEvent);
        }
    }

    /**
     * Only marks the layout dirty; sizes are recomputed on the next draw, and unchanged bounds
     * keep the current layout.
     */
    public final void setBounds(int l, int t, int w, int h) {
        if (bounds.left != l || bounds.top != t || bounds.width != w || bounds.height != h) {
            bounds.left = l;
            bounds.top = t;
            bounds.width = w;
            bounds.height = h;
            layoutDirty = true;
        }
    }

    public final void draw(Canvas canvas) {
        if (!released) {
            if (layoutDirty) {
                layout();
            }
            // Drawing starts and ends with the clip reset to the whole screen; in between it is
            // narrowed to the area below the title so scrolled rows cannot cover the title bar.
            canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            Paint paint = ChatLayout.getPaintBelow1();
            Paint borderPaint = ChatLayout.getPaintBelow2();
            Paint textPaint = ChatLayout.paints[textSizeIndex];

            // 绘制标题
            borderPaint.setARGB(255, 0, 132, 132);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + titleHeight, borderPaint);
            borderPaint.setARGB(255, 0, 0, 0);
            canvas.drawText("请选择棋子", bounds.left + 5, bounds.top + (titleHeight + ChatLayout.ascentBelow2) / 2, borderPaint);

            // 绘制窗口
            borderPaint.setARGB(255, 64, 64, 64);
            canvas.drawRect(bounds.left, bounds.top + titleHeight, bounds.left + bounds.width, bounds.top + bounds.height, borderPaint);

            // Top of the first slot row; a negative scrollOffset moves rows up.
            int rowTop = scrollOffset + bounds.top + titleHeight + headerHeight;
            int index = 0;
            canvas.clipRect(bounds.left, bounds.top + titleHeight, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

            // The button is drawn at its scrolled position, and its top is then restored for hit
            // testing.
            int sourceTop = customItem.top;
            customItem.top = scrollOffset + customItem.top;
            customItem.draw(canvas);
            customItem.top = sourceTop;

            do {
                // A row whose bottom lies above titleHeight is skipped whole, with index advanced
                // by one row so the next row starts at the right slot.
                if (rowHeight + rowTop < titleHeight) {
                    index += columns;
                } else {
                    int cellLeft = bounds.left + cellGap;
                    for (int col = 0; col < columns; col++) {
                        if (index >= pieceImages.length) {
                            break;
                        }
                        paint.setARGB(255, 255, 255, 255);
                        canvas.drawRect(cellLeft, rowTop, cellLeft + cellWidth, rowTop + cellHeight, paint);

                        // The image box is centered in the cell; with the sizes above it is 228 by
                        // 114 inside a 232 pixel cell.
                        int imageLeft = (cellWidth - thumbHeight * 2) / 2 + cellLeft;
                        int imageTop = (cellHeight - thumbHeight) / 2 + rowTop;
                        pieceImages[index].drawable.setBounds(imageLeft, imageTop, imageLeft + thumbHeight * 2, imageTop + thumbHeight);
                        pieceImages[index].drawable.draw(canvas);

                        // The delete icon sits under the cell's right edge, max(lineHeightBelow1,
                        // 14) pixels square, and turns darker green while it is pressed.
                        if (index > 0 && (deleteIndex == index || focusIndex == index)) {
                            int deleteSize = ChatLayout.lineHeightBelow1;
                            if (deleteSize < 14) {
                                deleteSize = 14;
                            }
                            paint.setARGB(255, 0, 255, 0);
                            if (deleteIndex == index) {
                                paint.setARGB(255, 0, 128, 0);
                            }
                            int deleteLeft = cellLeft + cellWidth - 1 - deleteSize - 1;
                            int deleteTop = rowTop + cellHeight + 2;
                            canvas.drawRect(deleteLeft, deleteTop, cellLeft + cellWidth - 1 - 1, deleteTop + deleteSize, paint);
                            deleteIcon.drawable.setBounds(deleteLeft, deleteTop, cellLeft + cellWidth - 1 - 1, deleteTop + deleteSize);
                            deleteIcon.drawable.draw(canvas);
                        }

                        // The blue focus outline wins over the red outline of the last tapped
                        // slot.
                        if (focusIndex == index) {
                            borderPaint.setARGB(255, 0, 0, 255);
                            borderPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawRect(cellLeft - 2, rowTop - 2, cellLeft + cellWidth + 2, rowTop + cellHeight + 2, borderPaint);
                            borderPaint.setStyle(Paint.Style.FILL);
                        } else if (pressIndex == index) {
                            borderPaint.setARGB(255, 255, 0, 0);
                            borderPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawRect(cellLeft - 2, rowTop - 2, cellLeft + cellWidth + 2, rowTop + cellHeight + 2, borderPaint);
                            borderPaint.setStyle(Paint.Style.FILL);
                        }

                        textPaint.setARGB(255, 0, 128, 192);
                        // Label shows the stored size, 62x31 for the default image and the bitmap
                        // size for files.
                        String label = "" + pieceWidths[index] + "x" + pieceHeights[index];
                        canvas.drawText(label, cellLeft + (cellWidth - textPaint.measureText(label)) / 2f, rowTop + cellHeight + 4 + ChatLayout.ascents[textSizeIndex], textPaint);

                        cellLeft += cellWidth + cellGap;
                        index++;
                    }
                }
                // Each slot row is rowHeight plus 10 pixels tall; the loop stops past the bottom
                // edge or after the last slot.
                rowTop += 10 + rowHeight;
            } while (rowTop < bounds.top + bounds.height && index < pieceImages.length);

            // 绘制右侧提示块
            if ((bounds.height - titleHeight < contentHeight || (0 - scrollOffset) > 0) && contentHeight > 0) {
                // The thumb is scaled by view height over content height: view 400, content 1000
                // and offset -300 give a thumb 120 pixels down and 160 tall.
                int thumbTop = bounds.top + titleHeight + (0 - scrollOffset) * (bounds.height - titleHeight) / contentHeight;
                int thumbHeight = (bounds.height - titleHeight) * (bounds.height - titleHeight) / contentHeight;
                int thumbWidth = TT365.getColumnCount();
                borderPaint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
                canvas.drawRect(bounds.left + bounds.width - 1 - thumbWidth, thumbTop, bounds.left + bounds.width - 1, thumbTop + thumbHeight, borderPaint);
            }

            canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        }
    }

    /**
     * Scrolls only during a press that allowed it, and only once the finger has moved lineHeight
     * pixels vertically from the press; after the first step every move applies. The offset is
     * clamped between view height minus contentHeight and 0, so view 400 and content 1000 allow
     * -600 to 0. A change cancels a pending button press, so its release opens no dialog.
     */
    @Override
    public final void onDrag(Layout event) {
        boolean needDraw = false;
        if (scrolling) {
            int dy = event.top - lastTouchY;
            if (dy < 0) {
                dy = 0 - dy;
            }
            // 拖动超过一行高度后才开始滚动
            if (scrollMoved || dy >= ChatLayout.lineHeight) {
                int newOffset = scrollOffset + event.top - lastTouchY;
                if (bounds.height - titleHeight - newOffset > contentHeight) {
                    newOffset = bounds.height - titleHeight - contentHeight;
                }
                if (newOffset > 0) {
                    newOffset = 0;
                }
                if (scrollOffset != newOffset) {
                    scrollOffset = newOffset;
                    scrollMoved = true;
                    if (customItem.disabled) {
                        customItem.disabled = false;
                    }
                    needDraw = true;
                }
                // The reference point moves only once the threshold has been passed, so small
                // moves add up toward it.
                lastTouchX = event.left;
                lastTouchY = event.top;
            }
        }
        if (needDraw) {
            postRedraw();
        }
    }

    public final void onTouchDown(int x, int y) {
        touchDown = true;
        startTime = System.currentTimeMillis();
        lastTouchX = x;
        lastTouchY = y;

        scrolling = false;
        scrollMoved = false;
        // Button bounds are stored unscrolled, so y is shifted back by scrollOffset; a press here
        // only marks the button and leaves the grid state as it was.
        if (customItem.containsPoint(x, y - scrollOffset)) {
            customItem.disabled = true;
            customItem.drawToSurface();
        } else {
            int oldFocus = focusIndex;
            int oldDelete = deleteIndex;
            focusIndex = -1;
            deleteIndex = -1;
            // Integer division truncates toward zero, so a point just above the grid yields row 0;
            // the cellY check then rejects it.
            int row = (y - bounds.top - scrollOffset - titleHeight - headerHeight) / (rowHeight + 10);
            int col = (x - bounds.left - cellGap) / (cellWidth + cellGap);
            int cellX = bounds.left + cellGap + (cellWidth + cellGap) * col;
            int cellY = bounds.top + scrollOffset + titleHeight + headerHeight + (rowHeight + 10) * row;
            if (x >= cellX && x < cellX + cellWidth) {
                if (y >= cellY && y < cellY + rowHeight + 10) {
                    int index = col + row * columns;
                    if (index >= 0 && index < pieceImages.length) {
                        // The upper cellHeight pixels of a slot are the thumbnail; the lower part
                        // holds the label and the delete icon.
                        if (y < cellY + cellHeight) {
                            focusIndex = index;
                        } else {
                            int deleteSize = ChatLayout.lineHeightBelow1;
                            if (deleteSize < 14) {
                                deleteSize = 14;
                            }
                            // The delete zone is the rightmost deleteSize + 2 pixels of the cell,
                            // from the cell bottom down to deleteSize + 2 pixels below it.
                            if (index > 0 && x > cellX + cellWidth - 2 - deleteSize && y < cellY + cellHeight + 2 + deleteSize) {
                                deleteIndex = index;
                            }
                        }
                    }
                }
            }

            if (oldFocus != focusIndex || oldDelete != deleteIndex) {
                postRedraw();
            }
        }

        // Scrolling is allowed only when there is something to scroll to.
        if (bounds.height - titleHeight < contentHeight || 0 - scrollOffset > 0) {
            scrolling = true;
        }

        TT365.touchDispatcher.reset(this);
    }

    /**
     * Ends a press. A press that scrolled selects nothing. A press on the custom button shows a
     * dialog only if the release is still inside it. Otherwise the release point is hit-tested
     * again and compared with the press.
     */
    @Override
    public final void onRelease(Layout event) {
        // 释放鼠标
        try {
            touchDown = false;
            // Read before clearing, since the decision below depends on it.
            boolean isMoved = scrollMoved;
            scrolling = false;
            scrollMoved = false;
            if (!isMoved) {
                int x = event.left;
                int y = event.top;
                if (customItem.disabled) {
                    customItem.disabled = false;
                    customItem.drawToSurface();
                    if (customItem.containsPoint(x, y - scrollOffset)) {
                        TT365.mainView.showDialog("本功能暂不支持！", 0, null);
                    }
                } else {
                    int oldFocus = focusIndex;
                    int oldDelete = deleteIndex;
                    focusIndex = -1;
                    deleteIndex = -1;
                    // Same hit test as onTouchDown, applied to the release point.
                    int row = (y - bounds.top - scrollOffset - titleHeight - headerHeight) / (rowHeight + 10);
                    int col = (x - bounds.left - cellGap) / (cellWidth + cellGap);
                    int cellX = bounds.left + cellGap + (cellWidth + cellGap) * col;
                    int cellY = bounds.top + scrollOffset + titleHeight + headerHeight + (rowHeight + 10) * row;
                    int downFocus = -1;
                    int downDelete = -1;
                    if (x >= cellX && x < cellX + cellWidth) {
                        if (y >= cellY && y < cellY + rowHeight + 10) {
                            int index = col + row * columns;
                            if (index >= 0 && index < pieceImages.length) {
                                if (y < cellY + cellHeight) {
                                    downFocus = index;
                                } else {
                                    int deleteSize = ChatLayout.lineHeightBelow1;
                                    if (deleteSize < 14) {
                                        deleteSize = 14;
                                    }
                                    if (index > 0 && x > cellX + cellWidth - 2 - deleteSize && y < cellY + cellHeight + 2 + deleteSize) {
                                        downDelete = index;
                                    }
                                }
                            }
                        }
                    }
                    // A tap counts only when press and release land on the same thumbnail;
                    // pressIndex then keeps that slot.
                    if (oldFocus != -1 && oldFocus == downFocus) {
                        pressIndex = downFocus;
                    }
                    // Redraw whenever a highlight may have changed, including the new pressed
                    // outline.
                    if (oldFocus != -1 || pressIndex != -1 || oldDelete != -1) {
                        postRedraw();
                    }
                    if (oldDelete == -1 || oldDelete != downDelete) {
                        if (oldFocus != -1 && oldFocus == downFocus) {
                            // The sink gets the bitmap, the stored size and where the image came
                            // from.
                            if (pieceSink != null) {
                                ImageInfo imageItem = new ImageInfo();
                                imageItem.frames = new AnimatedImage(pieceImages[pressIndex]);
                                imageItem.width = pieceWidths[pressIndex];
                                imageItem.height = pieceHeights[pressIndex];
                                // Slot 0 is named by its asset path, matching the one used in the
                                // constructor; other slots pass their file.
                                if (pressIndex <= 0) {
                                    imageItem.fileName = "hbq/iimages/qz" + (pressIndex + 1) + ".png";
                                } else {
                                    imageItem.file = pieceFiles[pressIndex - 1];
                                }
                                pieceSink.onImageLoaded(imageItem, 1, 100, true);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure while handling the release is printed and the press ends without
            // selection.
            t.printStackTrace();
        }
    }

    /**
     * Queues a type 2 event with the point and the milliseconds since the press; unlike
     * postPressEvent it is sent whether or not the press scrolled.
     */
    public final void postReleaseEvent(int x, int y) {
        try {
            Layout releaseEvent = new Layout();
            releaseEvent.flags = 2;
            releaseEvent.left = x;
            releaseEvent.top = y;
            releaseEvent.index = (int) (System.currentTimeMillis() - startTime);
            TT365.touchDispatcher.enqueue(releaseEvent);
        } catch (Throwable t) {
        }
    }
}
