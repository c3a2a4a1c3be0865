/*
 * Shows a horizontally scrolling grid of board textures in the scrollTracker area beside a
 * coloured label panel. The 13 built-in assets come first, followed by every file found in the
 * storage folder; storage entries additionally get a delete tap zone. layout sizes cells and
 * spacing from the current fonts and tracker height, and draw fills grid columns top to bottom
 * from scrollOffset. Touch-down hit-tests the buttons and cells, onDrag scrolls once a threshold
 * is passed, and a release on the same cell that was pressed marks it and sends its image to
 * listener. Redraws lock only the tracker rectangle of the shared surface. The ValueHolder methods
 * read and write colours on controller.game.
 */
package com.tt365.board.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.CellView;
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

/**
 * Board view — displays the available board textures.
 *
 * The built-in textures come from the assets; further ones are read from CH/boards.
 */
public final class BoardView implements Renderable, ValueHolder, ScrollListener {

    /**
     * Static, so it is loaded only while null and shared by every instance; recycleImages clears
     * it, and the next BoardView loads it again.
     */
    public static BitmapHolder sharedIcon = null;
    public BoardController controller = null;
    /**
     * Screen area of this view, set by setBounds3 and by BoardController when its divider is
     * released.
     */
    public Frame scrollTracker = new Frame();
    public int panelWidth = 24; // left panel width

    public int gap = 10;           // vertical gap between cells
    public int cellWidth = 45;     // uniform grid cell width
    public int cellHeight = 58;    // uniform grid cell height
    /**
     * Vertical step between cells: a cell plus one text line for its size label, reset in the
     * constructor from ChatLayout.
     */
    public int rowStride = 58;     // row stride (cellHeight + lineHeightBelow1, for hit-test)
    /**
     * Number of cells stacked vertically in each grid column; grid index is column * columns +
     * row.
     */
    public int columns = 1;        // boards per column
    public int contentHeight = 0;  // total scrollable content width

    // ===================== Interaction =====================

    public int scrollOffset = 0;
    public int lastTouchX = 0;
    public int lastTouchY = 0;
    public boolean layoutDirty = true;
    public boolean tracking = false;
    public boolean scrolled = false;

    public int markedIndex = -1;    // index of the chosen board (-1 = none)
    public int selectedIndex = -1;  // index of currently touch-selected board (-1 = none)
    public int deleteIndex = -1;    // index of board being delete-tapped (-1 = none)
    public File[] boardFiles = new File[0];  // dynamic board texture files
    /**
     * Indices 0 to 12 are the built-in assets; index i from 13 upward holds boardFiles[i - 13].
     */
    public BitmapHolder[] boardImages = new BitmapHolder[0]; // built-in (1-13) + dynamic
    public int[] boardWidths = new int[0];
    public int[] boardHeights = new int[0];
    public BitmapHolder deleteButton = null;
    public BoardListener listener = null;
    public boolean closed = false;

    public boolean ready = false;

    public boolean pressed = false;
    public com.tt365.CellView customButton = new com.tt365.CellView("自制棋盘", 0);
    public int gridPadding = 20;         // horizontal padding before first column

    // ===================== Colour selection buttons =====================

    public int pressedButton = -1;  // index of pressed colour button (-1 = none)
    public String[] colourLabels = new String[2]; // label for each sub-button
    public ArgbColor[] colours = new ArgbColor[2];
    /**
     * Hit boxes for the two colour buttons; the constructor creates them empty.
     */
    public com.tt365.util.HitBox[] colourButtons = new com.tt365.util.HitBox[2];
    public long touchStartTime = 0;

    // ===================== Constructor =====================

    public BoardView(BoardController owner) {
        controller = owner;
        // Must be set before layout, which derives columns and gap from it.
        rowStride = cellHeight + ChatLayout.lineHeightBelow1;

        // Discover dynamic board files
        int dynamicCount = 0;
        try {
            File f = new File(TT365.dataDir, "CH");
            File f2 = new File(f, "boards");
            // With no folder there are no extra boards; if listFiles returns null, boardFiles
            // becomes null, but no index at or above 13 exists then, so it is never read.
            if (f2.exists()) {
                boardFiles = f2.listFiles();
                dynamicCount = (boardFiles != null) ? boardFiles.length : 0;
            }
        } catch (Throwable ignored) {
        }

        // Built-in boards first, then the ones found on storage
        boardImages = new BitmapHolder[13 + dynamicCount];
        boardWidths = new int[13 + dynamicCount];
        boardHeights = new int[13 + dynamicCount];

        // Sizes of the built-in boards
        int[] w = {45, 45, 45, 45, 275, 260, 283, 249, 244, 138, 145, 142, 285};
        int[] h = {58, 58, 58, 58, 194, 194, 144, 198, 153, 164, 143, 157, 195};
        // GIF boards 1-4
        for (int i = 0; i < 4; i++) {
            boardImages[i] = new BitmapHolder();
            BitmapHolder.loadFromAssets(boardImages[i], TT365.mainView.getResources().getAssets(), "images/bbg" + (i + 1) + ".gif", 1);
            boardWidths[i] = w[i];
            boardHeights[i] = h[i];
        }

        // JPG boards 5-13, then boards from storage
        for (int i = 4; i < boardImages.length; i++) {
            // Each load has its own try, so one failing image leaves a holder with size 0x0 in its
            // slot while the remaining boards still load.
            try {
                boardImages[i] = new BitmapHolder();
                if (i < 13) {
                    BitmapHolder.loadFromAssets(boardImages[i], TT365.mainView.getResources().getAssets(), "images/bbg" + (i + 1) + ".jpg", 1);
                } else {
                    BitmapHolder.loadFromFile(boardImages[i], boardFiles[i - 13], 1);
                }
                boardWidths[i] = boardImages[i].width;
                boardHeights[i] = boardImages[i].height;
            } catch (Throwable ignored) {
            }
        }

        // Delete button (assets/tt/iimages/del.png)
        deleteButton = new BitmapHolder();
        BitmapHolder.loadFromAssets(deleteButton, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);
        // Both thumbnail sizes are raised to at least one text line so the delete tap zone is
        // never smaller than a line.
        if (deleteButton.thumbWidth < ChatLayout.lineHeight)
            deleteButton.thumbWidth = ChatLayout.lineHeight;
        if (deleteButton.thumbHeight < ChatLayout.lineHeight)
            deleteButton.thumbHeight = ChatLayout.lineHeight;

        // Shared board icon (assets/tt/iimages/c.png)
        if (sharedIcon == null) {
            sharedIcon = new BitmapHolder();
            BitmapHolder.loadFromAssets(sharedIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/c.png", 1);
            if (sharedIcon.thumbWidth < ChatLayout.lineHeight)
                sharedIcon.thumbWidth = ChatLayout.lineHeight;
            if (sharedIcon.thumbHeight < ChatLayout.lineHeight)
                sharedIcon.thumbHeight = ChatLayout.lineHeight;
        }

        colourLabels[0] = "棋盘黑格颜色：";
        colourLabels[1] = "棋盘白格颜色：";
        // The first colour button shows the game's boardColorB and the second its darkSquare.
        colours[0] = controller.game.boardColorB;
        colours[1] = controller.game.darkSquare;
        colourButtons[0] = new HitBox();
        colourButtons[1] = new HitBox();

        // layoutDirty starts true, so this runs at once; scrollTracker is still zero-sized here,
        // so columns falls back to 1 until real bounds arrive.
        layout();
    }

    /**
     * Compute the grid layout: boards per column, gaps and scrollable width.
     */
    private void layout() {
        // The flag is cleared at the start, so a later setBounds3 or a divider release is what
        // triggers the next recompute.
        if (layoutDirty) {
            layoutDirty = false;
            panelWidth = ChatLayout.lineHeightBelow2 + 4;

            Paint p1 = ChatLayout.getPaintBelow2();
            int textHeight1 = (int) p1.measureText(colourLabels[0]) + 1;
            int labelHeight = ChatLayout.lineHeightBelow2;
            int iconHeight = sharedIcon.thumbHeight;
            int buttonHeight = ChatLayout.lineHeightBelow2 + 8;
            int lineHeight = ChatLayout.lineHeight;
            cellWidth = 45;
            // Cells are widened to at least the width of a sample size label, so labels like
            // 275x194 fit under each cell.
            int paddedTextW = (int) p1.measureText("1000x100") + 1;
            if (cellWidth < paddedTextW)
                cellWidth = paddedTextW;

            int customTextW = (int) p1.measureText("自制棋盘") + 12;
            customButton.paintSlot = ChatLayout.indexBelow2;
            // The custom button sits just right of the side panel, is centred vertically and moves
            // with scrollOffset.
            customButton.setBounds(scrollOffset + scrollTracker.left + panelWidth + 10,
                    scrollTracker.top + (scrollTracker.height - buttonHeight) / 2,
                    customTextW, buttonHeight);
            // The grid starts after the custom button's width plus 10 pixels.
            gridPadding = customTextW + 10;
            gap = lineHeight / 3;
            // Boards per column based on row stride
            int areaHeight = scrollTracker.height;
            // First estimate of cells per column; at least 1 even when the area is shorter than
            // one cell.
            columns = areaHeight / (rowStride + gap);
            if (columns <= 0) columns = 1;

            // Total content width
            int totalRows = (boardImages.length + columns - 1) / columns;
            // Provisional content width used only to decide whether scrolling can be reset to 0
            // because everything fits.
            contentHeight = totalRows * (cellWidth + 10) + customTextW + 20 + textHeight1;
            if (scrollTracker.width - panelWidth >= contentHeight)
                scrollOffset = 0;

            // Equal spacing
            columns = areaHeight / (rowStride + gap);
            if (columns <= 0) columns = 1;
            // Spreads the leftover height evenly over columns+1 gaps. With height 300, rowStride
            // 78 and gap 10: columns = 300/88 = 3, and gap = (300-234)/4 = 16.
            gap = (areaHeight - columns * rowStride) / (columns + 1);
            if (gap <= 0) gap = 1;

            totalRows = (boardImages.length + columns - 1) / columns;

            // Final scrollable width: 13 boards in 3 per column give 5 grid columns, so
            // 5*(cellWidth+10) plus gridPadding.
            contentHeight = totalRows * (cellWidth + 10) + gridPadding;
        }
    }

    // ===================== Drawing helpers =====================

    /**
     * Synchronous redraw: lockCanvas, draw, unlockCanvasAndPost.
     */
    private void redraw() {
        try {
            // Returns without drawing when there is no surface or the frame counter is below both
            // maxFrames and minFrames; before stage 3 it calls isReady2 instead of drawing.
            if (TT365.surfaceView == null)
                return;
            if (TT365.mainView.frameCounter < TT365.mainView.maxFrames
                    && TT365.mainView.frameCounter < TT365.mainView.minFrames)
                return;
            if (TT365.mainView.stage < 3) {
                TT365.mainView.isReady2();
                return;
            }
            Canvas canvas = null;
            boolean success = false;
            try {
                // Only the tracker rectangle is locked, so the rest of the surface keeps its
                // pixels.
                Rect rect = new Rect(scrollTracker.left, scrollTracker.top,
                        scrollTracker.left + scrollTracker.width, scrollTracker.top + scrollTracker.height);
                canvas = TT365.mainView.holder.lockCanvas(rect);
                if (canvas != null) {
                    // success is set before draw runs, so the canvas is still unlocked and posted
                    // if draw throws.
                    success = true;
                    draw(canvas);
                }
            } catch (Throwable ignored) {
            }
            if (success) {
                try {
                    TT365.mainView.holder.unlockCanvasAndPost(canvas);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public final void recycleImages() {
        // closed is set first so any later draw returns at once instead of touching the recycled
        // bitmaps.
        closed = true;
        BitmapHolder.recycle(sharedIcon);
        sharedIcon = null;
        BitmapHolder.recycle(deleteButton);
        deleteButton = null;
        if (boardImages != null) {
            for (int i = 0; i < boardImages.length; i++) {
                BitmapHolder.recycle(boardImages[i]);
                boardImages[i] = null;
            }
        }
    }

    // ===================== ValueHolder =====================

    @Override
    public final void setValue(int v) {
        // Builds a colour from v with the false flag, hands it to controller.game.setMoveList, and
        // repaints.
        ArgbColor abc = new ArgbColor(v, false);
        controller.game.setMoveList(abc);
        redraw();
    }

    @Override
    public final int getValue() {
        return controller.game.boardColorA.getArgb();
    }

    /**
     * Posts a touch-move event while a scroll drag is being tracked.
     */
    public final void sendTouchMove(int x, int y) {
        // Events are queued only while a scroll is being tracked; flags 1 marks a move and index
        // holds the milliseconds since touch-down.
        if (tracking) {
            Layout he = new Layout();
            he.flags = 1;
            he.left = x;
            he.top = y;
            he.index = (int) (System.currentTimeMillis() - touchStartTime);
            TT365.touchDispatcher.enqueue(he);
        }
    }

    /**
     * Set scroll tracker bounds.
     */
    public final void setBounds3(int left, int top, int width, int height) {
        // Marks the layout dirty only when a bound actually changes, so repeating the same bounds
        // costs no relayout.
        if (scrollTracker.left != left || scrollTracker.top != top
                || scrollTracker.width != width || scrollTracker.height != height) {
            scrollTracker.left = left;
            scrollTracker.top = top;
            scrollTracker.width = width;
            scrollTracker.height = height;
            layoutDirty = true;
        }
    }

    /**
     * Draws the board grid, the scrollbar and the side label.
     */
    public final void draw(Canvas canvas) {
        // Nothing is drawn after recycleImages has run.
        if (closed)
            return;
        if (layoutDirty)
            layout();

        // Reset clip
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                Region.Op.REPLACE);

        // Paint
        Paint p = ChatLayout.getPaintBelow1();
        Paint p2 = ChatLayout.getPaintBelow2();
        int fi = CustomPiecePanel.fontIndex;
        Paint p3 = ChatLayout.paints[fi];
        // Width of one glyph, used to centre the vertical label inside the side panel.
        int itemH = (int) p2.measureText("请");

        p2.setARGB(255, 64, 64, 64);
        canvas.drawRect(scrollTracker.left + panelWidth, scrollTracker.top,
                scrollTracker.left + scrollTracker.width, scrollTracker.top + scrollTracker.height, p2);

        // Limits grid drawing to the area right of the panel, so cells scrolled under it are
        // hidden.
        canvas.clipRect(scrollTracker.left + panelWidth, scrollTracker.top,
                scrollTracker.left + scrollTracker.width, scrollTracker.top + scrollTracker.height,
                Region.Op.INTERSECT);
        int i = 0;
        // Board image grid, filled column by column
        int startX = scrollTracker.left + scrollOffset + panelWidth + gridPadding;
        do {
            // A grid column whose right edge is left of the visible area is skipped by advancing i
            // by a full column without drawing.
            if (cellWidth + startX >= scrollTracker.left + panelWidth) {
                int rowY = scrollTracker.top + gap;
                for (int col = 0; col < columns; col++) {
                    // Ends the last, partly filled grid column when the boards run out.
                    if (i >= boardImages.length) break;

                    BitmapHolder bRef = boardImages[i];
                    if (bRef != null && bRef.bitmap != null) {
                        // The four GIF boards are drawn at their natural size, centred in the
                        // cell.
                        if (i < 4) {
                            canvas.drawBitmap(bRef.bitmap, startX + (cellWidth - bRef.width) / 2,
                                    rowY + (cellHeight - bRef.height) / 2, null);
                        } else {
                            // Other boards are scaled to fit 45x58 keeping their aspect ratio:
                            // 275x194 gives height 194*45/275 = 31, so 45x31. A 100x200 board
                            // gives 90, which exceeds 58, so it becomes 100*58/200 = 29 wide and
                            // 58 high.
                            int h1 = boardHeights[i] * 45 / boardWidths[i];
                            int w1;
                            if (h1 <= 58) {
                                w1 = 45;
                            } else {
                                int scaledWidth = boardWidths[i] * 58 / boardHeights[i];
                                h1 = 58;
                                w1 = scaledWidth;
                            }
                            bRef.drawable.setBounds(startX + (cellWidth - w1) / 2, rowY + (cellHeight - h1) / 2,
                                    startX + (cellWidth - w1) / 2 + w1, rowY + (cellHeight - h1) / 2 + h1);
                            bRef.drawable.draw(canvas);
                        }
                        // Only storage boards (index 13 and up) show the delete button, in the
                        // cell's bottom-right corner on a green backing; when it shows, no
                        // selection outline is drawn.
                        if (i >= 13 && deleteIndex == i) {
                            int dw = deleteButton.thumbWidth;
                            int dh = deleteButton.thumbHeight;

                            p2.setARGB(255, 0, 255, 0);
                            canvas.drawRect(startX + cellWidth - 1 - dw - 1, rowY + cellHeight - 1 - dh - 1, startX + cellWidth - 1, rowY + cellHeight - 1, p2);
                            deleteButton.drawable.setBounds(startX + cellWidth - 1 - dw, rowY + cellHeight - 1 - dh, startX + cellWidth - 1, rowY + cellHeight - 1);
                            deleteButton.drawable.draw(canvas);

                        } else {
                            // A blue outline for the current touch takes precedence over the red
                            // outline for the marked board.
                            if (selectedIndex == i) {
                                p2.setARGB(255, 0, 0, 255);
                                p2.setStyle(Paint.Style.STROKE);
                                canvas.drawRect(startX - 2, rowY - 2, startX + cellWidth + 2, rowY + cellHeight + 2, p2);
                                p2.setStyle(Paint.Style.FILL);
                            } else if (markedIndex == i) {
                                p2.setARGB(255, 255, 0, 0);
                                p2.setStyle(Paint.Style.STROKE);
                                canvas.drawRect(startX - 2, rowY - 2, startX + cellWidth + 2, rowY + cellHeight + 2, p2);
                                p2.setStyle(Paint.Style.FILL);
                            }
                        }

                    }

                    p3.setARGB(255, 0, 128, 192);
                    // The size label is drawn under every cell, even when its bitmap failed to
                    // load.
                    String sizeStr = String.valueOf(boardWidths[i]) + "x" + boardHeights[i];

                    float strX = startX + (cellWidth - p3.measureText(sizeStr)) / 2;
                    float strY = rowY + cellHeight + ChatLayout.ascents[fi] + 2;
                    canvas.drawText(sizeStr, strX, strY, p3);

                    rowY += rowStride + gap;
                    i++;
                }
                // Stops once every board has been placed; otherwise the loop moves on to the next
                // grid column.
                if (i >= boardImages.length) break;
            } else {
                i += columns;
            }
            startX += 10 + cellWidth;
        } while (startX < scrollTracker.left + scrollTracker.width);

        // Scrollbar
        if (scrollTracker.width - panelWidth < contentHeight || scrollOffset < 0) {
            if (contentHeight > 0) {
                int thumbX = scrollTracker.left + panelWidth + (scrollTracker.width - panelWidth) * (0 - scrollOffset) / contentHeight;
                int thumbW = (scrollTracker.width - panelWidth) * (scrollTracker.width - panelWidth) / contentHeight;
                int thumbH = TT365.getColumnCount();
                p2.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
                canvas.drawRect(thumbX, scrollTracker.top + scrollTracker.height - 1 - thumbH, thumbX + thumbW, scrollTracker.top + scrollTracker.height - 1, p2);
            }
        }

        // Reset clip
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

        // Left panel
        p2.setARGB(255, 0, 132, 132);
        canvas.drawRect(scrollTracker.left, scrollTracker.top,
                scrollTracker.left + panelWidth, scrollTracker.top + scrollTracker.height, p2);
        String left = "请选择棋盘材质";
        char[] chars = left.toCharArray();
        // Centres the label's lines vertically; if the label is taller than the area, it starts at
        // the top and runs past the bottom.
        int startY = scrollTracker.top + (scrollTracker.height - chars.length * ChatLayout.lineHeightBelow2) / 2;
        if (startY < scrollTracker.top) startY = scrollTracker.top;
        p2.setARGB(255, 255, 255, 255);
        for (int i1 = 0; i1 < chars.length; i1++) {
            String ch = String.valueOf(chars[i1]);
            // Draws the label one character per line, which produces vertical text.
            canvas.drawText(ch, scrollTracker.left + ((panelWidth - itemH) / 2), ChatLayout.ascentBelow2 + startY, p2);
            startY += ChatLayout.lineHeightBelow2;
        }
    }

    @Override
    public final void onDrag(Layout he) {
        // Only a drag that began with tracking set can scroll; any other drag does nothing.
        boolean request = tracking;
        if (request) {
            int dx = he.left - lastTouchX;
            if (dx < 0) dx = 0 - dx;
            // The pointer must first move one text line horizontally away from the touch-down
            // point; after that, scrolled is true and every move scrolls.
            if (scrolled || dx >= ChatLayout.lineHeight) {
                int newX = scrollOffset + he.left - lastTouchX;
                // Clamps the offset between 0 and view width minus content width: a 300-wide view
                // over 600 of content allows offsets from 0 to -300.
                if (newX > 0)
                    newX = 0;
                if (scrollTracker.width - panelWidth - newX > contentHeight)
                    newX = scrollTracker.width - panelWidth - contentHeight;
                if (scrollOffset != newX) {
                    scrollOffset = newX;
                    scrolled = true;
                    // Scrolling cancels the pressed custom button, the pressed colour button and
                    // both cell highlights, so the coming release activates nothing.
                    if (customButton.disabled)
                        customButton.disabled = false;
                    if (pressedButton != -1) {
                        pressedButton = -1;
                    }
                    selectedIndex = -1;
                    deleteIndex = -1;
                    request = true;
                } else {
                    request = false;
                }
                lastTouchX = he.left;
                lastTouchY = he.top;
            } else {
                request = false;
            }
        }
        if (request)
            redraw();
    }

    // ===================== Touch input =====================

    @Override
    public final void onRelease(Layout he) {
        try {

            pressed = false;
            // Holds whether the gesture scrolled; after a scroll, the release only resets state.
            boolean btnClicked = scrolled;
            tracking = false;
            scrolled = false;
            if (!btnClicked) {
                int x = he.left;
                int y = he.top;

                // customButton.disabled acts as the pressed flag here; the dialog appears only if
                // the release is still inside the button.
                if (customButton.disabled) {
                    customButton.disabled = false;
                    redraw();
                    if (customButton.containsPoint(x, y)) {
                        TT365.mainView.showDialog("本功能暂不支持！", 0, null);
                    }
                } else if (pressedButton != -1) {
                    // The colour dialog opens only when the release lands in the same colour
                    // button that was pressed.
                    int savedBtn = pressedButton;
                    pressedButton = -1;
                    redraw();
                    if (colourButtons[savedBtn].contains(x, y)) {
                        TT365View.colorSource = this;
                        TT365.mainView.log("TT_ColorPDia");
                    }
                } else {
                    int oldSel = selectedIndex;
                    int oldDel = deleteIndex;
                    selectedIndex = -1;
                    deleteIndex = -1;
                    // Same hit test as onTouchDown. With tracker left 0, no scroll, panelWidth 24,
                    // gridPadding 70 and cellWidth 45, x=160 gives (160-94)/55 = 1, and the cell
                    // spans 149 to 194. Division truncates toward zero, so points just left of the
                    // grid give column 0, but the bounds check below rejects them.
                    int gridX = (x - scrollTracker.left - scrollOffset - panelWidth - gridPadding) / (10 + cellWidth);
                    int gridY = (y - scrollTracker.top - gap) / (rowStride + gap);
                    int cellY = scrollTracker.top + gap + (rowStride + gap) * gridY;
                    int cellX = scrollTracker.left + scrollOffset + panelWidth + gridPadding + (cellWidth + 10) * gridX;
                    int deleteHit = -1;
                    int selectHit = -1;
                    // Touches in the gaps or on the size-label strip miss every cell.
                    if (x >= cellX && x < cellX + cellWidth && y >= cellY && y < cellY + cellHeight) {
                        int boardIndex = gridX * columns + gridY;
                        if (boardIndex >= 0 && boardIndex < boardImages.length) {

                            if (boardIndex >= 13 && x > cellX + cellWidth - 2 - deleteButton.thumbWidth && y >= cellY + cellHeight - 2 - deleteButton.thumbHeight) {
                                deleteHit = boardIndex;
                                selectHit = -1;
                            } else {
                                selectHit = boardIndex;
                                deleteHit = -1;
                            }

                        }
                    }

                    // A board becomes marked only when the same cell is both pressed and released.
                    if (oldSel != -1 && oldSel == selectHit) {
                        markedIndex = selectHit;
                    }
                    if (oldSel != -1 || markedIndex != -1 || oldDel != -1) {
                        redraw();
                    }

                    // Since the selected and delete states are exclusive, this fires only when the
                    // same cell was selected at press and release, so markedIndex equals that
                    // cell. The listener gets the asset name for built-in boards or the File for
                    // storage boards.
                    if ((oldDel == -1 || oldDel != deleteHit) && oldSel != -1 && oldSel == selectHit && listener != null) {
                        ImageInfo ii = new ImageInfo();
                        ii.frames = new AnimatedImage(boardImages[markedIndex]);
                        ii.width = boardWidths[markedIndex];
                        ii.height = boardHeights[markedIndex];
                        if (markedIndex < 4)
                            ii.fileName = "images/bbg" + (markedIndex + 1) + ".gif";
                        else if (markedIndex < 13)
                            ii.fileName = "images/bbg" + (markedIndex + 1) + ".jpg";
                        else
                            ii.file = boardFiles[markedIndex - 13];

                        listener.onImageLoaded(ii, 2, 100, true);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resets all gesture state, then checks in priority order: the custom button, the two colour
     * buttons, and finally the grid.
     */
    public final void onTouchDown(int xPos, int yPos) {
        pressed = true;
        touchStartTime = System.currentTimeMillis();
        lastTouchX = xPos;
        lastTouchY = yPos;
        tracking = false;
        scrolled = false;
        pressedButton = -1;

        if (customButton.containsPoint(xPos, yPos)) {
            customButton.disabled = true;
            redraw();
        } else if (colourButtons[0].contains(xPos, yPos)) {
            pressedButton = 0;
            redraw();
        } else if (colourButtons[1].contains(xPos, yPos)) {
            pressedButton = 1;
            redraw();
        } else {
            int oldSel = selectedIndex;
            int oldDel = deleteIndex;
            selectedIndex = -1;
            deleteIndex = -1;

            // Grid columns step by cellWidth+10 and rows by rowStride+gap, and the index runs
            // column-major, matching draw.
            int gridCol = (xPos - scrollTracker.left - scrollOffset - panelWidth - gridPadding) / (cellWidth + 10);

            int gridRow = (yPos - scrollTracker.top - gap) / (rowStride + gap);
            int cellY2 = scrollTracker.top + gap + (rowStride + gap) * gridRow;
            int cellX2 = scrollTracker.left + scrollOffset + panelWidth + gridPadding + (cellWidth + 10) * gridCol;
            if (xPos >= cellX2 && xPos < cellX2 + cellWidth
                    && yPos >= cellY2 && yPos < cellY2 + cellHeight) {

                int boardIndex = gridCol * columns + gridRow;

                if (boardIndex >= 0 && boardIndex < boardImages.length) {

                    // Delete button hit detection (for custom boards ≥14)
                    if (boardIndex >= 13
                            && xPos > cellX2 + cellWidth - 2 - deleteButton.thumbWidth
                            && yPos >= cellY2 + cellHeight - 2 - deleteButton.thumbHeight) {
                        // Only storage boards have a delete zone: the bottom-right area the size
                        // of the delete thumbnail.
                        deleteIndex = boardIndex;
                    } else {
                        // Normal cell touch — mark as selected
                        selectedIndex = boardIndex;
                    }
                }
            }

            // Repaints only when a highlight actually changed.
            if (oldSel != selectedIndex || oldDel != deleteIndex) {
                redraw();
            }
        }
        // Drags are tracked only when the content can scroll.
        if (scrollTracker.width - panelWidth < contentHeight || scrollOffset < 0) {
            tracking = true;
        }

        TT365.touchDispatcher.reset(this);
    }

    /** Send touch-end event for tracking sequence. */
    public final void sendTouchEnd(int x, int y) {
        // Unlike sendTouchMove, this queues the event even when no scroll is tracked; flags 2
        // marks the end of the touch.
        try {
            Layout he = new Layout();
            he.flags = 2;
            he.left = x;
            he.top = y;
            he.index = (int) (System.currentTimeMillis() - touchStartTime);
            TT365.touchDispatcher.enqueue(he);
        } catch (Throwable ignored) {
        }
    }

}
