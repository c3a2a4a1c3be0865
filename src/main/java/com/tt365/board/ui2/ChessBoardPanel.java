/*
 * Board-texture chooser. The constructor loads built-in assets and user files into parallel arrays
 * and lays the panel out. drawPanel paints a vertical title strip, a header with the line-colour
 * swatch and a button, and then stacks of `columns` cells that scroll sideways through
 * scrollOffset. A press records the pressed target and registers the panel with
 * TT365.touchDispatcher, and onDrag scrolls once a threshold is passed. A release on the same cell
 * as the press confirms it and passes an ImageInfo to pickHandler. Through getValue and setValue
 * the panel reads and writes the board line colour, and a swatch tap registers it as
 * TT365View.colorSource. postFrame redraws only this panel's rectangle.
 */
package com.tt365.board.ui2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.TT365View;
import com.tt365.ValueHolder;
import com.tt365.filetree.BoardListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;

// Panel for choosing the board texture: a board line colour swatch, a custom-board
// button and a horizontally scrollable grid of board images (14 built-in images
// plus any files found in the boards folder).
public final class ChessBoardPanel implements ValueHolder, BoardCallback, ScrollListener {

    public BoardScreen screen = null;

    // Panel geometry
    public Frame boardRect = new Frame();
    public int panelWidth = 24;          // toolbar column width
    public int cellGap     = 10;         // gap between board image cells
    public int cellWidth   = 45;
    public int cellHeight  = 58;
    public int cellStride  = 58;         // cell height plus spacing, set in the constructor
    public int columns     = 1;
    public int contentHeight = 0;        // horizontal extent of the scrollable content
    public int scrollOffset  = 0;        // horizontal scroll pixel offset

    /**
     * Reference point for onDrag; it only advances once a scroll is under way, so the threshold is
     * measured from the press.
     */
    public int touchX = 0, touchY = 0;
    /**
     * dragging is set on a press only when the content overflows; scrolled marks that a drag moved
     * the offset, and onRelease then skips all tap handling.
     */
    public boolean dragging = false;
    public boolean scrolled = false;

    /**
     * -1 means none. pressedIndex is a press that is not yet confirmed. selectedIndex is the
     * confirmed board. deleteHighlightIndex is a user-file cell pressed in its delete corner.
     */
    public int selectedIndex     = -1;
    public int pressedIndex      = -1;
    public int deleteHighlightIndex = -1;

    // Board image assets (14 built-in + N from file system)
    public File[]         boardFiles  = new File[0];
    /**
     * These arrays share one index: 0-4 GIF assets, 5-13 JPEG assets, and 14 and up map to
     * boardFiles[index - 14].
     */
    public BitmapHolder[] boardImages = new BitmapHolder[0];
    public int[]          boardWidths = new int[0];
    public int[]          boardHeights = new int[0];

    public BitmapHolder deleteIcon = null;
    public BoardListener    pickHandler = null;

    public boolean destroyed       = false;
    public boolean pendingScroll   = false;
    public boolean touchActive     = false;
    public boolean layoutDirty     = true;
    public HitBox  titleRect       = new HitBox();
    /**
     * Set by a press in titleRect (the swatch area); it adds a highlight border and arms the
     * colour action on release.
     */
    public boolean colorButtonPressed = false;

    /**
     * Static and therefore shared by all instances; it is loaded only while null, and release
     * nulls it so the next panel built loads it again.
     */
    public static BitmapHolder closeIcon = null;

    public CellView colorButton  = new CellView("自制棋盘", 0);
    public String   colorLabel   = "棋盘线条颜色：";
    /**
     * Horizontal space before the first cell column; layout sets it to the measured label width
     * plus 20.
     */
    public int labelWidth   = 20;

    /**
     * Press time, used to stamp queued events with elapsed milliseconds.
     */
    public long touchDownTime = 0;

    public ChessBoardPanel(BoardScreen owner) {
        screen      = owner;
        cellStride  = cellHeight + ChatLayout.lineHeightBelow1;

        // Scan file system for user-uploaded board images
        int fileCount = 0;
        // Any failure during the scan leaves fileCount at 0, so only the 14 built-in images are
        // offered.
        try {
            File tt365Dir = new File(TT365.dataDir, "cchess");
            File boardDir = new File(tt365Dir, "boards");
            if (boardDir.exists()) {
                // listFiles can return null; fileCount then stays 0 and no index from 14 on is
                // created, so boardFiles is never read.
                boardFiles = boardDir.listFiles();
                if (boardFiles != null)
                    fileCount = boardFiles.length;
            }
        } catch (Throwable ex) { }

        // Example: three files in the folder give 5 + 9 + 3 = 17 entries, and indices 14..16 map
        // to boardFiles[0..2].
        boardImages  = new BitmapHolder[5 + 9 + fileCount];
        boardWidths  = new int[boardImages.length];
        boardHeights = new int[boardImages.length];

        // Only the first five entries of these tables are copied, by the GIF loop; every later
        // index takes its size from the loaded bitmap.
        int[] widths  = new int[] { 45, 45, 45, 45, 45, 275, 260, 283, 249, 244, 138, 145, 142, 285 };
        int[] heights = new int[] { 58, 58, 58, 58, 58, 194, 194, 144, 198, 153, 164, 143, 157, 195 };

        // Load GIF board images (indices 0-4)
        for (int i = 0; i < 5; i++) {
            // Unlike the next loop these loads have no try, so a failure here propagates out of
            // the constructor.
            boardImages[i] = new BitmapHolder();
            BitmapHolder.loadFromAssets(boardImages[i],
                    TT365.mainView.getResources().getAssets(), "images/bbg" + i + ".gif", 1);
            boardWidths[i]  = widths[i];
            boardHeights[i] = heights[i];
        }

        // Load JPEG board images (indices 5-13) and user files (14 and up), recording their sizes
        for (int i = 5; i < boardImages.length; i++) {
            // The holder is stored before loading. A failed load therefore leaves a non-null entry
            // with a recorded size of 0x0; drawPanel skips its image but still prints that size
            // label.
            try {
                boardImages[i] = new BitmapHolder();
                if (i < 14) {
                    BitmapHolder.loadFromAssets(boardImages[i],
                            TT365.mainView.getResources().getAssets(), "images/bbg" + i + ".jpg", 1);
                } else {
                    BitmapHolder.loadFromFile(boardImages[i], boardFiles[i - 14], 1);
                }
                boardWidths[i]  = boardImages[i].width;
                boardHeights[i] = boardImages[i].height;
            } catch (Throwable ex) { }
        }

        deleteIcon = new BitmapHolder();
        BitmapHolder.loadFromAssets(deleteIcon,
                TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);
        // Icons are enlarged to at least one text line height, which sets both their drawn size
        // and the delete-corner hit zone.
        if (deleteIcon.thumbWidth < ChatLayout.lineHeight)
            deleteIcon.thumbWidth = ChatLayout.lineHeight;
        if (deleteIcon.thumbHeight < ChatLayout.lineHeight)
            deleteIcon.thumbHeight = ChatLayout.lineHeight;

        if (closeIcon == null) {
            closeIcon = new BitmapHolder();
            BitmapHolder.loadFromAssets(closeIcon,
                    TT365.mainView.getResources().getAssets(), "tt/iimages/c.png", 1);
            if (closeIcon.thumbWidth < ChatLayout.lineHeight)
                closeIcon.thumbWidth = ChatLayout.lineHeight;
            if (closeIcon.thumbHeight < ChatLayout.lineHeight)
                closeIcon.thumbHeight = ChatLayout.lineHeight;
        }

        // layoutDirty starts true, so this first call really computes the layout.
        layout();
    }

    private void layout() {
        // Runs only after something marked the layout dirty: the constructor, setBounds8 or
        // BoardScreen.onRelease.
        if (!layoutDirty) return;
        layoutDirty = false;

        // Toolbar column width
        panelWidth = ChatLayout.lineHeightBelow2 + 4;

        // Width of the color-label text
        Paint toolPaint = ChatLayout.getPaintBelow2();
        // Measured text width, rounded down and then padded by one pixel.
        int labelW = (int) toolPaint.measureText(colorLabel) + 1;

        // Row 1: label + color-swatch icon
        int row1 = ChatLayout.lineHeightBelow2 + 4 + closeIcon.thumbHeight;
        // Row 2: custom-board button ("自制棋盘")
        int btnH = ChatLayout.lineHeightBelow2 + 8;

        // Cell width must fit the widest size label
        cellWidth = 45;
        // Cells are widened to at least the width of this sample size label, so the "WxH" text
        // under each cell fits.
        String resolutionLabel = "1000x100";
        int resW = (int) toolPaint.measureText(resolutionLabel) + 1;
        if (cellWidth < resW) cellWidth = resW;

        // Horizontal extent of the title block
        titleRect.left  = scrollOffset + boardRect.left + panelWidth + 10;
        // titleRect spans the label plus 10 pixels, and the cell grid begins labelWidth pixels
        // after the scrolled content origin.
        titleRect.width = labelW + 10;
        labelWidth = labelW + 20;

        // Vertical centering of title + button group
        int groupH = row1;
        int spacing = ChatLayout.lineHeight / 3;
        // Vertical start that centres the header and the button with the given spacing between
        // them.
        int topY = (boardRect.height - groupH - spacing - btnH) / 2;
        // Shrinks the spacing one pixel at a time, but not below 5, until the group starts at
        // least 2 pixels down. Example: height 100, group 60, button 30 and spacing 10 give topY
        // 0; spacings 9, 8 and 7 give 0, 1 and 1; spacing 6 gives 2 and stops. If spacing starts
        // at 5 or below, topY may stay negative.
        while (topY < 2) {
            if (spacing > 5) {
                spacing--;
                topY = (boardRect.height - groupH - spacing - btnH) / 2;
            } else {
                break;
            }
        }

        titleRect.top    = topY + boardRect.top;
        titleRect.height = groupH;

        // Center the button below the title
        int btnW = (int) toolPaint.measureText("自制棋盘") + 12;
        colorButton.paintSlot = ChatLayout.indexBelow2;
        colorButton.setBounds(
            titleRect.left + (titleRect.width - colorButton.width) / 2,
            titleRect.top + titleRect.height + spacing,
            btnW, btnH);

        // Compute column count and scroll range
        cellGap = ChatLayout.lineHeight / 3;
        int rowSpace = boardRect.height;
        // Counts the cells that fit in one vertical stack. Example: height 300, stride 70 and gap
        // 10 give 300 / 80 = 3.
        columns = rowSpace / (cellStride + cellGap);
        if (columns <= 0) columns = 1;
        // Rounds up: 17 images in stacks of 3 need 6 stacks. The content width is then 6 stacks of
        // cellWidth + 10, plus labelWidth.
        int totalRows = boardImages.length / columns;
        if (boardImages.length % columns != 0) totalRows++;
        contentHeight = totalRows * (cellWidth + 10) + labelWidth;

        // Reset scroll if content fits without scrolling
        if (boardRect.width - panelWidth >= contentHeight) {
            // When all the content fits in the visible width, any earlier scroll is cancelled.
            scrollOffset = 0;
        }

        // Recompute gap so it exactly centres cells in the available height
        columns = rowSpace / (cellStride + cellGap);
        // The gap is then reset so the leftover height is shared equally above, between and below
        // the cells. In the example above, (300 - 3 * 70) / 4 = 22.
        if (columns <= 0) columns = 1;
        cellGap = (rowSpace - columns * cellStride) / (columns + 1);
        if (cellGap <= 0) cellGap = 1;

        // Recompute content width
        totalRows = boardImages.length / columns;
        if (boardImages.length % columns != 0) totalRows++;
        contentHeight = totalRows * (cellWidth + 10) + labelWidth;
    }

    /**
     * Draws this panel at once into a canvas locked on its own rectangle; every failure is
     * swallowed, so a redraw request can silently do nothing.
     */
    private void postFrame() {
        try {
            // Nothing is drawn until a surface view exists.
            if (TT365.surfaceView == null) return;
            // Returns without drawing while frameCounter is below both maxFrames and minFrames.
            if (TT365.mainView.frameCounter < TT365.mainView.maxFrames
                    && TT365.mainView.frameCounter < TT365.mainView.minFrames) return;
            // Before stage 3, mainView.isReady2() is called instead of drawing here.
            if (TT365.mainView.stage < 3) {
                TT365.mainView.isReady2();
                return;
            }

            Canvas canvas = null;
            boolean locked = false;
            try {
                Rect region = new Rect(boardRect.left, boardRect.top,
                        boardRect.left + boardRect.width, boardRect.top + boardRect.height);
                canvas = TT365.mainView.holder.lockCanvas(region);
                if (canvas != null) { locked = true; drawPanel(canvas); }
            } catch (Throwable ex) { }

            // locked is set before drawPanel runs, so the canvas is still posted even if drawing
            // throws.
            if (locked) {
                try { TT365.mainView.holder.unlockCanvasAndPost(canvas); } catch (Throwable ex) { }
            }
        } catch (Throwable ex) { }
    }

    /**
     * Recycles every bitmap the panel holds. destroyed makes drawPanel return at once afterwards.
     */
    public final void release() {
        destroyed = true;

        BitmapHolder.recycle(closeIcon);
        closeIcon = null;

        BitmapHolder.recycle(deleteIcon);
        deleteIcon = null;

        if (boardImages != null) {
            for (int i = 0; i < boardImages.length; i++) {
                BitmapHolder.recycle(boardImages[i]);
                boardImages[i] = null;
            }
        }
    }

    /**
     * Wraps the ARGB int as an ArgbColor for the game panel's board style, then redraws so the
     * swatch shows the new colour.
     */
    @Override
    public final void setValue(int colorArgb) {
        ArgbColor color = new ArgbColor(colorArgb, false);
        screen.panel.setBoardStyle(color);
        postFrame();
    }

    /**
     * Only queues a move event (flags 1, stamped with milliseconds since the press) while a
     * scrollable drag is active.
     */
    public final void sendTouchMove(int x, int y) {
        if (dragging) {
            Layout evt = new Layout();
            evt.flags   = 1;
            evt.left    = x;
            evt.top     = y;
            evt.index   = (int) (System.currentTimeMillis() - touchDownTime);
            TT365.touchDispatcher.enqueue(evt);
        }
    }

    /**
     * Marks the layout dirty only when a coordinate really changes, so passing the same bounds
     * again costs no relayout.
     */
    public final void setBounds8(int left, int top, int width, int height) {
        if (boardRect.left != left || boardRect.top != top
                || boardRect.width != width || boardRect.height != height) {
            boardRect.left   = left;
            boardRect.top    = top;
            boardRect.width  = width;
            boardRect.height = height;
            layoutDirty = true;
        }
    }

    /**
     * The clip is widened to the full screen, narrowed to the content area for the scrolling
     * parts, and widened again for the left strip. The strip drawn last therefore covers any
     * content that scrolls under it.
     */
    public final void drawPanel(Canvas gfx) {
        // Bitmaps are recycled once destroyed, so drawing stops here.
        if (destroyed) return;
        // Picks up bounds changes from setBounds8 or the divider before drawing.
        if (layoutDirty) layout();

        // A REPLACE with the whole screen widens any clip left by the caller before drawing.
        gfx.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

        Paint paintNormal = ChatLayout.getPaintBelow1();
        Paint paintSmall  = ChatLayout.getPaintBelow2();

        // Size labels use the font slot chosen by the static PieceSelector.fontIndex.
        int fontIdx = PieceSelector.fontIndex;
        Paint boardInfoPaint = ChatLayout.paints[fontIdx];
        // Width of one glyph, used to centre the single-character lines of the vertical strip.
        int labelStride = (int) paintSmall.measureText("请");

        // Draw the background rectangle for the content area
        paintSmall.setARGB(255, 64, 64, 64);
        gfx.drawRect(boardRect.left + panelWidth, boardRect.top,
                boardRect.left + boardRect.width, boardRect.top + boardRect.height, paintSmall);

        // Clip to the content area so cells are not drawn over the toolbar
        gfx.clipRect(boardRect.left + panelWidth, boardRect.top,
                boardRect.left + boardRect.width, boardRect.top + boardRect.height, Region.Op.INTERSECT);

        // Draw the title block (icon + label + divider); left edge moves with scroll
        titleRect.left = scrollOffset + boardRect.left + panelWidth + 10;
        int titleLeft = titleRect.left;
        int totalHeaderH = colorButton.height + ChatLayout.lineHeightBelow2 + closeIcon.thumbHeight;
        // A third of the height not taken by the header group: the group starts one spacing down
        // and the button sits one more spacing below it.
        int blockSpacing = (boardRect.height - totalHeaderH) / 3;
        int blockY = boardRect.top + blockSpacing;

        // Color-label text
        paintSmall.setARGB(255, 0, 0, 255);
        gfx.drawText(colorLabel, titleLeft, blockY + ChatLayout.ascentBelow2, paintSmall);

        // Color swatch icon (from c.png) below the label text
        blockY = blockY + ChatLayout.lineHeightBelow2 + 4;
        int iconLeft = titleLeft + ChatLayout.lineHeightBelow2;
        // Pressed-swatch highlight: a border 2 pixels wider on every side, drawn before the
        // swatch.
        if (colorButtonPressed) {
            paintSmall.setARGB(255, 255, 255, 0);
            gfx.drawRect(iconLeft - 2, blockY - 2,
                iconLeft + closeIcon.thumbWidth + 2, blockY + closeIcon.thumbHeight + 2, paintSmall);
        }
        // The swatch is filled with the current board line colour and the icon is drawn over it;
        // the same paint then draws the connecting line.
        paintSmall.setColor(screen.panel.boardLineColor.getArgb());
        gfx.drawRect(iconLeft, blockY, iconLeft + closeIcon.thumbWidth, blockY + closeIcon.thumbHeight, paintSmall);
        closeIcon.drawable.setBounds(iconLeft, blockY, iconLeft + closeIcon.thumbWidth, blockY + closeIcon.thumbHeight);
        closeIcon.drawable.draw(gfx);
        // Line from the swatch towards the right edge of the title block
        gfx.drawLine(iconLeft + closeIcon.thumbWidth + 2, blockY + closeIcon.thumbHeight / 2,
            titleRect.left + titleRect.width - 10, blockY + closeIcon.thumbHeight / 2, paintSmall);

        // Draw the custom-board button centered below the header
        colorButton.left = titleRect.left + (titleRect.width - colorButton.width) / 2;
        colorButton.top  = boardRect.top + blockSpacing + ChatLayout.lineHeightBelow2 + closeIcon.thumbHeight + blockSpacing;
        colorButton.draw(gfx);

        // Cells start after the header area, shifted by the negative scroll offset.
        int cellLeft = scrollOffset + boardRect.left + panelWidth + labelWidth;
        int idx = 0;
        while (true) {
            // A stack lying wholly left of the visible area is skipped by moving idx ahead by one
            // full stack without drawing, so indices stay in step with positions.
            if (cellLeft + cellWidth >= boardRect.left + panelWidth) {
                int cellTop = boardRect.top + cellGap;
                for (int row = 0; row < columns; row++) {
                    // The last stack may be partial; drawing stops once every image has been
                    // placed.
                    if (idx >= boardImages.length) break;
                    if (boardImages[idx] != null && boardImages[idx].bitmap != null) {
                        // The first five images are drawn at their own bitmap size, centred in the
                        // cell.
                        if (idx < 5) {
                            // Inline GIF images drawn directly via bitmap
                            gfx.drawBitmap(boardImages[idx].bitmap,
                                (cellWidth - boardImages[idx].width) / 2 + cellLeft,
                                (cellHeight - boardImages[idx].height) / 2 + cellTop, null);
                        } else {
                            // Scale image to fit cell dimensions keeping aspect ratio
                            int drawH = boardHeights[idx] * 45 / boardWidths[idx];
                            int drawW;
                            // The others are fitted into a fixed 45x58 box, centred in the cell.
                            // 275x194 gives height 194 * 45 / 275 = 31, so 45x31. A 100x200 user
                            // image gives height 90 > 58, so width 100 * 58 / 200 = 29 and the box
                            // is 29x58.
                            if (drawH > 58) {
                                drawW = boardWidths[idx] * 58 / boardHeights[idx];
                                drawH = 58;
                            } else {
                                drawW = 45;
                            }
                            boardImages[idx].drawable.setBounds(
                                (cellWidth - drawW) / 2 + cellLeft,
                                (cellHeight - drawH) / 2 + cellTop,
                                (cellWidth - drawW) / 2 + drawW + cellLeft,
                                (cellHeight - drawH) / 2 + drawH + cellTop);
                            boardImages[idx].drawable.draw(gfx);
                        }

                        // Only one decoration is drawn per cell, in this order of priority: delete
                        // corner (user files only), then the pressed border, then the selected
                        // border.
                        if (idx >= 14 && deleteHighlightIndex == idx) {
                            // Delete icon in the bottom-right corner of the cell
                            int delW = deleteIcon.thumbWidth;
                            int delH = deleteIcon.thumbHeight;
                            int delLeft = cellLeft + cellWidth - 1 - delW;
                            int delTop  = cellTop + cellHeight - 1 - delH;
                            paintSmall.setARGB(255, 0, 255, 0);
                            gfx.drawRect(delLeft - 1, delTop - 1,
                                delLeft + delW, delTop + delH, paintSmall);
                            deleteIcon.drawable.setBounds(cellLeft + cellWidth - 1 - delW,
                                cellTop + cellHeight - 1 - delH,
                                cellLeft + cellWidth - 1, cellTop + cellHeight - 1);
                            deleteIcon.drawable.draw(gfx);
                        } else if (pressedIndex == idx) {
                            // Stroked highlight border when pressed but not yet confirmed
                            paintSmall.setARGB(255, 0, 0, 255);
                            paintSmall.setStyle(Paint.Style.STROKE);
                            gfx.drawRect(cellLeft - 2, cellTop - 2,
                                cellLeft + cellWidth + 2, cellTop + cellHeight + 2, paintSmall);
                            paintSmall.setStyle(Paint.Style.FILL);
                        } else if (selectedIndex == idx) {
                            // Stroked selection border for the active selection
                            paintSmall.setARGB(255, 255, 0, 0);
                            paintSmall.setStyle(Paint.Style.STROKE);
                            gfx.drawRect(cellLeft - 2, cellTop - 2,
                                cellLeft + cellWidth + 2, cellTop + cellHeight + 2, paintSmall);
                            paintSmall.setStyle(Paint.Style.FILL);
                        }
                    }

                    // Resolution label under each cell
                    boardInfoPaint.setARGB(255, 0, 128, 192);
                    // The size label is drawn even for an entry whose image failed to load.
                    String dims = boardWidths[idx] + "x" + boardHeights[idx];
                    float dimW = boardInfoPaint.measureText(dims);
                    gfx.drawText(dims,
                        cellLeft + (cellWidth - dimW) / 2,
                        cellTop + cellHeight + ChatLayout.ascents[fontIdx] + 2, boardInfoPaint);

                    // Next cell down the stack; idx follows column-major order, which the hit
                    // tests in onPointerDown and onRelease rely on.
                    cellTop += cellStride + cellGap;
                    idx++;
                }
                // Ends once every image has a position, even if more width remains.
                if (idx >= boardImages.length) break;
            } else {
                // Skips a full stack of indices for a column that is scrolled out of view.
                idx += columns;
            }

            cellLeft += cellWidth + 10;
            // Stops at the first stack that starts past the right edge.
            if (cellLeft >= boardRect.left + boardRect.width) break;
        }

        // Draw scroll-position indicator bar at the bottom when content scrolls
        if (((boardRect.width - panelWidth < contentHeight) || (scrollOffset < 0)) && contentHeight > 0) {
            // The bar length is the visible fraction of the content: a viewport of 400 and content
            // of 800 give 200. An offset of -200 places the bar 400 * 200 / 800 = 100 pixels into
            // the track.
            int barWidthFull = (boardRect.width - panelWidth) * (boardRect.width - panelWidth) / contentHeight;
            int barLeft = (boardRect.width - panelWidth) * (0 - scrollOffset) / contentHeight
                + boardRect.left + panelWidth;
            int barHeight = TT365.getColumnCount();
            paintSmall.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
            gfx.drawRect(barLeft, boardRect.top + boardRect.height - 1 - barHeight,
                barLeft + barWidthFull, boardRect.top + boardRect.height - 1, paintSmall);
        }

        // Draw the vertical title strip at the far left
        gfx.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        // The clip was widened again just above, so the strip is painted over anything that
        // scrolled beneath it.
        paintSmall.setARGB(255, 0, 132, 132);
        gfx.drawRect(boardRect.left, boardRect.top, boardRect.left + panelWidth,
            boardRect.top + boardRect.height, paintSmall);

        String buttonLabel = "请选择棋盘材质";
        char[] chars = buttonLabel.toCharArray();
        // Centres one character per line vertically; if the text is taller than the panel, it
        // starts at the top instead.
        int textTop = boardRect.top + (boardRect.height - chars.length * ChatLayout.lineHeightBelow2) / 2;
        if (textTop < boardRect.top) textTop = boardRect.top;
        paintSmall.setARGB(255, 255, 255, 255);
        for (int i = 0; i < chars.length; i++) {
            gfx.drawText(new StringBuilder(String.valueOf(chars[i])).toString(),
                boardRect.left + (panelWidth - labelStride) / 2,
                textTop + ChatLayout.ascentBelow2, paintSmall);
            textTop += ChatLayout.lineHeightBelow2;
        }
    }

    /**
     * Scrolling starts only after the finger moves at least one lineHeight sideways from the
     * press. Because touchX is not updated before then, the first applied delta includes the whole
     * distance moved.
     */
    @Override
    public final void onDrag(Layout touch) {
        boolean needsRedraw = false;
        if (dragging) {
            int dx = touch.left - touchX;
            // Absolute pixel displacement since the last recorded touch
            if (dx < 0)
                dx = 0 - dx;

            // Once scrolled is set, every later move is applied with no threshold.
            if (scrolled || dx >= ChatLayout.lineHeight) {
                // Apply the horizontal delta to the scroll offset, clamped to the content
                int newOffset = scrollOffset + (touch.left - touchX);
                // Keeps the offset within [visible width - content width, 0]. With a visible width
                // of 400 and content of 800, that is [-400, 0].
                if (newOffset > 0)
                    newOffset = 0;
                if (boardRect.width - panelWidth - newOffset > contentHeight)
                    newOffset = (boardRect.width - panelWidth - contentHeight);

                // A scroll cancels the pending button, swatch and cell presses, so the release
                // that ends it selects nothing.
                if (scrollOffset != newOffset) {
                    scrollOffset = newOffset;
                    scrolled = true;
                    needsRedraw = true;

                    // Cancel the pressed states of the button and the swatch
                    if (colorButton.disabled) {
                        colorButton.disabled = false;
                    }
                    if (colorButtonPressed) {
                        colorButtonPressed = false;
                    }
                    pressedIndex = -1;
                    deleteHighlightIndex = -1;
                }

                // The reference point moves only when the threshold was passed or a scroll is
                // already under way.
                touchX = touch.left;
                touchY = touch.top;
            }
        }
        if (needsRedraw)
            postFrame();
    }

    /**
     * Presses on the left strip are ignored entirely and don't register with the dispatcher.
     * Presses in the content area set one pressed target, then turn on dragging only if the
     * content overflows or is already scrolled.
     */
    public final void onPointerDown(int x, int y) {
        touchActive = true;
        touchDownTime = System.currentTimeMillis();
        touchX = x;
        touchY = y;
        dragging = false;
        scrolled = false;

        if (x >= boardRect.left + panelWidth) {
            // Press inside the content area — the button, the colour swatch or a board cell
            if (colorButton.containsPoint(x, y)) {
                // On this button, disabled serves as the pressed marker; onRelease and onDrag
                // clear it.
                colorButton.disabled = true;
                postFrame();
            } else if (titleRect.contains(x, y)) {
                colorButtonPressed = true;
                postFrame();
            } else {
                int oldPressed = pressedIndex;
                int oldDelete  = deleteHighlightIndex;
                pressedIndex = -1;
                deleteHighlightIndex = -1;

                // The column comes from x and the row from y. Integer division truncates toward
                // zero, so x just left of the first cell also gives column 0; the bounds check
                // below rejects it, together with any point that falls in a gap.
                int col  = (x - boardRect.left - scrollOffset - panelWidth - labelWidth) / (cellWidth + 10);
                int row  = (y - boardRect.top - cellGap) / (cellStride + cellGap);
                int top  = boardRect.top + cellGap + (cellStride + cellGap) * row;
                int left = boardRect.left + scrollOffset + panelWidth + labelWidth + (cellWidth + 10) * col;

                if (x >= left && x < left + cellWidth && y >= top && y < top + cellHeight) {
                    // Column-major index: with 3 cells per stack, column 2, row 1 is index 7.
                    int idx = col * columns + row;
                    if (idx >= 0 && idx < boardImages.length) {
                        // User files (index 14 and up) have a delete zone in the bottom-right
                        // corner about one icon in size; a press there highlights that cell for
                        // deletion instead of pressing it.
                        if (idx >= 14 && x > left + cellWidth - 2 - deleteIcon.thumbWidth
                                && y >= top + cellHeight - 2 - deleteIcon.thumbHeight) {
                            // Zone in the delete corner
                            deleteHighlightIndex = idx;
                        } else {
                            pressedIndex = idx;
                        }
                    }
                }

                // Redraws only when the pressed or delete highlight actually changed.
                if (oldPressed != pressedIndex || oldDelete != deleteHighlightIndex)
                    postFrame();
            }

            // Begin drag mode when content overflows the visible area
            if ((boardRect.width - panelWidth < contentHeight) || (scrollOffset < 0))
                dragging = true;

            // Register as the receiver of the following drag and release events
            TT365.touchDispatcher.reset(this);
        }
    }

    /**
     * A release that ended a scroll does nothing more. Otherwise a pending press on the button,
     * the swatch or a cell decides the action, and only a release on the same target completes it.
     * Exceptions are swallowed.
     */
    @Override
    public final void onRelease(Layout touch) {
        try {
            touchActive = false;

            // Read before the flag is cleared, because the tap handling below depends on it.
            boolean wasScrolled = scrolled;

            // End the drag sequence
            dragging = false;
            scrolled = false;

            if (!wasScrolled) {
                int x = touch.left;
                int y = touch.top;

                // Releasing the button always clears its pressed state, but the dialog is shown
                // only if the release is still on the button.
                if (colorButton.disabled) {
                    colorButton.disabled = false;
                    postFrame();
                    if (colorButton.containsPoint(x, y))
                        TT365.mainView.showDialog("本功能暂不支持！", 0, null);
                } else if (colorButtonPressed) {
                    colorButtonPressed = false;
                    postFrame();
                    // A release inside the swatch area registers this panel as
                    // TT365View.colorSource and then calls mainView.log.
                    if (titleRect.contains(x, y)) {
                        TT365View.colorSource = this;
                        TT365.mainView.log("TT_ColorPDia");
                    }
                } else {
                    int oldPressed = pressedIndex;
                    int oldDelete  = deleteHighlightIndex;
                    pressedIndex     = -1;
                    deleteHighlightIndex = -1;

                    // The same hit test as in onPointerDown, so press and release agree on which
                    // cell index is hit.
                    int col  = (x - boardRect.left - scrollOffset - panelWidth - labelWidth) / (cellWidth + 10);
                    int row  = (y - boardRect.top  - cellGap)         / (cellStride + cellGap);
                    int top  = boardRect.top + cellGap + (cellStride + cellGap) * row;
                    int left = boardRect.left + scrollOffset + panelWidth + labelWidth + (cellWidth + 10) * col;

                    // -1 means the release landed on no cell, on a gap, or on the other zone.
                    int finalIdx     = -1;
                    int deleteIdx    = -1;

                    if (x >= left && x < left + cellWidth
                            && y >= top && y < top + cellHeight) {
                        int idx = col * columns + row;
                        if (idx >= 0 && idx < boardImages.length) {
                            if (idx >= 14 && x > left + cellWidth - 2 - deleteIcon.thumbWidth
                                    && y >= top + cellHeight - 2 - deleteIcon.thumbHeight) {
                                // Tap on delete corner
                                deleteIdx = idx;
                            } else {
                                finalIdx = idx;
                            }
                        }
                    }

                    // Confirm selection if the same cell was pressed and released
                    if (oldPressed != -1 && oldPressed == finalIdx)
                        selectedIndex = finalIdx;

                    // Redraws if there was a press or delete highlight to clear, or if a selection
                    // exists.
                    if (oldPressed != -1 || selectedIndex != -1 || oldDelete != -1)
                        postFrame();

                    // Dispatch pick callback for confirmed cell (excluding delete pseudo-cell)
                    if ((oldDelete == -1 || oldDelete != deleteIdx)
                            && (oldPressed != -1 && oldPressed == finalIdx)
                            && pickHandler != null) {
                        // The pick callback runs only when the press and release fall on the same
                        // cell. Built-in images are described by their asset path and user files
                        // by their File.
                        ImageInfo info = new ImageInfo();
                        info.frames = new AnimatedImage(boardImages[selectedIndex]);
                        info.width  = boardWidths[selectedIndex];
                        info.height = boardHeights[selectedIndex];
                        if (selectedIndex < 5) {
                            info.fileName = "images/bbg" + selectedIndex + ".gif";
                        } else if (selectedIndex < 14) {
                            info.fileName = "images/bbg" + selectedIndex + ".jpg";
                        } else {
                            info.file = boardFiles[selectedIndex - 14];
                        }
                        pickHandler.onImageLoaded(info, 2, 100, true);
                    }
                }
            }
        } catch (Throwable ex) { }
    }

    /**
     * Queues an event with flags 2, stamped with the milliseconds since the last press.
     */
    public final void sendTouchDown(int x, int y) {
        try {
            Layout evt = new Layout();
            evt.flags   = 2;
            evt.left    = x;
            evt.top     = y;
            evt.index   = (int) (System.currentTimeMillis() - touchDownTime);
            TT365.touchDispatcher.enqueue(evt);
        } catch (Throwable ex) { }
    }

    /**
     * Reports the current board line colour as ARGB; setValue writes it back through the game
     * panel.
     */
    @Override
    public final int getValue() {
        return screen.panel.boardLineColor.getArgb();
    }
}
