/*
 * Shows a scrollable grid of piece images the user can pick from, under a header strip and a
 * button cell. The board draws itself directly onto the shared surface, either when the owner
 * calls draw or through redraw after its own state changes. A press records the touched cell, and
 * moves are queued through TT365.eventHandler and come back to onDrag to scroll the list. A
 * release on the same cell that was pressed confirms that piece and hands it to taskQueue as an
 * ImageInfo. Layout values are recomputed lazily in draw whenever layoutDirty is set, so setBounds
 * must be followed by a draw before hit tests use the new geometry.
 */
package com.tt365.chess.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.MenuListener;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.CellView;
import com.tt365.filetree.BoardListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;

public final class ChessBoard implements MenuListener, ScrollListener {
    /**
     * Index into ChatLayout.paints for the size labels under each cell. It is static, so every
     * board shares the value last chosen by a layout pass.
     */
    public static int paintIndex = 5;
    public Frame bounds;
    public int titleHeight;
    public boolean pressed;
    public CellView titleBar;
    public boolean canScroll;
    public boolean scrolled;
    public int scrollOffset;
    public boolean layoutDirty;
    public int cellSpacing;
    public int cellWidth;
    public int cellHeight;
    public int rowHeight;
    public int pieceUnit;
    public int columns;
    public int listTop;
    public int contentHeight;
    /**
     * These three hold a piece index, or -1 for none. blueIndex is the cell under the current
     * press, redIndex the confirmed pick, and actionIndex a press on the small square under a
     * custom piece.
     */
    public int redIndex;
    public int blueIndex;
    public int actionIndex;
    public BitmapHolder actionPiece;
    /**
     * Image list, parallel to widths and heights. The first 28 entries come from bundled assets,
     * and entry i from 28 up pairs with imageFiles[i - 28].
     */
    public BitmapHolder[] pieces;
    public int[] widths;
    public int[] heights;
    public File[] imageFiles;
    public int lastTouchX;
    public int lastTouchY;
    public long touchStartTime;
    public BoardListener taskQueue;
    public boolean released;

    // 直接在表面上重绘本区域
    private void redraw() {
        // Every failure is swallowed, so a redraw that cannot reach the surface is skipped without
        // notice.
        try {
            if (TT365.surfaceView == null)
                return;
            // Drawing starts only once the main view's frame counter has reached either its
            // minimum or its maximum.
            if (TT365.mainView.frameCounter >= TT365.mainView.minFrames || TT365.mainView.frameCounter >= TT365.mainView.maxFrames) {
                // Below stage 3 the board does not draw itself and hands off to the main view
                // instead.
                if (TT365.mainView.stage >= 3) {
                    boolean preparedCanvas = false;
                    Canvas canvas = null;
                    try {
                        // Only this board's rectangle is locked, so the rest of the surface keeps
                        // its pixels.
                        canvas = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
                        if (canvas != null)
                            preparedCanvas = true;
                        else
                            preparedCanvas = false;
                    } catch (Throwable ex) {
                        preparedCanvas = false;
                    }
                    // unlockCanvasAndPost is only reached with a canvas that was actually locked,
                    // and it still runs when draw throws, so the lock is always released.
                    if (preparedCanvas) {
                        try {
                            draw(canvas);
                        } catch (Throwable ex) {
                        }
                        try {
                            TT365.mainView.holder.unlockCanvasAndPost(canvas);
                        } catch (Throwable ex) {
                        }
                    }
                } else {
                    TT365.mainView.isReady2();
                    return;
                }
            }
        } catch (Throwable ex) {
        }
    }

    public ChessBoard() {
    }

    /**
     * Sets released first so that a later draw returns at once instead of touching the bitmaps
     * that are recycled here.
     */
    public final void release() {
        released = true;
        BitmapHolder.recycle(actionPiece);
        actionPiece = null;
        if (pieces != null) {
            for (int i = 0; i < pieces.length; ++i) {
                BitmapHolder.recycle(pieces[i]);
                pieces[i] = null;
            }
        }
    }

    /**
     * Only queues a move event while a press has enabled scrolling; the queued event is handled
     * later by onDrag.
     */
    public final void sendDrag(int x, int y) {
        if (canScroll) {
            Layout e = new Layout();
            e.flags = 1;
            e.left = x;
            e.top = y;
            // The event index carries the milliseconds elapsed since touchStartTime.
            e.index = (int)(System.currentTimeMillis() - touchStartTime);
            TT365.eventHandler.enqueue(e);
            return;
        }
    }

    /**
     * Only a real change marks the layout dirty, so resending the same bounds costs no relayout.
     */
    public final void setBounds(int x, int y, int w, int h) {
        if (bounds.left != x || bounds.top != y || bounds.width != w || bounds.height != h) {
            bounds.left = x;
            bounds.top = y;
            bounds.width = w;
            bounds.height = h;
            layoutDirty = true;
            return;
        }
    }

    /**
     * Relayouts if needed, then paints the header, the button, the visible rows of cells with
     * their highlights and labels, and a scroll thumb. Each clip set here is replaced by the full
     * screen on exit.
     */
    public final void draw(Canvas canvas) {
        int x, y;
        if (released) {
            return;
        }
        if (layoutDirty) {
            if (layoutDirty) {
                layoutDirty = false;
                // The gap is a third of the line height, with a floor of 10 pixels.
                cellSpacing = ChatLayout.lineHeight / 3;
                if (cellSpacing < 10) {
                    cellSpacing = 10;
                }
                // A cell is about a third of the screen wide and is rounded down to a multiple of
                // 7 plus a 4-pixel border. Each image is 7 units wide and 2 high. For example, a
                // screen 1080 wide with a gap of 10 gives 348, so pieceUnit is 49 and cellWidth
                // becomes 347.
                cellWidth = ChatLayout.screenWidth / 3 - cellSpacing - 2;
                pieceUnit = cellWidth / 7;
                cellWidth = pieceUnit * 7 + 4;
                // Small screens get the 96-pixel minimum instead. Rounding then gives pieceUnit
                // 13, so cellWidth comes out at 95.
                if (cellWidth < 96) {
                    cellWidth = 96;
                    pieceUnit = cellWidth / 7;
                    cellWidth = pieceUnit * 7 + 4;
                }
                // The cell height fits the 2-unit image plus the border, and a row adds room for
                // the size label below it.
                cellHeight = pieceUnit * 2 + 4;
                rowHeight = cellHeight + 2 + ChatLayout.lineHeightBelow1;
                // Picks the paint whose text "200x200" fits in two fifths of the cell width.
                paintIndex = ChatLayout.fitTextIndex("200x200", (cellWidth * 2) / 5, 1);
                titleHeight = 6 + ChatLayout.lineHeightBelow2;
                int tw = (int)ChatLayout.getPaintBelow2().measureText("自制棋子");
                tw += 12;
                int th = 8 + ChatLayout.lineHeightBelow2;
                // Despite their names, sx is the vertical position, 10 pixels under the header,
                // and sy is the horizontally centered x. The first argument of titleBar.setBounds
                // takes the x.
                int sx = bounds.top + titleHeight + 10;
                int sy = bounds.left + (bounds.width - tw) / 2;
                titleBar.paintSlot = ChatLayout.indexBelow2;
                titleBar.setBounds(sy, sx, tw, th);
                // The list starts below the button, with 30 pixels of padding under it.
                listTop = th + 10 + 20;
                int frameWidth = bounds.width;
                // The first pass fits as many cells with minimum gaps as the width allows, never
                // fewer than one.
                columns = frameWidth / (cellWidth + cellSpacing);
                if (columns <= 0) {
                    columns = 1;
                }
                // The row count is rounded up, so a partial last row still takes a full row. For
                // example, 40 pieces in 3 columns need 14 rows, so the height is 14 * (rowHeight +
                // 10) + listTop.
                int layoutH = pieces.length / columns;
                layoutH = pieces.length % columns != 0 ? layoutH + 1 : layoutH;
                layoutH = layoutH * (rowHeight + 10) + listTop;
                contentHeight = layoutH;
                // When all content fits below the header, any old scroll is dropped.
                if (bounds.height - titleHeight >= contentHeight) {
                    scrollOffset = 0;
                }
                columns = frameWidth / (cellWidth + cellSpacing);
                if (columns <= 0) {
                    columns = 1;
                }
                // The leftover width is spread evenly over columns + 1 gaps. For example, 1080 - 3
                // * 347 = 39 leaves a gap of 9. The height is then recomputed with the final
                // column count.
                cellSpacing = (frameWidth - columns * cellWidth) / (columns + 1);
                if (cellSpacing <= 0) {
                    cellSpacing = 1;
                }
                layoutH = pieces.length / columns;
                layoutH = pieces.length % columns != 0 ? layoutH + 1 : layoutH;
                layoutH = layoutH * (rowHeight + 10) + listTop;
                contentHeight = layoutH;
            }
        }
        // REPLACE clears any clip left by an earlier caller before the header is painted.
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        Paint paint = ChatLayout.getPaintBelow1();
        Paint p2 = ChatLayout.getPaintBelow2();
        // p2 is recolored many times below and always set back to FILL after a stroke, because
        // later fills rely on that style.
        Paint p3 = ChatLayout.paints[paintIndex];
        p2.setARGB(255, 0, 132, 132);
        canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + titleHeight, p2);
        p2.setARGB(255, 0, 0, 0);
        canvas.drawText("请选择棋子", bounds.left + 5, bounds.top + (titleHeight + ChatLayout.ascentBelow2) / 2, p2);
        p2.setARGB(255, 64, 64, 64);
        canvas.drawRect(bounds.left, bounds.top + titleHeight, bounds.left + bounds.width, bounds.top + bounds.height, p2);
        int listX = bounds.left;
        // scrollOffset is 0 or negative, so scrolling moves the list up.
        int listY = bounds.top + titleHeight + scrollOffset + listTop;
        int index = 0;
        canvas.clipRect(bounds.left, bounds.top + titleHeight, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);
        int k = titleBar.top;
        // The title bar scrolls with the list only while drawing. Its stored top is restored, so
        // hit tests shift the touch point by the scroll offset.
        titleBar.top = titleBar.top + scrollOffset;
        titleBar.draw(canvas);
        titleBar.top = k;
        do {
            // A row whose bottom lies above titleHeight is skipped. Only index is advanced, by a
            // full row, so the cells that follow keep their positions.
            if (listY + rowHeight < titleHeight) {
                index += columns;
            } else {
                x = listX + cellSpacing;
                // The column loop also stops at the end of the list, so a partial last row draws
                // only its real cells.
                for (int col = 0; col < columns && index < pieces.length; ++col) {
                    paint.setARGB(255, 255, 255, 255);
                    canvas.drawRect(x, listY, x + cellWidth, listY + cellHeight, paint);
                    // Centers the 7:2 image inside the cell's border.
                    int imgX = x + (cellWidth - pieceUnit * 7) / 2;
                    int imgY = listY + (cellHeight - pieceUnit * 2) / 2;
                    pieces[index].drawable.setBounds(imgX, imgY, imgX + pieceUnit * 7, imgY + pieceUnit * 2);
                    pieces[index].drawable.draw(canvas);
                    // The small square under the right edge of a cell appears only for custom
                    // pieces, from index 28 up, and only while that cell is pressed. It is darker
                    // green when the square itself was hit.
                    if (index >= 28 && (actionIndex == index || blueIndex == index)) {
                        int dim = ChatLayout.lineHeightBelow1;
                        if (dim < 14) {
                            dim = 14;
                        }
                        paint.setARGB(255, 0, 255, 0);
                        if (actionIndex == index) {
                            paint.setARGB(255, 0, 128, 0);
                        }
                        canvas.drawRect(x + cellWidth - 1 - dim - 1, listY + cellHeight + 2, x + cellWidth - 1 - 1, listY + cellHeight + 2 + dim, paint);
                        actionPiece.drawable.setBounds(x + cellWidth - 1 - dim - 1, listY + cellHeight + 2, x + cellWidth - 1 - 1, listY + cellHeight + 2 + dim);
                        actionPiece.drawable.draw(canvas);
                    }
                    // A blue frame for the pressed cell takes precedence over the red frame for
                    // the confirmed pick.
                    if (blueIndex == index) {
                        p2.setARGB(255, 0, 0, 255);
                        p2.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(x - 2, listY - 2, x + cellWidth + 2, listY + cellHeight + 2, p2);
                        p2.setStyle(Paint.Style.FILL);
                    } else if (redIndex == index) {
                        p2.setARGB(255, 255, 0, 0);
                        p2.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(x - 2, listY - 2, x + cellWidth + 2, listY + cellHeight + 2, p2);
                        p2.setStyle(Paint.Style.FILL);
                    }
                    p3.setARGB(255, 0, 128, 192);
                    String size = widths[index] + "x" + heights[index];
                    // Writes each piece's pixel size, centered under its cell, such as "200x200".
                    canvas.drawText(size, x + (cellWidth - p3.measureText(size)) / 2.0F, listY + cellHeight + 4 + ChatLayout.ascents[paintIndex], p3);
                    x += cellWidth + cellSpacing;
                    ++index;
                }
                if (index >= pieces.length) {
                    break;
                }
            }
            listY += rowHeight + 10;
        } while (listY < bounds.top + bounds.height);

        // The thumb shows only when there is content to scroll, or when the list is still offset.
        if ((bounds.height - titleHeight < contentHeight || scrollOffset < 0) && contentHeight > 0) {
            int trackX = 0;
            int trackY = bounds.top + titleHeight;
            // The thumb is placed in proportion to the scroll, and its length is the visible
            // fraction of the track. For example, with 500 pixels visible, 1000 of content and an
            // offset of -250, the thumb starts 125 pixels down and is 250 long. Its width comes
            // from TT365.getColumnCount().
            int trackWidth = (bounds.height - titleHeight) * (trackX - scrollOffset) / contentHeight + trackY;
            x = (bounds.height - titleHeight) * (bounds.height - titleHeight) / contentHeight;
            y = TT365.getColumnCount();
            p2.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
            canvas.drawRect(bounds.left + bounds.width - 1 - y, trackWidth, bounds.left + bounds.width - 1, trackWidth + x, p2);
        }
        // Restores the full-screen clip so that later drawing on this canvas is not cut to the
        // list area.
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
    }

    @Override
    public final void onDrag(Layout e) {
        // A move counts as a scroll only after it has gone a full line height from the press.
        // After that, every move scrolls.
        if (canScroll) {
            boolean update = false;
            int k = e.top - lastTouchY;
            if (k < 0) {
                k = 0 - k;
            }
            // lastTouchY is updated only past the threshold, so the threshold is measured from the
            // press point and not from each move.
            if (scrolled || k >= ChatLayout.lineHeight) {
                k = scrollOffset + e.top - lastTouchY;
                // The offset is clamped between visible height minus content height and 0. For
                // example, with 500 visible and 800 of content, it stays in [-300, 0].
                if (bounds.height - titleHeight - k > contentHeight) {
                    k = bounds.height - titleHeight - contentHeight;
                }
                if (k > 0) {
                    k = 0;
                }
                if (scrollOffset != k) {
                    scrollOffset = k;
                    scrolled = true;
                    // Once the list scrolls, the button's pressed look is cleared, so onRelease
                    // will not treat the gesture as a button tap.
                    if (titleBar.disabled) {
                        titleBar.disabled = false;
                    }
                    update = true;
                }
                // lastTouchX and lastTouchY are also updated when the clamped offset did not
                // change, so a drag held against the end does not build up a jump.
                lastTouchX = e.left;
                lastTouchY = e.top;
            }
            if (update) {
                redraw();
                return;
            }
        }
    }

    /**
     * Records the press, redraws only if the highlight changed, and enables scrolling only when
     * there is something to scroll.
     */
    public final void onTouchDown(int x, int y) {
        pressed = true;
        lastTouchX = x;
        lastTouchY = y;
        canScroll = false;
        scrolled = false;
        // The button's stored top excludes the scroll, so the touch y is shifted back by
        // scrollOffset before testing it.
        if (titleBar.containsPoint(x, y - scrollOffset)) {
            titleBar.disabled = true;
            titleBar.drawToSurface();
        } else {
            int oldSel = blueIndex;
            int oldAction = actionIndex;
            blueIndex = -1;
            actionIndex = -1;
            // Row and column come from integer division, which truncates toward zero. A point just
            // above or left of the grid can therefore map to row or column 0, but the rectangle
            // test below rejects it.
            int r = (y - bounds.top - scrollOffset - titleHeight - listTop) / (rowHeight + 10);
            int c = (x - bounds.left - cellSpacing) / (cellWidth + cellSpacing);
            int cx = bounds.left + cellSpacing + (cellWidth + cellSpacing) * c;
            int cy = bounds.top + scrollOffset + titleHeight + listTop + (rowHeight + 10) * r;
            // The hit area covers the cell plus the label band and the spacing under it.
            // Horizontal gaps between cells hit nothing.
            if (x >= cx && x < cx + cellWidth && y >= cy && y < cy + rowHeight + 10) {
                int index = r * columns + c;
                if (index >= 0 && index < pieces.length) {
                    // The upper part, over the image, selects the piece. In the band below it,
                    // only the small square of a custom piece counts.
                    if (y < cy + cellHeight) {
                        blueIndex = index;
                    } else {
                        int dim = ChatLayout.lineHeightBelow1;
                        if (dim < 14) {
                            dim = 14;
                        }
                        // Uses the same index floor of 28 and the same square size, with a
                        // 14-pixel minimum, as draw.
                        if (index >= 28 && x > cx + cellWidth - 2 - dim && y < cy + cellHeight + 2 + dim) {
                            actionIndex = index;
                        }
                    }
                }
            }
            if (oldSel != blueIndex || oldAction != actionIndex) {
                redraw();
            }
        }
        // Scrolling is allowed when content overflows, or when an offset remains to be undone.
        if (bounds.height - titleHeight < contentHeight || scrollOffset < 0) {
            canScroll = true;
        }
        TT365.eventHandler.reset(this);
    }

    @Override
    public final void onRelease(Layout e) {
        // Any exception is printed and the release is dropped.
        try {
            pressed = false;
            boolean dragged = scrolled;
            canScroll = false;
            scrolled = false;
            // A release that ended a scroll selects nothing.
            if (!dragged) {
                int k = e.left;
                int l = e.top;
                // A release after pressing the button restores its look and shows a "not
                // supported" dialog, but only when the finger is still on it.
                if (titleBar.disabled) {
                    titleBar.disabled = false;
                    titleBar.drawToSurface();
                    if (titleBar.containsPoint(k, l - scrollOffset)) {
                        TT365.mainView.showDialog("本功能暂不支持！", 0, null);
                    }
                } else {
                    int oldSel = blueIndex;
                    int oldAction = actionIndex;
                    blueIndex = -1;
                    actionIndex = -1;
                    // Uses the same hit test as onTouchDown, with the release point.
                    int r = (l - bounds.top - scrollOffset - titleHeight - listTop) / (rowHeight + 10);
                    int c = (k - bounds.left - cellSpacing) / (cellWidth + cellSpacing);
                    int cx = bounds.left + cellSpacing + (cellWidth + cellSpacing) * c;
                    int cy = bounds.top + scrollOffset + titleHeight + listTop + (rowHeight + 10) * r;
                    int index = -1;
                    int newSel = -1;
                    int newAction = -1;
                    if (k >= cx && k < cx + cellWidth && l >= cy && l < cy + rowHeight + 10) {
                        index = r * columns + c;
                        if (index >= 0 && index < pieces.length) {
                            if (l < cy + cellHeight) {
                                newSel = index;
                            } else {
                                int dim = ChatLayout.lineHeightBelow1;
                                if (dim < 14) {
                                    dim = 14;
                                }
                                if (index >= 28 && k > cx + cellWidth - 2 - dim && l < cy + cellHeight + 2 + dim) {
                                    newAction = index;
                                }
                            }
                        }
                    }
                    // Pressing and releasing on the same image confirms that piece as redIndex. A
                    // release elsewhere leaves the earlier pick as it was.
                    if (oldSel != -1 && oldSel == newSel) {
                        redIndex = newSel;
                    }
                    // blueIndex and actionIndex are already cleared, so a redraw removes the press
                    // highlight and shows the red frame.
                    if (oldSel != -1 || redIndex != -1 || oldAction != -1) {
                        redraw();
                    }
                    if (oldAction == -1 || oldAction != newAction) {
                        // The confirmed piece is delivered only when press and release hit the
                        // same image and a listener is set. A release on the action square does
                        // not deliver.
                        if (oldSel != -1 && oldSel == newSel && taskQueue != null) {
                            ImageInfo item = new ImageInfo();
                            item.frames = new AnimatedImage(pieces[redIndex]);
                            item.width = widths[redIndex];
                            item.height = heights[redIndex];
                            // Bundled pieces use an asset path numbered from 1; for example, index
                            // 0 gives "qz1.png". Custom pieces use their file; for example, index
                            // 30 uses imageFiles[2].
                            if (redIndex < 28) {
                                item.fileName = "tiaoqi/iimages/qz" + (redIndex + 1) + ".png";
                            } else {
                                item.file = imageFiles[redIndex - 28];
                            }
                            taskQueue.onImageLoaded(item, 1, 100, true);
                        }
                    }
                }
            }
            return;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues a click event like sendDrag does, but with flags 2, and swallows any failure.
     */
    public final void sendClick(int x, int y) {
        try {
            Layout e = new Layout();
            e.flags = 2;
            e.left = x;
            e.top = y;
            e.index = (int)(System.currentTimeMillis() - touchStartTime);
            TT365.eventHandler.enqueue(e);
        } catch (Throwable ex) {
        }
    }
}
