/*
 * Shows a horizontally scrolling set of board images to pick from, next to a line-color swatch and
 * a custom-board button, and hands the picked board on to imageLoader. The constructor loads
 * fourteen asset boards plus each entry listed in dataDir/junqi/boards, then updateLayout fits the
 * cells into vertical strips of `columns` cells each, so a board index is strip * columns + slot.
 * Presses go through onTouchDown, moves through sendTap and onDrag, releases through sendRelease
 * and onRelease, with dragActive, scrollable and scrolling carrying the gesture state between
 * them. Visual changes are repainted through postFrame, which locks only this panel's rectangle on
 * the shared surface.
 */
package com.tt365.i.board;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.ValueHolder;
import com.tt365.filetree.BoardListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.AnimatedImage;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;

public final class BoardPickerPanel implements BoardElement, ValueHolder, ScrollListener {
    public JunqiBoardScreen screen = null;
    public Frame bounds = new Frame();
    /**
     * Width of the left sidebar that holds the vertical title; updateLayout recomputes it from the
     * small font's line height.
     */
    public int sidebarWidth = 24;
    public int padding = 10;
    /**
     * updateLayout widens this to fit a "1000x100" size caption; cellHeight stays 58, the height
     * of the preview box.
     */
    public int cellWidth = 45;
    public int cellHeight = 58;
    /**
     * Vertical pitch of one cell without padding; the constructor adds room for the size caption
     * below the 58-pixel preview.
     */
    public int rowHeight = cellHeight;
    /**
     * Number of cells stacked top to bottom in each vertical strip, never less than 1.
     */
    public int columns = 1;
    /**
     * Total horizontal extent of the scrollable content in pixels (strips times cellWidth + 10,
     * plus labelWidth), compared against the visible width bounds.width - sidebarWidth.
     */
    public int contentHeight = 0;
    /**
     * Horizontal shift of the content, kept between visible width minus contentHeight and 0; 0
     * shows the color controls at the left edge.
     */
    public int scrollOffset = 0;
    public int touchX = 0;
    public int touchY = 0;
    /**
     * Set on press only when the content overflows or is already shifted; it gates sendTap and is
     * cleared on release.
     */
    public boolean scrollable = false;
    /**
     * Becomes true once a drag has actually moved the content; a release after that activates
     * nothing.
     */
    public boolean scrolling = false;
    /**
     * Index of the chosen board, outlined in red; blueSelected is the board under the current
     * press, outlined in blue, and deleteIndex the user board whose delete corner is pressed, with
     * -1 meaning none for all three.
     */
    public int redSelected = -1;
    public int blueSelected = -1;
    public int deleteIndex = -1;
    public File[] boardFiles = new File[0];
    public BitmapHolder[] boardImages = new BitmapHolder[0];
    /**
     * Board sizes used for scaling and for the caption; an entry stays 0 when its image fails to
     * load.
     */
    public int[] boardWidths = new int[0];
    public int[] boardHeights = new int[0];
    public BitmapHolder deleteIcon = null;
    public BoardListener imageLoader = null;
    public boolean closed = false;
    public boolean ready = false;
    /**
     * Static swatch icon shared by all instances; the first constructor that finds it null loads
     * it, and recycle clears it again.
     */
    public static BitmapHolder sharedIcon = null;
    public boolean dragActive = false;
    /**
     * setBounds sets this when the area changes, and draw calls updateLayout while it is set.
     */
    public boolean layoutDirty = true;
    /**
     * Hit area of the color label and swatch; its left edge moves with scrollOffset.
     */
    public HitBox colorButton = new HitBox();
    public boolean colorButtonPressed = false;
    /**
     * Its disabled flag doubles as the pressed state between press and release.
     */
    public CellView customButton = new CellView("自制棋盘", 0);
    public String label = "棋盘线条颜色：";
    public int labelWidth = 20;
    public long startTime = 0;

    /**
     * Builds every board image up front, sizes the two icons and then computes the layout; asset
     * access goes through TT365.mainView, so that must already exist.
     */
    public BoardPickerPanel(JunqiBoardScreen parentScreen) {
        screen = parentScreen;
        // 58 is the preview height; the extra line fits the WxH caption drawn below it.
        rowHeight = 58 + ChatLayout.lineHeightBelow1;
        int uploadedCount = 0;
        // Any failure while listing the directory leaves zero user boards, and a null from
        // listFiles also counts as zero.
        try {
            File rootDir = new File(TT365.dataDir, "junqi");
            File boardsDir = new File(rootDir, "boards");
            if (boardsDir.exists()) {
                boardFiles = boardsDir.listFiles();
                uploadedCount = boardFiles == null ? 0 : boardFiles.length;
            }
        } catch (Throwable t) {
        }
        // Indices 0-4 are built-in GIF boards, 5-13 built-in JPG boards, 14 and up user board files
        boardImages = new BitmapHolder[uploadedCount + 14];
        boardWidths = new int[boardImages.length];
        boardHeights = new int[boardImages.length];
        // The GIF boards get these fixed sizes; boards from index 5 onward take their size from
        // the decoded image below.
        int[] builtinWidths = {45, 45, 45, 45, 45, 275, 260, 283, 249, 244, 138, 145, 142, 285};
        int[] builtinHeights = {58, 58, 58, 58, 58, 194, 194, 144, 198, 153, 164, 143, 157, 195};
        for (int i = 0; i < 5; i++) {
            boardImages[i] = new BitmapHolder();
            BitmapHolder.loadFromAssets(boardImages[i], TT365.mainView.getResources().getAssets(), "images/bbg" + i + ".gif", 1);
            boardWidths[i] = builtinWidths[i];
            boardHeights[i] = builtinHeights[i];
        }
        for (int i = 5; i < boardImages.length; i++) {
            // A board that fails to load keeps its holder, but its width and height stay 0 and it
            // still takes up a cell.
            try {
                BitmapHolder image;
                boardImages[i] = image = new BitmapHolder();
                if (i < 14) {
                    BitmapHolder.loadFromAssets(image, TT365.mainView.getResources().getAssets(), "images/bbg" + i + ".jpg", 1);
                } else {
                    // User files start at index 14, so boardFiles[i - 14] lines up with the slot.
                    BitmapHolder.loadFromFile(image, boardFiles[i - 14], 1);
                }
                boardWidths[i] = image.width;
                boardHeights[i] = image.height;
            } catch (Throwable corrupt) {
            }
        }
        deleteIcon = new BitmapHolder();
        BitmapHolder.loadFromAssets(deleteIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);
        // Icons are drawn at thumb size, so both dimensions are raised to at least one text line
        // height; this also sets the size of the delete-corner hit area.
        if (deleteIcon.thumbWidth < ChatLayout.lineHeight) {
            deleteIcon.thumbWidth = ChatLayout.lineHeight;
        }
        if (deleteIcon.thumbHeight < ChatLayout.lineHeight) {
            deleteIcon.thumbHeight = ChatLayout.lineHeight;
        }
        // Loaded only once across instances because the field is static.
        if (sharedIcon == null) {
            sharedIcon = new BitmapHolder();
            BitmapHolder.loadFromAssets(sharedIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/c.png", 1);
            if (sharedIcon.thumbWidth < ChatLayout.lineHeight) {
                sharedIcon.thumbWidth = ChatLayout.lineHeight;
            }
            if (sharedIcon.thumbHeight < ChatLayout.lineHeight) {
                sharedIcon.thumbHeight = ChatLayout.lineHeight;
            }
        }
        updateLayout();
    }

    /**
     * Recomputes sizes only while layoutDirty is set. Example: bounds.height 200, rowHeight 70 and
     * ChatLayout.lineHeight 30 give padding 10 and columns 200 / 80 = 2, then padding (200 - 140)
     * / 3 = 20; 14 boards then need 7 strips, so contentHeight is 7 * (cellWidth + 10) +
     * labelWidth.
     */
    private void updateLayout() {
        if (layoutDirty) {
            layoutDirty = false;
            Paint paint = ChatLayout.getPaintBelow2();
            sidebarWidth = ChatLayout.lineHeightBelow2 + 4;
            int labelW = (int) paint.measureText(label) + 1;
            int y = 4 + ChatLayout.lineHeightBelow2;
            int iconH = y + sharedIcon.thumbHeight;
            int btnH = ChatLayout.lineHeightBelow2 + 8;
            int spacing = ChatLayout.lineHeight / 3;
            cellWidth = 45;
            int textW = (int) paint.measureText("1000x100") + 1;
            if (cellWidth < textW) {
                cellWidth = textW;
            }
            // Tracks scrollOffset so the color controls scroll along with the boards.
            colorButton.left = scrollOffset + bounds.left + sidebarWidth + 10;
            colorButton.width = labelW + 10;
            // labelWidth reserves the label text plus 21 pixels before the first strip of boards.
            labelW += 20;
            labelWidth = labelW;
            // Centers the swatch block and the custom button vertically; the loop shrinks the gap,
            // but not below 5, until the block starts at least 2 pixels from the top.
            y = (bounds.height - iconH - spacing - btnH) / 2;
            while (y < 2 && spacing > 5) {
                spacing--;
                y = (bounds.height - iconH - spacing - btnH) / 2;
            }
            colorButton.top = bounds.top + y;
            colorButton.height = iconH;
            int btnW = (int) paint.measureText("自制棋盘") + 12;
            customButton.paintSlot = ChatLayout.indexBelow2;
            // Centers the custom button under the color controls, one gap below the swatch.
            customButton.setBounds(colorButton.left + (colorButton.width - customButton.width) / 2,
                    colorButton.top + colorButton.height + spacing, btnW, btnH);
            padding = ChatLayout.lineHeight / 3;
            // The first pass with the base padding decides how many strips are needed, and resets
            // scrollOffset to 0 when everything fits the visible width.
            columns = bounds.height / (rowHeight + padding);
            if (columns <= 0) {
                columns = 1;
            }
            // labelW is reused here as the strip count, rounded up: 15 boards in strips of 2 give
            // 8.
            labelW = boardImages.length / columns;
            if (boardImages.length % columns != 0) {
                labelW++;
            }
            contentHeight = labelW * (cellWidth + 10) + labelWidth;
            if (bounds.width - sidebarWidth >= contentHeight) {
                scrollOffset = 0;
            }
            // The second pass recomputes with the same padding, then spreads the leftover height
            // evenly over columns + 1 gaps, at least 1 pixel each.
            columns = bounds.height / (rowHeight + padding);
            if (columns <= 0) {
                columns = 1;
            }
            padding = (bounds.height - columns * rowHeight) / (columns + 1);
            if (padding <= 0) {
                padding = 1;
            }
            labelW = boardImages.length / columns;
            if (boardImages.length % columns != 0) {
                labelW++;
            }
            // Recomputed from the same strip count; it stays a horizontal width.
            contentHeight = labelW * (cellWidth + 10) + labelWidth;
        }
    }

    /**
     * Redraws only this panel straight onto the surface. It is skipped when there is no surface
     * view or the frame counter is still below both limits, routed to mainView.isReady2() while
     * stage is under 3, and otherwise drawn into a canvas locked to bounds. The canvas is posted
     * only if the lock returned one, and every error is swallowed.
     */
    private void postFrame() {
        try {
            if (TT365.surfaceView == null || TT365.mainView.frameCounter < TT365.mainView.maxFrames && TT365.mainView.frameCounter < TT365.mainView.minFrames) {
                return;
            }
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
                } catch (Throwable locked2) {
                }
                if (locked) {
                    try {
                        TT365.mainView.holder.unlockCanvasAndPost(canvas);
                    } catch (Throwable locked3) {
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Marks the panel closed so draw does nothing afterwards, then frees every bitmap; the static
     * sharedIcon is nulled so the next constructor reloads it.
     */
    public final void recycle() {
        closed = true;
        BitmapHolder.recycle(sharedIcon);
        sharedIcon = null;
        BitmapHolder.recycle(deleteIcon);
        deleteIcon = null;
        if (boardImages != null) {
            for (int i = 0; i < boardImages.length; i++) {
                BitmapHolder.recycle(boardImages[i]);
                boardImages[i] = null;
            }
        }
    }

    @Override
    public final void setValue(int argb) {
        ArgbColor newColor = new ArgbColor(argb, false);
        screen.parent.setLineColor(newColor);
        postFrame();
    }

    /**
     * Turns a pointer move into a queued event carrying flags 1, the position and the time elapsed
     * since startTime, but only while scrollable; moves on content that does not overflow are
     * dropped.
     */
    public final void sendTap(int x, int y) {
        if (scrollable) {
            Layout touch = new Layout();
            touch.flags = 1;
            touch.left = x;
            touch.top = y;
            touch.index = (int) (System.currentTimeMillis() - startTime);
            TT365.touchDispatcher.enqueue(touch);
        }
    }

    /**
     * Only a real change marks the layout dirty, so repeated calls with the same area cost
     * nothing.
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
     * Paints, in order, the dark background, the color label and swatch, the custom button, the
     * visible board strips, the scroll indicator and finally the sidebar title; nothing is drawn
     * once closed.
     */
    public final void draw(Canvas canvas) {
        int labelHeight;
        int slotWidth;
        int margin;
        int rowY;
        if (!closed) {
            if (layoutDirty) {
                updateLayout();
            }
            // A REPLACE with the whole screen undoes earlier clipping before this panel narrows it
            // to its own area.
            canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            Paint sharedPaint = ChatLayout.getPaintBelow1();
            Paint textPaint = ChatLayout.getPaintBelow2();
            // Paint slot picked by JunqiBoardScreen.colorIndex, used for the size captions.
            Paint dimmerText = ChatLayout.paints[JunqiBoardScreen.colorIndex];
            // Width of one CJK glyph, used to center the vertical title in the sidebar.
            int cjkAdvance = (int) textPaint.measureText("请");

            textPaint.setARGB(255, 64, 64, 64);
            canvas.drawRect(bounds.left + sidebarWidth, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, textPaint);
            // Board content is clipped to the area right of the sidebar, so scrolled strips never
            // paint over it.
            canvas.clipRect(bounds.left + sidebarWidth, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

            colorButton.left = scrollOffset + bounds.left + sidebarWidth + 10;
            int cursorX = colorButton.left;
            // Splits the height left after the button, the label line and the swatch into three
            // equal gaps: above the label, between swatch and button, and below the button.
            margin = (bounds.height
                    - customButton.height
                    - ChatLayout.lineHeightBelow2
                    - sharedIcon.thumbHeight) / 3;
            rowY = bounds.top + margin;
            textPaint.setARGB(255, 0, 0, 255);
            canvas.drawText(label, cursorX, rowY + ChatLayout.ascentBelow2, textPaint);
            int cellY = rowY + ChatLayout.lineHeightBelow2 + 4;
            int swatchX = cursorX + ChatLayout.lineHeightBelow2;

            // A yellow frame, 2 pixels wider on each side, shows that the swatch is pressed.
            if (colorButtonPressed) {
                textPaint.setARGB(255, 255, 255, 0);
                canvas.drawRect(swatchX - 2, cellY - 2, swatchX + sharedIcon.thumbWidth + 2, cellY + sharedIcon.thumbHeight + 2, textPaint);
            }

            // textPaint keeps the line color after this fill, so the line drawn next uses it too.
            textPaint.setColor(screen.parent.lineColor.getArgb());
            canvas.drawRect(swatchX, cellY, swatchX + sharedIcon.thumbWidth, cellY + sharedIcon.thumbHeight, textPaint);
            sharedIcon.drawable.setBounds(swatchX, cellY, swatchX + sharedIcon.thumbWidth, cellY + sharedIcon.thumbHeight);
            sharedIcon.drawable.draw(canvas);
            cursorX = swatchX + sharedIcon.thumbWidth + 2;
            int lineY = cellY + sharedIcon.thumbHeight / 2;
            canvas.drawLine(cursorX, lineY, colorButton.left + colorButton.width - 10, lineY, textPaint);

            // Repositioned on every frame so the button follows the scrolled color controls.
            customButton.left = colorButton.left + (colorButton.width - customButton.width) / 2;
            customButton.top = bounds.top + margin + ChatLayout.lineHeightBelow2 + sharedIcon.thumbHeight + margin;
            customButton.draw(canvas);

            // scrolledX is the left edge of the current strip, starting after the color controls;
            // row is the running board index, not a grid row.
            int scrolledX = scrollOffset + bounds.left + sidebarWidth + labelWidth;
            int row = 0;
            do {
                // A strip whose right edge lies left of the visible area is skipped by advancing
                // the index by a whole strip.
                if (cellWidth + scrolledX >= bounds.left + sidebarWidth) {
                    rowY = bounds.top + padding;
                    for (int col = 0; col < columns && row < boardImages.length; ++col) {
                        int cellX;
                        int boardW;
                        if (boardImages[row] != null && boardImages[row].bitmap != null) {
                            // GIF boards are drawn at their natural bitmap size, centered in the
                            // cell.
                            if (row < 5) {
                                canvas.drawBitmap(boardImages[row].bitmap, scrolledX + (cellWidth - boardImages[row].width) / 2, rowY + (cellHeight - boardImages[row].height) / 2, null);
                            } else {
                                // Scale the board preview to fit the 45x58 cell
                                cellX = boardHeights[row] * 45 / boardWidths[row];
                                // cellX first holds the height at the full 45-pixel width; if that
                                // is taller than 58, the width is scaled instead. Example: a
                                // 100x200 image gives 90, too tall, so the width becomes 100 * 58
                                // / 200 = 29 at height 58; a 275x194 image gives 31, so it is
                                // drawn 45x31, placed (58 - 31) / 2 = 13 pixels down.
                                if (cellX <= 58) {
                                    slotWidth = 45;
                                } else {
                                    slotWidth = boardWidths[row] * 58 / boardHeights[row];
                                    cellX = 58;
                                }
                                boardImages[row].drawable.setBounds(
                                        scrolledX + (cellWidth - slotWidth) / 2,
                                        rowY + (cellHeight - cellX) / 2,
                                        scrolledX + (cellWidth - slotWidth) / 2 + slotWidth,
                                        rowY + (cellHeight - cellX) / 2 + cellX);
                                boardImages[row].drawable.draw(canvas);
                            }

                            // The checks run delete corner, then blue press, then red choice, so a
                            // pressed cell shows blue even when it is also the chosen one.
                            if (row >= 14 && deleteIndex == row) {
                                boardW = deleteIcon.thumbWidth;
                                cellX = deleteIcon.thumbHeight;
                                textPaint.setARGB(255, 0, 255, 0);

                                canvas.drawRect(
                                        scrolledX + cellWidth - 1 - boardW - 1,
                                        rowY + cellHeight - 1 - cellX - 1,
                                        scrolledX + cellWidth - 1,
                                        rowY + cellHeight - 1,
                                        textPaint);

                                deleteIcon.drawable.setBounds(
                                        scrolledX + cellWidth - 1 - boardW - 1,
                                        rowY + cellHeight - 1 - cellX - 1,
                                        scrolledX + cellWidth - 1,
                                        rowY + cellHeight - 1);

                                deleteIcon.drawable.draw(canvas);
                            } else if (blueSelected == row) {
                                textPaint.setARGB(255, 0, 0, 255);
                                // Outlines are stroked 2 pixels outside the cell, and the style
                                // goes back to FILL afterwards so later fills are not hollow.
                                textPaint.setStyle(Paint.Style.STROKE);
                                canvas.drawRect(
                                        scrolledX - 2,
                                        rowY - 2,
                                        scrolledX + cellWidth + 2,
                                        rowY + cellHeight + 2,
                                        textPaint);

                                textPaint.setStyle(Paint.Style.FILL);
                            } else if (redSelected == row) {
                                textPaint.setARGB(255, 255, 0, 0);
                                textPaint.setStyle(Paint.Style.STROKE);
                                canvas.drawRect(
                                        scrolledX - 2,
                                        rowY - 2,
                                        scrolledX + cellWidth + 2,
                                        rowY + cellHeight + 2,
                                        textPaint);
                                textPaint.setStyle(Paint.Style.FILL);
                            }
                        }
                        dimmerText.setARGB(255, 0, 128, 192);
                        // The caption shows the stored WxH and is drawn even for an image that
                        // failed to load, as 0x0.
                        String text = new StringBuilder(String.valueOf(boardWidths[row])).append("x").append(boardHeights[row]).toString();
                        float textWidth = dimmerText.measureText(text);

                        canvas.drawText(
                                text,
                                scrolledX + (cellWidth - textWidth) / 2.0f,
                                rowY + cellHeight + ChatLayout.ascents[JunqiBoardScreen.colorIndex] + 2,
                                dimmerText);
                        // Moves down one slot; after columns slots the inner loop ends and the
                        // next strip starts.
                        rowY += rowHeight + padding;
                        row++;
                        if (row >= boardImages.length) {
                            break;
                        }
                    }
                    if (row >= boardImages.length) {
                        break;
                    }
                } else {
                    row += columns;
                }

                // The loop stops at the panel's right edge or, through the breaks above, after the
                // last board.
                scrolledX += cellWidth + 10;
            } while (scrolledX < bounds.left + bounds.width);
            // The scroll indicator runs along the bottom edge while content overflows; its start
            // is proportional to -scrollOffset and its length to visible over content. Visible
            // 300, content 600 and offset -150 put it 75 pixels in and 150 long, and its thickness
            // comes from TT365.getColumnCount().
            if ((bounds.width - sidebarWidth < contentHeight || scrollOffset < 0) && contentHeight > 0) {
                int indicatorX = bounds.left + sidebarWidth + (bounds.width - sidebarWidth) * (0 - scrollOffset) / contentHeight;
                labelHeight = (bounds.width - sidebarWidth) * (bounds.width - sidebarWidth) / contentHeight;
                slotWidth = TT365.getColumnCount();
                textPaint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());

                canvas.drawRect(indicatorX, bounds.top + bounds.height - 1 - slotWidth, indicatorX + labelHeight, bounds.top + bounds.height - 1, textPaint);
            }
            // Resets the clip again so the sidebar, which lies outside the board area, can be
            // painted.
            canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            textPaint.setARGB(255, 0, 132, 132);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + sidebarWidth, bounds.top + bounds.height, textPaint);
            char[] title = "请选择棋盘材质".toCharArray();
            // The title is centered as a vertical column of glyphs, one per line, and is moved
            // down to the top edge when it is too tall to fit.
            rowY = bounds.top + (bounds.height - title.length * ChatLayout.lineHeightBelow2) / 2;
            if (rowY < bounds.top) {
                rowY = bounds.top;
            }
            textPaint.setARGB(255, 255, 255, 255);
            for (labelHeight = 0; labelHeight < title.length; ++labelHeight) {
                canvas.drawText(new StringBuilder().append(title[labelHeight]).toString(), bounds.left + (sidebarWidth - cjkAdvance) / 2, rowY + ChatLayout.ascentBelow2, textPaint);
                rowY += ChatLayout.lineHeightBelow2;
            }
        }
    }

    @Override
    public final void onDrag(Layout dragEvent) {
        boolean needRedraw = false;
        if (scrollable) {
            int deltaX = dragEvent.left - touchX;
            if (deltaX < 0) {
                deltaX = 0 - deltaX;
            }
            if (!(scrolling || deltaX >= ChatLayout.lineHeight)) return;
            // Clamped to [visible width - contentHeight, 0]; with visible 300 and content 600 the
            // offset stays between -300 and 0.
            int nextOffset = scrollOffset + dragEvent.left - touchX;
            if (nextOffset > 0) {
                nextOffset = 0;
            }
            if (bounds.width - sidebarWidth - nextOffset > contentHeight) {
                nextOffset = bounds.width - sidebarWidth - contentHeight;
            }
            if (scrollOffset != nextOffset) {
                scrollOffset = nextOffset;
                scrolling = true;
                // Once the content moves, pending presses on both buttons are cancelled.
                if (customButton.disabled) {
                    customButton.disabled = false;
                }
                if (colorButtonPressed) {
                    colorButtonPressed = false;
                }
                needRedraw = true;
            }
            touchX = dragEvent.left;
            touchY = dragEvent.top;
        }
        if (!needRedraw) return;
        postFrame();
    }

    /**
     * Starts a gesture: records the point, clears the scroll flags, then presses the custom
     * button, the color controls or a board cell, in that priority; only a changed highlight
     * triggers a redraw.
     */
    public final void onTouchDown(int x, int y) {
        dragActive = true;
        touchX = x;
        touchY = y;
        scrollable = false;
        scrolling = false;
        if (customButton.containsPoint(x, y)) {
            customButton.disabled = true;
            postFrame();
        } else if (colorButton.contains(x, y)) {
            colorButtonPressed = true;
            postFrame();
        } else {
            int prevBlue = blueSelected;
            int prevDelete = deleteIndex;
            blueSelected = -1;
            deleteIndex = -1;
            // Hit test: the strip comes from x and the slot from y, and the point must then fall
            // inside the 58-pixel preview box, not in a gap or the caption. Example with cellWidth
            // 45 and a point 130 pixels into the strips: strip 130 / 55 = 2 starts at 110, so the
            // point is inside; slot 1 with columns 2 gives board 5.
            int col = (x - bounds.left - scrollOffset - sidebarWidth - labelWidth) / (cellWidth + 10);
            int row = (y - bounds.top - padding) / (rowHeight + padding);
            int cellTop = bounds.top + padding + (rowHeight + padding) * row;
            int cellLeft = bounds.left + scrollOffset + sidebarWidth + labelWidth + (cellWidth + 10) * col;
            if (x >= cellLeft && x < cellLeft + cellWidth && y >= cellTop && y < cellTop + cellHeight && (col = col * columns + row) >= 0 && col < boardImages.length) {
                // On user boards (index 14 and up), a press in the bottom-right corner the size of
                // the delete icon counts as a delete press instead of a selection.
                if (col >= 14 && x > cellLeft + cellWidth - 2 - deleteIcon.thumbWidth && y >= cellTop + cellHeight - 2 - deleteIcon.thumbHeight) {
                    deleteIndex = col;
                } else {
                    blueSelected = col;
                }
            }
            if (prevBlue != blueSelected || prevDelete != deleteIndex) {
                postFrame();
            }
        }
        // scrollable is settled here for the whole gesture, whichever control was hit.
        if (bounds.width - sidebarWidth < contentHeight || scrollOffset < 0) {
            scrollable = true;
        }
        TT365.touchDispatcher.reset(this);
    }

    @Override
    public final void onRelease(Layout touch) {
        try {
            dragActive = false;
            boolean wasScrolling = scrolling;
            scrollable = false;
            this.scrolling = false;
            if (!wasScrolling) {
                int x = touch.left;
                int y = touch.top;
                if (customButton.disabled) {
                    customButton.disabled = false;
                    postFrame();
                    if (customButton.containsPoint(x, y)) {
                        TT365.mainView.showDialog("本功能暂不支持！", 0, null);
                    }
                } else if (colorButtonPressed) {
                    colorButtonPressed = false;
                    postFrame();
                    if (colorButton.contains(x, y)) {
                        TT365View.colorSource = this;
                        TT365.mainView.log("TT_ColorPDia");
                    }
                } else {
                    int prevBlue = blueSelected;
                    int prevDelete = deleteIndex;
                    blueSelected = -1;
                    deleteIndex = -1;
                    // Same hit test as onTouchDown, reusing x and y as strip and slot, then x as
                    // the board index.
                    x = (x - bounds.left - scrollOffset - sidebarWidth - labelWidth) / (cellWidth + 10);
                    y = (y - bounds.top - padding) / (rowHeight + padding);
                    int cellTop = bounds.top + padding + (rowHeight + padding) * y;
                    int cellLeft = bounds.left + scrollOffset + sidebarWidth + labelWidth + (cellWidth + 10) * x;
                    int blueCandidate = -1;
                    int deleteCandidate = -1;
                    if (touch.left >= cellLeft && touch.left < cellLeft + cellWidth && touch.top >= cellTop && touch.top < cellTop + cellHeight && (x = x * columns + y) >= 0 && x < boardImages.length) {
                        if (x >= 14 && touch.left > cellLeft + cellWidth - 2 - deleteIcon.thumbWidth && touch.top >= cellTop + cellHeight - 2 - deleteIcon.thumbHeight) {
                            deleteCandidate = x;
                        } else {
                            blueCandidate = x;
                        }
                    }
                    // Releasing on the same board that was pressed selects it
                    if (prevBlue != -1 && prevBlue == blueCandidate) {
                        redSelected = blueCandidate;
                    }
                    if (prevBlue != -1 || redSelected != -1 || prevDelete != -1) {
                        postFrame();
                    }
                    // The board goes to imageLoader only when press and release hit the same board
                    // and the press was not on a delete corner; otherwise only the redraw above
                    // happens.
                    if (!((prevDelete == -1 || prevDelete != deleteCandidate) && prevBlue != -1 && prevBlue == blueCandidate && imageLoader != null)) return;
                    ImageInfo boardImage = new ImageInfo();
                    // The descriptor carries the bitmap and the stored size, plus the asset path
                    // for indices below 14 or the File for user boards.
                    boardImage.frames = new AnimatedImage(boardImages[redSelected]);
                    boardImage.width = boardWidths[redSelected];
                    boardImage.height = boardHeights[redSelected];
                    if (redSelected < 5) {
                        boardImage.fileName = "images/bbg" + redSelected + ".gif";
                    } else if (redSelected < 14) {
                        boardImage.fileName = "images/bbg" + redSelected + ".jpg";
                    } else {
                        boardImage.file = boardFiles[redSelected - 14];
                    }
                    imageLoader.onImageLoaded(boardImage, 2, 100, true);
                }
            }
        } catch (Throwable touch2) {
        }
    }

    /**
     * Queues the release with flags 2, in the same event shape as sendTap; unlike sendTap it is
     * queued even when the content is not scrollable.
     */
    public final void sendRelease(int x, int y) {
        try {
            Layout touch = new Layout();
            touch.flags = 2;
            touch.left = x;
            touch.top = y;
            touch.index = (int) (System.currentTimeMillis() - startTime);
            TT365.touchDispatcher.enqueue(touch);
        } catch (Throwable t) {
        }
    }

    @Override
    public final int getValue() {
        // The line color is read from the parent game, not stored in this panel.
        return screen.parent.lineColor.getArgb();
    }
}
