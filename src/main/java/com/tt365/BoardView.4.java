package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.editor.FileCallback;
import com.tt365.widget.MenuListener;
import com.tt365.capture.TabListener;
import com.tt365.chat.frame.PanelHost;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Rect2;
import com.tt365.util.PanelListener;

/**
 * Board view that lays numbered cells out in a grid, each cell holding two to four slots, and
 * outlines the cells listed in the current turn's book.
 */
public final class BoardView extends ChatLayout implements FileCallback, ToolbarListener, Refreshable, LayoutPanel, Listener, QiPuListener, MenuListener, com.tt365.widget.ItemClickListener, ListActionListener, TabListener, PanelHost, ScrollListener, PanelListener {

    public static BitmapHolder sharedBitmap;
    /**
     * Number of slots per cell; drawBoard draws cell content only for 2, 3 or 4.
     */
    public int slotCount = 3;
    public BitmapHolder backImage = null;
    /**
     * Index of the cell that shows the alert icon; -1 matches no cell.
     */
    public short hoverGroup = -1;
    /**
     * Slot of hoverGroup whose position gets the icon; a value outside the layout's slots draws
     * none.
     */
    public byte hoverSlot = 0;
    /**
     * Horizontal gap on each side of a cell, so two of them separate neighbouring columns.
     */
    public int boardOffsetX = 15;
    /**
     * Vertical gap on each side of a cell, so two of them separate neighbouring rows.
     */
    public int boardOffsetY = 5;
    /**
     * Extra width added to each side of the turn outline only.
     */
    public int edgeInsetX = 0;
    /**
     * Extra height added above and below the turn outline only.
     */
    public int animFrame = 0;
    public int scrollOffset3 = 0;
    public int moveCount = 0;
    /**
     * Number of rows laid out. With columnCount cells per row, cells are numbered row by row.
     */
    public int cardsPerColumn = 0;
    public int columnCount = 0;
    public short defaultLevel = 2;
    /**
     * Cell width in pixels; the offsets in drawBoard are tuned for 70 and scaled up from it.
     */
    public int cellWidth2 = 70;
    public int cellHeight2 = 51;
    /**
     * Needs one entry per cell index below gameState.timeout, each with slot arrays covering
     * slotCount slots. An occupant of -1 marks an empty slot.
     */
    public ItemSlot[] cells = new ItemSlot[0];
    /**
     * Read only by the four-slot layout on screens of 600 pixels or more, at indices 0 and 3.
     */
    public int[] cellWidths = null;
    /**
     * Visible board area; cells are positioned from its top-left corner and clipped to it.
     */
    public Rect2 boardRect = new Rect2();
    public AppBase gameState = null;

    // Draws the visible grid of numbered cells with their pieces, markers and the current-turn highlight.
    private void drawBoard(Canvas canvas) {
        // Any exception, for example cells holding fewer than timeout entries, ends drawing for
        // this frame. Cells already drawn remain on the canvas.
        try {
            // Without backImage nothing is drawn, not even labels or outlines.
            if (backImage != null) {
                int top = boardRect.y + this.boardOffsetY;
                // scrollOffset3 shifts every row; rows it moves fully above or below the board are
                // skipped by the visibility test.
                int cellY = scrollOffset3 + top;
                int index = -1;
                // The book for the current turn is looked up once per frame. If it is null, no
                // cell gets an outline.
                Book book = gameState.findInfoById(gameState.currentTurn);
                for (int row = 0; row < cardsPerColumn; row++) {
                    int left = boardRect.x;
                    int cellX = boardOffsetX + left;
                    for (int col = 0; col < columnCount; col++) {
                        index++;
                        // index counts cells row by row from 0, and anything at or past
                        // gameState.timeout is not a cell. An empty board (timeout 0) therefore
                        // stops at the first step.
                        if (index > gameState.timeout - 1) {
                            break;
                        }
                        // A row is drawn while any part of it overlaps the board vertically. Its
                        // top must be below boardRect.y - cellHeight2 and above the bottom edge,
                        // so rows scrolled partly off either edge are still drawn and then
                        // clipped.
                        if (cellY > boardRect.y - cellHeight2 && cellY < boardRect.y + boardRect.height) {
                            // slotCount picks the layout; only 2, 3 and 4 draw cell content.
                            if (slotCount == 2) {
                                if (index >= 0 && index <= gameState.timeout - 1) {
                                    // sizeLevel below 3 uses fixed pixel offsets; 3 and above
                                    // scale the offsets with cellWidth2.
                                    if (sizeLevel < 3) {
                                        if (index >= 0 && index <= gameState.timeout - 1) {
                                            drawLabel(canvas, cellX, cellY);
                                            // clipToBoard is reapplied after every drawing helper.
                                            // Whatever clip the helper leaves, later drawing in
                                            // this cell stays inside boardRect.
                                            clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                            // hoverGroup -1, the default, matches no index, so no
                                            // alert icon is drawn.
                                            if (index == hoverGroup) {
                                                if (hoverSlot == 1) {
                                                    drawAlertIcon(canvas, cellX + 3, cellY + 3);
                                                } else if (hoverSlot == 0) {
                                                    drawAlertIcon(canvas, cellWidth2 + cellX - 14, cellY + 3);
                                                }
                                            }
                                            // Slot 1 fills the left half at cellX and slot 0 the
                                            // right half at cellX + cellWidth2/2 (cellX + 35 in a
                                            // 70-pixel cell). The hover icon and cursors use the
                                            // same sides.
                                            int occupied = 0;
                                            byte kind = 0;
                                            int marked;
                                            // The occupant, kind and state of one slot are read
                                            // together under the view's monitor, so code that
                                            // changes cells while holding the same monitor is
                                            // never seen half-done. The drawing itself happens
                                            // outside the lock.
                                            synchronized (this) {
                                                if (cells[index].occupants[1] != -1) {
                                                    occupied = 1;
                                                    kind = cells[index].kinds[1];
                                                    if (cells[index].states[1] == 2) {
                                                        marked = 1;
                                                        occupied = 1;
                                                    } else {
                                                        marked = 0;
                                                    }
                                                } else {
                                                    marked = 0;
                                                }
                                            }
                                            if (occupied != 0) {
                                                if (backImage != null) {
                                                    drawHalfPiece(canvas, cellX, cellY, kind, 0);
                                                    clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                                }
                                                if (marked != 0) {
                                                    drawCursor(canvas, cellX + 3, cellY + 3);
                                                }
                                            }
                                            int occupied2 = 0;
                                            int marked2;
                                            synchronized (this) {
                                                if (cells[index].occupants[0] != -1) {
                                                    occupied2 = 1;
                                                    // kind is reused for the second slot; the first
                                                    // slot's value has already been drawn.
                                                    kind = cells[index].kinds[0];
                                                    if (cells[index].states[0] == 2) {
                                                        marked2 = 1;
                                                        occupied2 = 1;
                                                    } else {
                                                        marked2 = 0;
                                                    }
                                                } else {
                                                    marked2 = 0;
                                                }
                                            }
                                            if (occupied2 != 0) {
                                                if (backImage != null) {
                                                    drawHalfPiece(canvas, cellX + cellWidth2 / 2, cellY, kind, 1);
                                                    clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                                }
                                                if (marked2 != 0) {
                                                    drawCursor(canvas, cellWidth2 + cellX - 3, cellY + 3);
                                                }
                                            }
                                            int fontIndex;
                                            // A font step applies only when both screen sides are
                                            // below its bound. 480x640 gets fontMedium, 480x800
                                            // gets fontLarge and 700x1100 gets fontXLarge.
                                            if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                        fontIndex = ChatLayout.fontSmall;
                                                    } else {
                                                        fontIndex = ChatLayout.fontMedium;
                                                    }
                                                } else {
                                                    fontIndex = ChatLayout.fontLarge;
                                                }
                                            } else {
                                                fontIndex = ChatLayout.fontXLarge;
                                            }
                                            Paint paint = ChatLayout.paints[fontIndex];
                                            // The paints are shared, so the colour is set to
                                            // opaque white before every label.
                                            paint.setARGB(255, 255, 255, 255);
                                            // Labels are 1-based: cell index 0 shows "1".
                                            String label = String.valueOf(index + 1);
                                            // Centres the number: a 20-pixel-wide label in a
                                            // 70-pixel cell starts at cellX + 25.
                                            float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                            // The text's top sits one line height above cellY +
                                            // cellHeight2 + 9, near the bottom edge. With
                                            // cellHeight2 51 and a 20-pixel line that is cellY +
                                            // 40; the scaled layouts add 11 instead of 9 and sit
                                            // two pixels lower.
                                            int textTop = cellHeight2 + cellY + 9 - ChatLayout.lineHeights[fontIndex];
                                            // This layout leaves the board clip in place
                                            // afterwards, so the outline drawn for this cell stays
                                            // limited to the board rectangle.
                                            canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                        }
                                    } else {
                                        drawLabel(canvas, cellX, cellY);
                                        clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                        if (index == hoverGroup) {
                                            if (hoverSlot == 1) {
                                                int offsetX = 5;
                                                int offsetY = 8;
                                                // Offsets are tuned for a 70-pixel cell and are only
                                                // scaled up, never down. At cellWidth2 140 they
                                                // become 10 and 16.
                                                if (cellWidth2 > 70) {
                                                    offsetX = cellWidth2 * 5 / 70;
                                                    offsetY = cellWidth2 * 8 / 70;
                                                }
                                                drawAlertIcon(canvas, offsetX + cellX, offsetY + cellY);
                                            } else if (hoverSlot == 0) {
                                                int offsetX = 15;
                                                int offsetY = 8;
                                                if (cellWidth2 > 70) {
                                                    offsetX = cellWidth2 * 15 / 70;
                                                    offsetY = cellWidth2 * 8 / 70;
                                                }
                                                drawAlertIcon(canvas, cellWidth2 + cellX - 1 - offsetX, offsetY + cellY);
                                            }
                                        }
                                        int occupied = 0;
                                        byte kind = 0;
                                        int marked;
                                        synchronized (this) {
                                            if (cells[index].occupants[1] != -1) {
                                                occupied = 1;
                                                kind = cells[index].kinds[1];
                                                if (cells[index].states[1] == 2) {
                                                    marked = 1;
                                                    occupied = 1;
                                                } else {
                                                    marked = 0;
                                                }
                                            } else {
                                                marked = 0;
                                            }
                                        }
                                        if (occupied != 0) {
                                            if (backImage != null) {
                                                drawHalfPiece(canvas, cellX, cellY, kind, 0);
                                                clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                            }
                                            // Badges appear only on cells wider than 150 pixels,
                                            // and only for slots whose flag is false.
                                            if (!cells[index].flags[1] && cellWidth2 > 150) {
                                                drawBadge(canvas, cellWidth2 / 2 + cellX - 32, cellHeight2 / 3 + cellY);
                                            }
                                            if (marked != 0) {
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    drawCursor(canvas, cellX, cellY - 2);
                                                } else {
                                                    drawCursor(canvas, cellX + 10, cellY + 11);
                                                }
                                            }
                                        }
                                        int occupied2 = 0;
                                        int marked2;
                                        synchronized (this) {
                                            if (cells[index].occupants[0] != -1) {
                                                occupied2 = 1;
                                                kind = cells[index].kinds[0];
                                                if (cells[index].states[0] == 2) {
                                                    marked2 = 1;
                                                    occupied2 = 1;
                                                } else {
                                                    marked2 = 0;
                                                }
                                            } else {
                                                marked2 = 0;
                                            }
                                        }
                                        if (occupied2 != 0) {
                                            if (backImage != null) {
                                                drawHalfPiece(canvas, cellX + cellWidth2 / 2, cellY, kind, 1);
                                                clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                            }
                                            if (!cells[index].flags[0] && cellWidth2 > 150) {
                                                drawBadge(canvas, cellWidth2 / 2 + cellX + 16, cellHeight2 / 3 + cellY);
                                            }
                                            if (marked2 != 0) {
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    drawCursor(canvas, cellWidth2 + cellX - 11, cellY - 2);
                                                } else {
                                                    drawCursor(canvas, cellWidth2 + cellX - 16 - 3, cellY + 13);
                                                }
                                            }
                                        }
                                        int fontIndex;
                                        if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                            if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                    fontIndex = ChatLayout.fontSmall;
                                                } else {
                                                    fontIndex = ChatLayout.fontMedium;
                                                }
                                            } else {
                                                fontIndex = ChatLayout.fontLarge;
                                            }
                                        } else {
                                            fontIndex = ChatLayout.fontXLarge;
                                        }
                                        Paint paint = ChatLayout.paints[fontIndex];
                                        paint.setARGB(255, 255, 255, 255);
                                        String label = String.valueOf(index + 1);
                                        float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                        int textTop = cellHeight2 + cellY + 11 - ChatLayout.lineHeights[fontIndex];
                                        canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                        // Region.Op.UNION widens the clip to the whole screen
                                        // again, so the turn outline drawn after this cell is not
                                        // cut to the board.
                                        canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
                                    }
                                }
                            } else if (slotCount == 3) {
                                if (index >= 0 && index <= gameState.timeout - 1) {
                                    if (sizeLevel < 3) {
                                        if (index >= 0 && index <= gameState.timeout - 1) {
                                            drawLabel(canvas, cellX, cellY);
                                            clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                            if (index == hoverGroup) {
                                                if (hoverSlot == 2) {
                                                    drawAlertIcon(canvas, cellX + 6, cellY + 13);
                                                } else if (hoverSlot == 1) {
                                                    drawAlertIcon(canvas, cellX + 20, cellY + 3);
                                                } else if (hoverSlot == 0) {
                                                    drawAlertIcon(canvas, cellX + 39, cellY + 13);
                                                }
                                            }
                                            // Slot 2 is drawn leftmost, slot 1 in the middle and
                                            // slot 0 on the right. Where pieces overlap, the later
                                            // one is painted over the earlier.
                                            if (cells[index].occupants[2] != -1) {
                                                byte kind = cells[index].kinds[2];
                                                if (backImage != null) {
                                                    drawMenuButton(canvas, cellX, cellY, kind, 2);
                                                    clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                                }
                                                if (cells[index].states[2] == 2) {
                                                    drawCursor(canvas, cellX + 4, cellY + 11);
                                                }
                                            }
                                            if (cells[index].occupants[1] != -1) {
                                                byte kind = cells[index].kinds[1];
                                                if (backImage != null) {
                                                    drawMenuButton(canvas, cellX + 19, cellY, kind, 1);
                                                    clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                                }
                                                if (cells[index].states[1] == 2) {
                                                    drawCursor(canvas, cellX + 22, cellY + 6);
                                                }
                                            }
                                            if (cells[index].occupants[0] != -1) {
                                                byte kind = cells[index].kinds[0];
                                                if (backImage != null) {
                                                    drawMenuButton(canvas, cellX + 33, cellY, kind, 0);
                                                    clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                                }
                                                if (cells[index].states[0] == 2) {
                                                    drawCursor(canvas, cellX + 48, cellY + 12);
                                                }
                                            }
                                            int fontIndex;
                                            if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                        fontIndex = ChatLayout.fontSmall;
                                                    } else {
                                                        fontIndex = ChatLayout.fontMedium;
                                                    }
                                                } else {
                                                    fontIndex = ChatLayout.fontLarge;
                                                }
                                            } else {
                                                fontIndex = ChatLayout.fontXLarge;
                                            }
                                            Paint paint = ChatLayout.paints[fontIndex];
                                            paint.setARGB(255, 255, 255, 255);
                                            String label = String.valueOf(index + 1);
                                            float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                            int textTop = cellHeight2 + cellY + 9 - ChatLayout.lineHeights[fontIndex];
                                            canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                            canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
                                        }
                                    } else {
                                        drawLabel(canvas, cellX, cellY);
                                        clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                        int offsetX = 0;
                                        int offsetY = 0;
                                        if (index == hoverGroup) {
                                            if (hoverSlot == 2) {
                                                offsetX = 8;
                                                offsetY = 13;
                                            } else if (hoverSlot == 1) {
                                                offsetX = 30;
                                                offsetY = 2;
                                            } else if (hoverSlot == 0) {
                                                offsetX = 50;
                                                offsetY = 13;
                                            }
                                            if (cellWidth2 > 70) {
                                                // Multiplying before dividing keeps the fraction. At
                                                // cellWidth2 100, 8*100/70 gives 11, whereas taking
                                                // 100/70 first would give 1 and leave the offset at
                                                // 8.
                                                offsetX = offsetX * cellWidth2 / 70;
                                                offsetY = offsetY * cellWidth2 / 70;
                                            }
                                            drawAlertIcon(canvas, offsetX + cellX, offsetY + cellY);
                                        }
                                        if (cells[index].occupants[2] != -1) {
                                            byte kind = cells[index].kinds[2];
                                            if (backImage != null) {
                                                drawMenuButton(canvas, cellX, cellY, kind, 2);
                                                clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                            }
                                            if (cells[index].states[2] == 2) {
                                                int dx = 2;
                                                int dy = 11;
                                                if (cellWidth2 > 70) {
                                                    dx = cellWidth2 * 2 / 70;
                                                    dy = cellWidth2 * 11 / 70;
                                                }
                                                // The cursor is drawn at cellX - dx, so subtracting
                                                // 13 moves it right. At cellWidth2 70 on a large
                                                // screen it lands at cellX + 11; on a small screen
                                                // dx becomes 3 and dy 8.
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    dx++;
                                                    dy -= 3;
                                                } else {
                                                    dx -= 13;
                                                }
                                                drawCursor(canvas, cellX - dx, dy + cellY);
                                            }
                                        }
                                        if (cells[index].occupants[1] != -1) {
                                            byte kind = cells[index].kinds[1];
                                            if (backImage != null) {
                                                int dx = 25;
                                                if (cellWidth2 > 70) {
                                                    dx = cellWidth2 * 25 / 70;
                                                }
                                                drawMenuButton(canvas, cellX + dx, cellY, kind, 1);
                                                clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                            }
                                        }
                                        if (cells[index].occupants[0] != -1) {
                                            byte kind = cells[index].kinds[0];
                                            if (backImage != null) {
                                                int dx = 45;
                                                if (cellWidth2 > 70) {
                                                    dx = cellWidth2 * 45 / 70;
                                                }
                                                drawMenuButton(canvas, cellX + dx, cellY, kind, 0);
                                                clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                            }
                                            if (cells[index].states[0] == 2) {
                                                int dx = 62;
                                                int dy = 12;
                                                if (cellWidth2 > 70) {
                                                    dx = cellWidth2 * 62 / 70;
                                                    dy = cellWidth2 * 12 / 70;
                                                }
                                                if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                    dx -= 4;
                                                    dy -= 3;
                                                } else {
                                                    dx -= 2;
                                                    dy -= 5;
                                                }
                                                drawCursor(canvas, dx + cellX, dy + cellY);
                                            }
                                        }
                                        // Slot 1's cursor is drawn only after slot 0's piece, so
                                        // that piece cannot paint over it.
                                        if (cells[index].occupants[1] != -1 && cells[index].states[1] == 2) {
                                            int dx = 38;
                                            int dy = 2;
                                            if (cellWidth2 > 70) {
                                                dx = cellWidth2 * 38 / 70;
                                                dy = cellWidth2 * 2 / 70;
                                            }
                                            if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                dx -= 2;
                                                dy -= 2;
                                            } else {
                                                dx += 5;
                                            }
                                            drawCursor(canvas, dx + cellX, dy + cellY);
                                        }
                                        if (cellWidth2 > 150) {
                                            if (cells[index].occupants[2] != -1 && !cells[index].flags[2]) {
                                                drawBadge(canvas, cellWidth2 / 2 + cellX - 32 - 5, cellHeight2 / 2 + cellY);
                                            }
                                            if (cells[index].occupants[1] != -1 && !cells[index].flags[1]) {
                                                drawBadge(canvas, cellWidth2 / 2 + cellX - 5, cellHeight2 / 3 + cellY + 5);
                                            }
                                            if (cells[index].occupants[0] != -1 && !cells[index].flags[0]) {
                                                drawBadge(canvas, cellWidth2 / 2 + cellX + 16 + 9, cellHeight2 / 2 + cellY);
                                            }
                                        }
                                        int fontIndex;
                                        if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                            if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                    fontIndex = ChatLayout.fontSmall;
                                                } else {
                                                    fontIndex = ChatLayout.fontMedium;
                                                }
                                            } else {
                                                fontIndex = ChatLayout.fontLarge;
                                            }
                                        } else {
                                            fontIndex = ChatLayout.fontXLarge;
                                        }
                                        Paint paint = ChatLayout.paints[fontIndex];
                                        paint.setARGB(255, 255, 255, 255);
                                        String label = String.valueOf(index + 1);
                                        float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                        int textTop = cellHeight2 + cellY + 11 - ChatLayout.lineHeights[fontIndex];
                                        canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                        canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
                                    }
                                }
                            } else if (slotCount == 4 && index >= 0 && index <= gameState.timeout - 1) {
                                if (sizeLevel < 3) {
                                    if (index >= 0 && index <= gameState.timeout - 1) {
                                        drawLabel(canvas, cellX, cellY);
                                        clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                        if (index == hoverGroup) {
                                            if (hoverSlot == 3) {
                                                drawAlertIcon(canvas, cellX + 19, cellY + 1);
                                            } else if (hoverSlot == 2) {
                                                drawAlertIcon(canvas, cellX + 2, cellY + 10);
                                            } else if (hoverSlot == 1) {
                                                drawAlertIcon(canvas, cellX + 19, cellY + 20);
                                            } else if (hoverSlot == 0) {
                                                drawAlertIcon(canvas, cellWidth2 + cellX - 13, cellY + 10);
                                            }
                                        }
                                        // drawBox gets the slot number and the same cell origin
                                        // for every slot. Slots are painted in the order 2, 3, 0,
                                        // 1, so later ones lie on top where they overlap.
                                        if (cells[index].occupants[2] != -1) {
                                            byte kind = cells[index].kinds[2];
                                            if (backImage != null) {
                                                drawBox(canvas, cellX, cellY, kind, 2);
                                                clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                            }
                                        }
                                        if (cells[index].occupants[3] != -1) {
                                            byte kind = cells[index].kinds[3];
                                            if (backImage != null) {
                                                drawBox(canvas, cellX, cellY, kind, 3);
                                                clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                            }
                                        }
                                        if (cells[index].occupants[0] != -1) {
                                            byte kind = cells[index].kinds[0];
                                            if (backImage != null) {
                                                drawBox(canvas, cellX, cellY, kind, 0);
                                                clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                            }
                                        }
                                        if (cells[index].occupants[1] != -1) {
                                            byte kind = cells[index].kinds[1];
                                            if (backImage != null) {
                                                drawBox(canvas, cellX, cellY, kind, 1);
                                                clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                            }
                                        }
                                        // Cursors come after all four boxes so that no box covers
                                        // them.
                                        if (cells[index].occupants[2] != -1 && cells[index].states[2] == 2) {
                                            drawCursor(canvas, cellX + 4, cellY + 11);
                                        }
                                        if (cells[index].occupants[3] != -1 && cells[index].states[3] == 2) {
                                            drawCursor(canvas, cellX + 32, cellY + 6);
                                        }
                                        if (cells[index].occupants[0] != -1 && cells[index].states[0] == 2) {
                                            drawCursor(canvas, cellX + 48, cellY + 12);
                                        }
                                        if (cells[index].occupants[1] != -1 && cells[index].states[1] == 2) {
                                            drawCursor(canvas, cellX + 32, cellY + 21);
                                        }
                                        int fontIndex;
                                        if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                            if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                                if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                    fontIndex = ChatLayout.fontSmall;
                                                } else {
                                                    fontIndex = ChatLayout.fontMedium;
                                                }
                                            } else {
                                                fontIndex = ChatLayout.fontLarge;
                                            }
                                        } else {
                                            fontIndex = ChatLayout.fontXLarge;
                                        }
                                        Paint paint = ChatLayout.paints[fontIndex];
                                        paint.setARGB(255, 255, 255, 255);
                                        String label = String.valueOf(index + 1);
                                        float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                        int textTop = cellHeight2 + cellY + 9 - ChatLayout.lineHeights[fontIndex];
                                        canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                        canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
                                    }
                                } else {
                                    drawLabel(canvas, cellX, cellY);
                                    clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                    int offsetX = 0;
                                    int offsetY = 0;
                                    int largeScreen;
                                    // Screens with both sides below 600 use fixed cursor
                                    // positions. Larger ones place cursors from cellWidth2,
                                    // cellHeight2 and cellWidths.
                                    if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                        largeScreen = 0;
                                    } else {
                                        largeScreen = 1;
                                    }
                                    // In this layout the hover icon is drawn only on those small
                                    // screens.
                                    if (largeScreen == 0 && index == hoverGroup) {
                                        if (hoverSlot == 3) {
                                            offsetX = 31;
                                            offsetY = 1;
                                        } else if (hoverSlot == 2) {
                                            offsetX = 4;
                                            offsetY = 16;
                                        } else if (hoverSlot == 1) {
                                            offsetX = 31;
                                            offsetY = 30;
                                        } else if (hoverSlot == 0) {
                                            offsetX = cellWidth2 - 36;
                                            offsetY = 16;
                                        }
                                        if (cellWidth2 > 70) {
                                            offsetX = offsetX * cellWidth2 / 70;
                                            offsetY = offsetY * cellWidth2 / 70;
                                        }
                                        drawAlertIcon(canvas, offsetX + cellX, offsetY + cellY);
                                    }
                                    if (cells[index].occupants[2] != -1) {
                                        byte kind = cells[index].kinds[2];
                                        if (backImage != null) {
                                            drawBox(canvas, cellX, cellY, kind, 2);
                                            clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                        }
                                    }
                                    if (cells[index].occupants[3] != -1) {
                                        byte kind = cells[index].kinds[3];
                                        if (backImage != null) {
                                            drawBox(canvas, cellX, cellY, kind, 3);
                                            clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                        }
                                    }
                                    if (cells[index].occupants[0] != -1) {
                                        byte kind = cells[index].kinds[0];
                                        if (backImage != null) {
                                            drawBox(canvas, cellX, cellY, kind, 0);
                                            clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                        }
                                    }
                                    if (cells[index].occupants[1] != -1) {
                                        byte kind = cells[index].kinds[1];
                                        if (backImage != null) {
                                            drawBox(canvas, cellX, cellY, kind, 1);
                                            clipToBoard(canvas, boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height);
                                        }
                                    }
                                    if (cells[index].occupants[2] != -1 && cells[index].states[2] == 2) {
                                        if (largeScreen != 0) {
                                            drawCursor(canvas, cellX + 1, cellHeight2 / 2 + cellY + 35);
                                        } else {
                                            drawCursor(canvas, cellX - 2, cellY + 11);
                                        }
                                    }
                                    if (cells[index].occupants[3] != -1 && cells[index].states[3] == 2) {
                                        if (largeScreen != 0) {
                                            // cellWidths must hold at least four entries once a
                                            // slot 3 or slot 0 cursor is drawn on a larger screen.
                                            drawCursor(canvas, cellWidth2 / 2 + cellX + cellWidths[3] / 2 - 5, cellY + 10);
                                        } else {
                                            drawCursor(canvas, cellX + 26, cellY + 1);
                                        }
                                    }
                                    if (cells[index].occupants[0] != -1 && cells[index].states[0] == 2) {
                                        if (largeScreen != 0) {
                                            drawCursor(canvas, cellWidth2 / 2 + cellX + cellWidths[0] / 2 - 5, cellHeight2 / 2 + cellY + 35);
                                        } else {
                                            drawCursor(canvas, cellWidth2 + cellX - 10, cellY + 12);
                                        }
                                    }
                                    if (cells[index].occupants[1] != -1 && cells[index].states[1] == 2) {
                                        if (largeScreen != 0) {
                                            drawCursor(canvas, cellWidth2 / 2 + cellX - 35, cellHeight2 + cellY - 25);
                                        } else {
                                            drawCursor(canvas, cellX + 25, cellY + 33);
                                        }
                                    }
                                    int fontIndex;
                                    if (ChatLayout.screenWidth < 1024 && ChatLayout.screenHeight < 1024) {
                                        if (ChatLayout.screenWidth < 800 && ChatLayout.screenHeight < 800) {
                                            if (ChatLayout.screenWidth < 600 && ChatLayout.screenHeight < 600) {
                                                fontIndex = ChatLayout.fontSmall;
                                            } else {
                                                fontIndex = ChatLayout.fontMedium;
                                            }
                                        } else {
                                            fontIndex = ChatLayout.fontLarge;
                                        }
                                    } else {
                                        fontIndex = ChatLayout.fontXLarge;
                                    }
                                    Paint paint = ChatLayout.paints[fontIndex];
                                    paint.setARGB(255, 255, 255, 255);
                                    String label = String.valueOf(index + 1);
                                    float textX = cellX + (cellWidth2 - paint.measureText(label)) / 2.0F;
                                    int textTop = cellHeight2 + cellY + 11 - ChatLayout.lineHeights[fontIndex];
                                    canvas.drawText(label, textX, ChatLayout.ascents[fontIndex] + textTop, paint);
                                    canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
                                }
                            }
                            // The outline is drawn outside the slotCount branches, so a visible
                            // cell gets it whatever slotCount is. It comes after the cell's
                            // content, so it lies on top.
                            if (book != null) {
                                int found;
                                if (book != null) {
                                    int k = 0;
                                    // Looks for index first in firstSlots[0..firstCount) and then
                                    // in secondSlots[0..secondCount); a hit in either list
                                    // outlines the cell. The labelled break leaves both loops at
                                    // once, so found is set exactly once.
                                    search: while (true) {
                                        if (k >= book.firstCount) {
                                            for (int j = 0; j < book.secondCount; j++) {
                                                if (book.secondSlots[j] == index) {
                                                    found = 1;
                                                    break search;
                                                }
                                            }
                                            found = 0;
                                            break;
                                        }
                                        if (book.firstSlots[k] == index) {
                                            found = 1;
                                            break;
                                        }
                                        k++;
                                    }
                                } else {
                                    found = 0;
                                }
                                if (found != 0) {
                                    // The outline is green when gameState.level is 0 and yellow
                                    // otherwise.
                                    if (gameState.level == 0) {
                                        sizePaint.setARGB(255, 0, 255, 0);
                                    } else {
                                        sizePaint.setARGB(255, 255, 255, 0);
                                    }
                                    // sizePaint is switched to STROKE only for the outline and set
                                    // back to FILL right after.
                                    sizePaint.setStyle(Paint.Style.STROKE);
                                    // The outline covers the cell plus half the gap to each
                                    // neighbour. It is widened by edgeInsetX on each side and by
                                    // animFrame above and below. With the defaults (gaps 15 and 5,
                                    // insets 0, cell 70 by 51) it runs from cellX-7 to cellX+78
                                    // and from cellY-2 to cellY+54. Because 15/2 truncates to 7,
                                    // the right margin is one pixel wider than the left.
                                    canvas.drawRect(cellX - boardOffsetX / 2 - edgeInsetX, cellY - this.boardOffsetY / 2 - animFrame,
                                            cellX - boardOffsetX / 2 - edgeInsetX + cellWidth2 + boardOffsetX + edgeInsetX * 2,
                                            cellY - this.boardOffsetY / 2 - animFrame + cellHeight2 + this.boardOffsetY + animFrame * 2, sizePaint);
                                    sizePaint.setStyle(Paint.Style.FILL);
                                }
                            }
                        }
                        // cellY is fixed within a row, so a row that starts below the board stops
                        // at its first column. Every later row is lower still and draws nothing.
                        if (cellY > boardRect.y + boardRect.height) {
                            break;
                        }
                        // Column pitch is the cell width plus the gap on both sides: 70 + 2*15 =
                        // 100 pixels with the defaults.
                        cellX += cellWidth2 + boardOffsetX * 2;
                    }
                    // Ends the whole draw once the last cell has been passed, so later rows are
                    // not walked at all.
                    if (index > gameState.timeout - 1) {
                        return;
                    }
                    // Row pitch is the cell height plus the gap on both sides: 51 + 2*5 = 61
                    // pixels with the defaults.
                    cellY += cellHeight2 + this.boardOffsetY * 2;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
