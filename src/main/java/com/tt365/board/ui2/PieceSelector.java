/*
 * Shows a scrollable grid of chess piece images to pick from: 28 built-in pieces from the assets
 * plus every file found under the data directory's cchess/qizis folder. The constructor loads all
 * bitmaps and computes the layout. setBounds marks the layout dirty, and onDraw recomputes it
 * lazily before painting. Touch input goes through onTouchDown, onDrag and onRelease. These share
 * scrollOffset, focusIndex, deleteIndex and pressedIndex. A release on the same image that was
 * pressed sends an ImageInfo to the listener. release() recycles the bitmaps and sets released,
 * after which onDraw does nothing.
 */
package com.tt365.board.ui2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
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

public final class PieceSelector implements BoardCallback, ScrollListener {
    /**
     * Marks the layout dirty only when a value actually changes, so repeated calls with the same
     * frame keep the cached geometry; no redraw is triggered here, the new layout appears on the
     * next onDraw.
     */
    public final void setBounds(int x, int y, int w, int h) {
        if (bounds.left != x || bounds.top != y || bounds.width != w || bounds.height != h) {
            bounds.left = x;
            bounds.top = y;
            bounds.width = w;
            bounds.height = h;
            layoutDirty = true;
        }
    }

    /**
     * Derives all cell geometry from ChatLayout metrics. Example: screenWidth 720 and lineHeight
     * 36 give columnGap 12, cellWidth 240-12-2=226, unitSize 32, then cellWidth 228 and cellHeight
     * 68.
     */
    private void layout() {
        if (layoutDirty) {
            layoutDirty = false;

            columnGap = ChatLayout.lineHeight / 3;

            if (columnGap < 10) {
                columnGap = 10;
            }

            // A cell is sized near a third of the screen; it is then rounded down to 7 units plus
            // a 4 px border so a 7:2 image fits with 2 px on each side.
            cellWidth = ChatLayout.screenWidth / 3 - columnGap - 2;

            unitSize = cellWidth / 7;

            cellWidth = 7 * unitSize + 4;

            // With the floor of 96 the rounding yields unitSize 13 and a final cellWidth of 95.
            if (cellWidth < 96) {
                cellWidth = 96;
                unitSize = cellWidth / 7;
                cellWidth = 7 * unitSize + 4;
            }

            cellHeight = 2 * unitSize + 4;
            rowPitch = cellHeight + 2 + ChatLayout.lineHeightBelow1;

            // Picks the font index whose text fits the widest expected size label into two fifths
            // of a cell; the field is static, so every instance shares the result.
            fontIndex = ChatLayout.fitTextIndex("200x200", 2 * cellWidth / 5, 1);

            titleHeight = 6 + ChatLayout.lineHeightBelow2;

            // The custom button is as wide as its text plus 12 px padding, centred horizontally
            // and placed 10 px below the title bar; these bounds are unscrolled, and scrolling is
            // applied at draw and hit-test time.
            int w = 12 + (int) ChatLayout.getPaintBelow2().measureText("自制棋子");
            int h = 8 + ChatLayout.lineHeightBelow2;

            int y = (10 + bounds.top) + titleHeight;
            int x = bounds.left + (bounds.width - w) / 2;

            customButton.paintSlot = ChatLayout.indexBelow2;
            customButton.setBounds(x, y, w, h);

            headerHeight = 10 + h + 20;

            columns = bounds.width / (cellWidth + columnGap);

            if (columns <= 0) {
                columns = 1;
            }

            int rows = pieceImages.length / columns;

            if ((pieceImages.length % columns) != 0) {
                ++rows;
            }

            // Each grid row takes rowPitch plus a 10 px gap; the header sits above the first row.
            contentHeight = headerHeight + rows * (10 + rowPitch);

            // When all content fits below the title bar, any previous scroll is dropped so the
            // grid cannot stay shifted up.
            if ((bounds.height - titleHeight) >= contentHeight) {
                scrollOffset = 0;
            }

            columns = bounds.width / (cellWidth + columnGap);

            if (columns <= 0) {
                columns = 1;
            }

            // spread the remaining width evenly between the cells
            columnGap = bounds.width - columns * cellWidth;
            columnGap /= columns + 1;

            if (columnGap <= 0) {
                columnGap = 1;
            }

            rows = pieceImages.length / columns;

            if ((pieceImages.length % columns) != 0) {
                ++rows;
            }

            contentHeight = headerHeight + rows * (10 + rowPitch);
        }
    }

    /**
     * Paints only this selector's rectangle straight onto the main view's surface holder, outside
     * the normal draw pass. It is skipped while surfaceView is null or the frame counter has
     * reached neither minFrames nor maxFrames. Before stage 3 it calls isReady2 instead of
     * drawing. Errors are swallowed, and the canvas is posted only when the lock returned one.
     */
    private void redraw() {
        try {
            if ((TT365.surfaceView != null) && ((TT365.mainView.frameCounter >= TT365.mainView.minFrames) || (TT365.mainView.frameCounter >= TT365.mainView.maxFrames))) {
                if (TT365.mainView.stage < 3) {
                    TT365.mainView.isReady2();
                } else {
                    Canvas canvas = null;
                    boolean ok = false;

                    try {
                        canvas = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));

                        if (canvas != null) {
                            ok = true;

                            onDraw(canvas);
                        }
                    } catch (Throwable t) {
                    }

                    if (ok) {
                        try {
                            TT365.mainView.holder.unlockCanvasAndPost(canvas);
                        } catch (Throwable t2) {
                        }
                    }
                }
            }
        } catch (Throwable tt) {
        }
    }

    /**
     * Paints the title bar, the dark body, the custom button and the visible grid rows, and then a
     * scrollbar when needed. Row walking starts at the scrolled top of the grid. It stops after
     * the last piece or once a row starts below the bottom edge.
     */
    public final void onDraw(Canvas canvas) {
        if (released) {
            return;
        }

        if (layoutDirty) {
            layout();
        }

        // Replaces any clip left by earlier drawing so the title bar is painted in full.
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

        Paint paint = ChatLayout.getPaintBelow1();
        Paint textPaint = ChatLayout.getPaintBelow2();
        Paint measurePaint = ChatLayout.paints[fontIndex];

        textPaint.setARGB(255, 0, 132, 132);

        canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + titleHeight, textPaint);

        textPaint.setARGB(255, 0, 0, 0);

        canvas.drawText("请选择棋子", 5 + bounds.left, bounds.top + (titleHeight + ChatLayout.ascentBelow2) / 2, textPaint);

        textPaint.setARGB(255, 64, 64, 64);
        canvas.drawRect(bounds.left, bounds.top + titleHeight, bounds.left + bounds.width, bounds.top + bounds.height, textPaint);

        int index = 0;
        // scrollOffset is zero or negative, so rows move up as the user scrolls down.
        int y = scrollOffset + (bounds.top + titleHeight) + headerHeight;

        // Clips the rest of the drawing to the body so scrolled rows and the button cannot paint
        // over the title bar.
        canvas.clipRect(bounds.left, bounds.top + titleHeight, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

        {
            // The button's stored top is unscrolled; it is shifted only for this draw and
            // restored, so hit tests in the touch handlers can keep using y - scrollOffset.
            int oy = customButton.top;
            customButton.top += scrollOffset;
            customButton.draw(canvas);
            customButton.top = oy;
        }

        {
            while (true) {
                // Rows whose bottom lies above titleHeight are not drawn, but index still advances
                // by a full row so later rows show the right pieces.
                if (y + rowPitch >= titleHeight) {
                    int x = bounds.left + columnGap;

                    for (int column = 0; column < columns; ++column) {
                        if (index >= pieceImages.length) {
                            break;
                        }

                        paint.setARGB(255, 255, 255, 255);
                        canvas.drawRect(x, y, x + cellWidth, y + cellHeight, paint);

                        // Centres the image: since cellWidth is 7*unitSize+4 and cellHeight is
                        // 2*unitSize+4, both offsets come out at 2 px.
                        final int x2 = x + ((cellWidth - 7 * unitSize) / 2);
                        final int y2 = y + ((cellHeight - 2 * unitSize) / 2);

                        if (pieceImages[index] != null && pieceImages[index].drawable != null) {
                            pieceImages[index].drawable.setBounds(x2, y2, x2 + 7 * unitSize, y2 + 2 * unitSize);

                            pieceImages[index].drawable.draw(canvas);
                        }

                        // pieces from index 28 on are loaded from files and can be deleted
                        if (index >= 28) {
                            // The delete icon is a square of lineHeightBelow1 px, at least 14,
                            // under the cell's bottom-right corner. It appears only while the cell
                            // is focused or its delete zone is armed, and it is darker green when
                            // armed.
                            if ((deleteIndex == index) || (focusIndex == index)) {
                                int d = ChatLayout.lineHeightBelow1;

                                if (d < 14) {
                                    d = 14;
                                }

                                paint.setARGB(255, 0, 255, 0);

                                if (deleteIndex == index) {
                                    paint.setARGB(255, 0, 128, 0);
                                }

                                canvas.drawRect(x + cellWidth - 1 - d - 1, y + cellHeight + 2, x + cellWidth - 1 - 1, y + cellHeight + 2 + d, paint);

                                deleteIcon.drawable.setBounds(x + cellWidth - 1 - d - 1, y + cellHeight + 2, x + cellWidth - 1 - 1, y + cellHeight + 2 + d);

                                deleteIcon.drawable.draw(canvas);
                            }
                        }

                        // A focus outline takes precedence over the pressed outline; both are
                        // drawn 2 px outside the cell.
                        if (focusIndex == index) {
                            textPaint.setARGB(255, 0, 0, 255);
                            textPaint.setStyle(Paint.Style.STROKE);

                            canvas.drawRect(x - 2, y - 2, x + cellWidth + 2, y + cellHeight + 2, textPaint);
                            textPaint.setStyle(Paint.Style.FILL);
                        } else if (pressedIndex == index) {
                            textPaint.setARGB(255, 255, 0, 0);
                            textPaint.setStyle(Paint.Style.STROKE);

                            canvas.drawRect(x - 2, y - 2, x + cellWidth + 2, y + cellHeight + 2, textPaint);
                            textPaint.setStyle(Paint.Style.FILL);
                        }

                        measurePaint.setARGB(255, 0, 128, 192);

                        // The size label comes from imageWidths/imageHeights, which for built-in
                        // pieces are the constructor's fixed tables and for file pieces the loaded
                        // bitmap size.
                        String s = imageWidths[index] + "x" + imageHeights[index];

                        float w = measurePaint.measureText(s);

                        canvas.drawText(s, x + ((cellWidth - w) / 2), y + cellHeight + 4 + ChatLayout.ascents[fontIndex], measurePaint);

                        x += cellWidth + columnGap;
                        ++index;
                    }

                    if (index >= pieceImages.length) {
                        break;
                    }
                } else {
                    index += columns;
                }

                y += 10 + rowPitch;

                if (y >= bounds.top + bounds.height) {
                    break;
                }
            }
        }

        // A scrollbar is drawn when the content is taller than the body, or while the grid is
        // still scrolled.
        if (((bounds.height - titleHeight) < contentHeight) || (scrollOffset < 0)) {
            if (contentHeight > 0) {
                // Thumb position and length are proportional. Example: body 600, content 1200,
                // scrollOffset -300 give a thumb starting 150 px below the title bar and 300 px
                // long.
                final int top = bounds.top + titleHeight + (0 - scrollOffset) * (bounds.height - titleHeight) / contentHeight;
                final int height = (bounds.height - titleHeight) * (bounds.height - titleHeight) / contentHeight;
                final int width = TT365.getColumnCount();
                final ArgbColor color = new ArgbColor(ArgbColor.PALETTE_21, true);

                textPaint.setColor(color.getArgb());
                canvas.drawRect(bounds.left + bounds.width - 1 - width, top, bounds.left + bounds.width - 1, top + height, textPaint);
            }
        }

        // Leaves the canvas with a full-screen clip for whoever draws next.
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
    }

    @Override
    public final void onDrag(Layout event) {
        boolean redraw = false;

        if (tracking) {
            int d = event.top - touchY;

            if (d < 0) {
                d = 0 - d;
            }

            {
                if (scrolled || (d >= ChatLayout.lineHeight)) {
                    // The new offset follows the finger. It is clamped so the grid bottom never
                    // rises above the body's bottom, and the grid top never drops below the title
                    // bar. Example: body 600 and content 1000 give a range from -400 to 0.
                    int y = this.scrollOffset + event.top - touchY;

                    if ((bounds.height - titleHeight - y) > contentHeight) {
                        y = bounds.height - titleHeight - contentHeight;
                    }

                    if (y > 0) {
                        y = 0;
                    }

                    if (this.scrollOffset != y) {
                        this.scrollOffset = y;
                        scrolled = true;

                        // Once scrolling starts, the button's pressed marker is cleared so
                        // onRelease does not treat the gesture as a button tap.
                        if (customButton.disabled) {
                            customButton.disabled = false;
                        }

                        redraw = true;
                    }

                    // Resetting the reference point makes each later drag delta relative to the
                    // last accepted position.
                    touchX = event.left;
                    touchY = event.top;
                }
            }
        }

        if (redraw) {
            redraw();
        }
    }

    /**
     * Records the press and resets the gesture state. A press on the button sets its disabled flag
     * as a pressed marker. Any other press recomputes which cell image or delete zone is under the
     * finger.
     */
    public final void onTouchDown(final int x, final int y) {
        touchDown = true;
        touchDownTime = System.currentTimeMillis();

        touchX = x;
        touchY = y;
        tracking = false;
        scrolled = false;

        if (customButton.containsPoint(x, y - scrollOffset)) {
            customButton.disabled = true;
            customButton.drawToSurface();
        } else {
            final int idx = focusIndex;
            final int idx2 = deleteIndex;

            focusIndex = -1;
            deleteIndex = -1;

            // Example: bounds.top 0, titleHeight 30, headerHeight 70, scrollOffset 0 and a row
            // step of 100 turn y=300 into row 2. Truncating division also maps points up to 99 px
            // above the grid to row 0, which the range check below rejects.
            int row = (y - ((bounds.top + titleHeight) + scrollOffset) - headerHeight) / (rowPitch + 10);
            int column = (x - (bounds.left + columnGap)) / (cellWidth + columnGap);

            int x2 = (bounds.left + columnGap) + (cellWidth + columnGap) * column;
            int y2 = (bounds.top + titleHeight) + scrollOffset + headerHeight + (rowPitch + 10) * row;

            if ((x >= x2) && (x < x2 + cellWidth) && (y >= y2) && (y < y2 + rowPitch + 10)) {
                final int index = column + row * columns;

                if ((index >= 0) && (index < pieceImages.length)) {
                    // The upper cellHeight px of a row is the image; below it, only file pieces
                    // (index 28 up) have a delete zone d px wide at the right edge and d px tall.
                    if (y < y2 + cellHeight) {
                        focusIndex = index;
                    } else {
                        int d = ChatLayout.lineHeightBelow1;

                        if (d < 14) {
                            d = 14;
                        }

                        if ((index >= 28) && (x > x2 + cellWidth - 2 - d) && (y < y2 + cellHeight + 2 + d)) {
                            deleteIndex = index;
                        }
                    }
                }
            }

            // Repaints only when the focus or the armed delete changed.
            if ((idx != focusIndex) || (idx2 != deleteIndex)) {
                redraw();
            }
        }

        // Scrolling is allowed for any touch, including one on the button, whenever the content
        // overflows or is already scrolled.
        boolean draggable = ((bounds.height - titleHeight) < contentHeight) || (scrollOffset < 0);

        if (draggable) {
            tracking = true;
        }

        TT365.touchDispatcher.reset(this);
    }

    @Override
    public final void onRelease(final Layout event) {
        try {
            touchDown = false;

            final boolean scrolled = this.scrolled;

            tracking = false;
            this.scrolled = false;

            if (scrolled) {
                return;
            }

            final int x = event.left;
            final int y = event.top;

            if (customButton.disabled) {
                customButton.disabled = false;
                customButton.drawToSurface();

                if (customButton.containsPoint(x, y - scrollOffset)) {
                    TT365.mainView.showDialog("本功能暂不支持！", 0, null);
                }

                return;
            }

            // The selection set at touch-down is captured and then cleared, so after every release
            // nothing stays focused or armed.
            final int oldFocusIndex = focusIndex;
            final int oldDeleteIndex = deleteIndex;

            focusIndex = -1;
            deleteIndex = -1;

            // cell hit by the release; the selection fields stay cleared
            int releasedFocus = -1;
            int releasedDelete = -1;

            int row = (y - ((bounds.top + titleHeight) + scrollOffset) - headerHeight) / (rowPitch + 10);
            int column = (x - (bounds.left + columnGap)) / (cellWidth + columnGap);

            int x2 = (bounds.left + columnGap) + (cellWidth + columnGap) * column;
            int y2 = (bounds.top + titleHeight) + scrollOffset + headerHeight + (rowPitch + 10) * row;

            if ((x >= x2) && (x < x2 + cellWidth) && (y >= y2) && (y < y2 + rowPitch + 10)) {
                final int index = column + row * columns;

                if ((index >= 0) && (index < pieceImages.length)) {
                    if (y < y2 + cellHeight) {
                        releasedFocus = index;
                    } else {
                        int d = ChatLayout.lineHeightBelow1;

                        if (d < 14) {
                            d = 14;
                        }

                        if ((index >= 28) && (x > x2 + cellWidth - 2 - d) && (y < y2 + cellHeight + 2 + d)) {
                            releasedDelete = index;
                        }
                    }
                }
            }

            // pressedIndex is not reset here, so the red outline stays on the last picked cell
            // until a later pick replaces it.
            if (oldFocusIndex != -1) {
                if (oldFocusIndex == releasedFocus) {
                    pressedIndex = releasedFocus;
                }
            }

            if ((oldFocusIndex != -1) || (pressedIndex != -1) || (oldDeleteIndex != -1)) {
                redraw();
            }

            if (((oldDeleteIndex == -1) || (oldDeleteIndex != releasedDelete)) && (oldFocusIndex != -1) && (oldFocusIndex == releasedFocus) && (listener != null)) {
                ImageInfo imageInfo = new ImageInfo();

                // Built-in pieces are passed by an asset path numbered from 1, for example index 0
                // gives cchess/iimages/qz1.png. File pieces pass their file, offset by the 28
                // built-ins.
                imageInfo.frames = new AnimatedImage(pieceImages[pressedIndex]);
                imageInfo.width = imageWidths[pressedIndex];
                imageInfo.height = imageHeights[pressedIndex];

                if (pressedIndex < 28) {
                    imageInfo.fileName = "cchess/iimages/qz" + (pressedIndex + 1) + ".png";
                } else {
                    imageInfo.file = pieceFiles[pressedIndex - 28];
                }

                listener.onImageLoaded(imageInfo, 1, 100, true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Queues a synthetic event with flags 2 and the milliseconds since touch-down to the touch
     * dispatcher, instead of handling the release directly.
     */
    public final void postRelease(int x, int y) {
        try {
            Layout event = new Layout();

            event.flags = 2;
            event.left = x;
            event.top = y;
            event.index = (int) (System.currentTimeMillis() - touchDownTime);

            TT365.touchDispatcher.enqueue(event);
        } catch (Throwable t) {
        }
    }

    /**
     * Queues an event with flags 1 in the same form, but only while a scrollable drag is being
     * tracked.
     */
    public final void postPress(int x, int y) {
        if (tracking) {
            Layout event = new Layout();

            event.flags = 1;
            event.left = x;
            event.top = y;
            event.index = (int) (System.currentTimeMillis() - touchDownTime);

            TT365.touchDispatcher.enqueue(event);
        }
    }

    /**
     * Space between the top of the scrolled content and the first grid row, holding the custom
     * button; layout overwrites the default.
     */
    public int headerHeight = 20;

    public CellView customButton = new CellView("自制棋子", 0);

    /**
     * Index of the cell whose image was pressed, or -1; deleteIndex is the cell whose delete zone
     * was pressed, or -1.
     */
    public int focusIndex = -1;
    public int deleteIndex = -1;
    /**
     * Pixels the grid is shifted up; onDrag keeps it between the overflow limit and 0.
     */
    public int scrollOffset = 0;

    public int titleHeight = 24;
    public int columnGap = 10;
    public int cellWidth = 96;
    public int cellHeight = 29;
    public int rowPitch = 29;
    public int unitSize = 20;
    public int columns = 1;
    public int contentHeight = 0;

    public static int fontIndex = 5;

    /**
     * Entries of the qizis folder. Entry i belongs to grid slot 28 + i.
     */
    public File[] pieceFiles = new File[0];

    public int[] imageWidths = new int[0];
    public int[] imageHeights = new int[0];

    /**
     * The first 28 slots are built-in asset images and the rest come from files. A slot whose file
     * failed to load stays null with size 0 x 0, and drawing skips its image.
     */
    public BitmapHolder[] pieceImages = new BitmapHolder[0];

    public boolean layoutDirty = true;

    /**
     * Sizes the arrays to 28 plus the file count and loads every bitmap and the delete icon. It
     * then runs layout, which is pending because layoutDirty starts true.
     */
    public PieceSelector(BoardScreen owner) {
        this.owner = owner;

        int qz_i = 0;
        final int qz_count = 28;
        // Reported width and height for each built-in piece, indexed like the first 28 slots; they
        // are shown in the size labels and passed in ImageInfo.
        final int[] xs = {308, 392, 364, 364, 371, 182, 364, 336, 308, 371, 273, 336, 357, 350, 336, 392, 378, 364, 336, 406, 420, 364, 245, 371, 280, 413, 364, 434};
        final int[] ys = {88, 112, 104, 104, 106, 52, 104, 96, 88, 106, 78, 96, 102, 100, 96, 112, 108, 102, 96, 116, 120, 104, 70, 106, 80, 118, 104, 124};

        touchDownTime = 0;

        {
            int len = 0;
            File dir = null;

            try {
                dir = new File(TT365.dataDir, "cchess");
            } catch (Throwable t) {
                dir = null;
            }

            if (dir != null) {
                try {
                    File dir2 = new File(dir, "qizis");

                    if (dir2.exists()) {
                        dir = dir2;

                        // When listFiles returns null, len stays 0 and only the built-in pieces
                        // are shown.
                        pieceFiles = dir.listFiles();

                        if (pieceFiles != null) {
                            len = pieceFiles.length;
                        }
                    }
                } catch (Throwable t2) {
                }
            }

            pieceImages = new BitmapHolder[qz_count + len];

            imageWidths = new int[pieceImages.length];
            imageHeights = new int[pieceImages.length];
        }

        for (; qz_i < qz_count; ++qz_i) {
            pieceImages[qz_i] = new BitmapHolder();

            BitmapHolder.loadFromAssets(pieceImages[qz_i], TT365.mainView.getResources().getAssets(), "cchess/iimages/iconqizis/qizi" + (qz_i + 1) + ".png", 1);

            imageWidths[qz_i] = xs[qz_i];
            imageHeights[qz_i] = ys[qz_i];
        }

        // Loading failures are swallowed per file, so one unreadable file leaves an empty cell
        // instead of aborting the picker.
        for (; qz_i < pieceImages.length; ++qz_i) {
            BitmapHolder image = new BitmapHolder();

            try {
                BitmapHolder.loadFromFile(image, pieceFiles[qz_i - qz_count], 1);

                pieceImages[qz_i] = image;
                imageWidths[qz_i] = image.width;
                imageHeights[qz_i] = image.height;
            } catch (Throwable t3) {
            }
        }

        deleteIcon = new BitmapHolder();

        BitmapHolder.loadFromAssets(deleteIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);

        layout();
    }

    /**
     * Sets released first so any later onDraw returns at once. It then recycles the delete icon
     * and every piece bitmap and nulls their references; pieceFiles and the size arrays are kept.
     */
    public final void release() {
        released = true;

        BitmapHolder.recycle(deleteIcon);
        deleteIcon = null;

        if (pieceImages != null) {
            for (int i = 0; i < pieceImages.length; ++i) {
                BitmapHolder.recycle(pieceImages[i]);
                pieceImages[i] = null;
            }
        }
    }

    /**
     * tracking is true only while a drag may scroll. scrolled records that a drag moved the
     * offset, which makes onRelease skip tap handling.
     */
    public boolean tracking;
    public boolean scrolled;
    public int touchX, touchY;

    public boolean touchDown;
    /**
     * Time of the last press, used for the elapsed milliseconds in queued events.
     */
    public long touchDownTime;

    /**
     * Last cell picked on release, or -1; its red outline is drawn when it has no focus.
     */
    public int pressedIndex = -1;

    public boolean pending;
    public BoardListener listener;

    /**
     * On-screen rectangle of the whole selector; change it through setBounds so the layout is
     * refreshed.
     */
    public Frame bounds = new Frame();

    public BitmapHolder deleteIcon = null;

    public BoardScreen owner = null;

    public boolean released = false;
}
