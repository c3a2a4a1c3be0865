package com.tt365.game2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.Packet;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.MoveType;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.PanelListener;
import com.tt365.util.Position;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.ArrayList;

public final class GameScreen extends ChatLayout
        implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable {
    public int cellSize = 22;
    public int boardPadding = 10;
    public int highlightIndex = 0; //0 = mark the last move with a cross
    public int boardSize = 19;
    /**
     * Point codes are 0 for empty and who + 1 for a stone, so 1 for player 0 and 2 for player 1.
     * Indexed as [column][row].
     */
    private byte[][] board;
    private byte[][] boardGrid;
    public int moveCount = 0;
    public int offsetX;
    public int offsetY;
    public ArrayList moveHistory = null;
    public ArrayList capturedStones = null;
    public AppContext connection;
    public int dianStage = 0;

    public int[] stoneCounts = new int[2];
    public byte firstPlayer = 0;
    public byte currentPlayer = 0;
    private int lastRow2 = -1, lastCol2 = -1;
    private int anchorIndex = -1;
    /**
     * Move number at which each point was last played, indexed [column][row] like the board.
     */
    public short[][] captureCounts;
    boolean[] chainReady = new boolean[2];
    public byte[][] cardFlags;
    public boolean finished = false;
    public byte activePlayer = -1;
    public byte lastActive = -1;
    public int boardPixelWidth;
    public int boardPixelHeight;
    int[] groupSizes = new int[2];
    int[] bidTotals = new int[2];
    int[] groupLimits = new int[2];
    int[] groupLengths = new int[2];
    int chainLength = 0;
    int chainLength2 = 0;
    boolean busyLoading = false;
    boolean busySaving = false;
    int[] elapsedMs = new int[2];
    int[] lastSums = new int[2];
    long lastMoveTime = 0;
    CellView dialog = null;
    MoveType dialog2 = null;
    boolean[] achievements = new boolean[6];

    public ScrollableList clock = null;
    public Frame boardRect = new Frame();
    public int dragMode = -1;
    public Frame cursorRect = new Frame();
    public int dragIndex = -1;
    public int counterA = 0;
    public int counterB = 0;
    public ArgbColor boardStyle;
    public BitmapHolder background;
    public ChatInputEditor analysisState;
    public int boardOriginX;
    public int boardOriginY;
    public Frame centerRect;
    public InputToolbar toolbar;
    public ChatInputEditor boardC;
    public StyleBar boardLayout;
    public boolean compactMode2; //when set, moves are not recorded into the history
    public ScrollableList hintLabel;
    public ScrollableList levelSelectPanel;
    public TabBar effect;
    public boolean asyncBusy;
    public SavedGame playback;
    public int countA, countB; // number of moves in the playback, current playback position
    public ViewPool framePool;

    /**
     * Steps the playback back one move. It acts only while asyncBusy is set, which is read under
     * the lock, and only when countB is above 0.
     */
    private void undoMove(){
        boolean flag;
        synchronized(this){ flag=asyncBusy; }
        if(flag){
            System.out.println("===pre, currpos=" + countB);
            if(countB > 0){
                final int prevIndex = countB - 1;
                final MoveRecord m = playback.moves[prevIndex];
                final byte who = m.label[2];
                final byte x = m.label[3];
                final byte y = m.label[4];
                System.out.println("prepos=" + prevIndex+ ", c=" + x + ", r=" + y + ", who=" + who);
                synchronized(this){
                    // The move's point is cleared first. Then the stones it captured are put back
                    // in the opponent's colour.
                    board[x][y] = 0;
                    //put back the stones this move had captured
                    if(m.xs!= null){
                        for(int i = 0; i<m.xs.length; ++i){
                            final byte c_ = m.xs[i];
                            final byte r_ = m.ys[i];
                            // Stones are stored as who + 1, so 1 - who + 1 is the other player's
                            // code. For example, who = 0 restores stones as 2.
                            board[c_][r_] = (byte)(1- who + 1);
                        }
                    }
                    --moveCount;

                    --countB;
                    activePlayer = (byte)(1 - who);
                    lastActive = (byte)(1 - who);
                }

                //restore the last-move marker
                if(prevIndex > 0){
                    final MoveRecord m2 = playback.moves[prevIndex - 1];
                    final byte who2 = m2.label[2];
                    final byte x2 = m2.label[3];
                    final byte y2 = m2.label[4];
                    anchorIndex = (byte)(who2 + 1);
                    lastCol2 = x2;
                    lastRow2 = y2;
                }
                else{
                    anchorIndex = -1;
                    lastCol2 = -1;
                    lastRow2 = -1;
                }

                updateTimerSlots(false);
                TT365.isCurrentMark((LayoutPanel) this);
            }
        }
    }

    /**
     * Replays the recorded moves from countB up to countA. Each packet is sent with enabled =
     * false, so handleMove makes no sound and never sleeps.
     */
    private void redoMoves() {
        if (playback == null || playback.moves == null)
            return;
        boolean flag;
        synchronized (this) {
            flag = asyncBusy;
        }
        if (flag && countB < countA) {
            while (countB < countA) {
                synchronized(this){
                    // handleMove locks this again. Java monitors are reentrant, so taking it while
                    // already held does not block.
                    final MoveRecord m = playback.moves[countB];
                    final Packet move = new Packet();
                    move.type = m.type;
                    // The record's own label array becomes the payload. handleMove only reads it.
                    move.payload = m.label;
                    move.enabled = false;
                    handleMove(move);
                }
                ++countB;
            }
            updateTimerSlots(false);
            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    // flood-fills from (r2, c2) through empty points (3) and stones of srcColor, marking them with 4
    private void markGroup(final int r2, final int c2, final int srcColor) {
        // The start point is marked unconditionally. Every visited point becomes 4 and is never 3
        // or srcColor again, so the recursion ends. On a 19 board it goes at most 361 calls deep.
        boardGrid[r2][c2] = 4;
        if(r2 > 0 && (boardGrid[r2 - 1][c2] == 3 || boardGrid[r2 - 1][c2] == srcColor)){
            markGroup(r2 - 1, c2, srcColor);
        }
        if(r2 < boardSize - 1 && (boardGrid[r2 + 1][c2] == 3 || boardGrid[r2 + 1][c2] == srcColor)){
            markGroup(r2 + 1, c2, srcColor);
        }
        if(c2 > 0 && (boardGrid[r2][c2 - 1] == 3 || boardGrid[r2][c2 - 1] == srcColor)){
            markGroup(r2, c2 - 1, srcColor);
        }
        if(c2 < boardSize - 1 && (boardGrid[r2][c2 + 1] == 3 || boardGrid[r2][c2 + 1] == srcColor)){
            markGroup(r2, c2 + 1, srcColor);
        }
    }
    /**
     * Types 77 and 78 carry a move and type 26 carries a command; other types are ignored. The
     * move payload holds the player at [2], column at [3], row at [4], an int at 5..8, an int at
     * 9..12 and a short at 13..14, so it needs at least 15 bytes.
     */
    private void handleMove(final Packet pkt) {
        if(pkt == null)return;
        if(pkt.type == 77 || pkt.type == 78){
            if(pkt.payload == null || pkt.payload.length < 15)
                return;
            final byte who = pkt.payload[2];
            // Any player byte other than 0 or 1 drops the packet before the board is touched.
            if(who != 0 && who != 1)
                return;
            synchronized(this){
                // Outside compactMode2, a move from the player who is not expected next is
                // discarded silently.
                if(!compactMode2 && lastActive != who)
                    return; //skip this move
            }
            final byte c = pkt.payload[3];
            final byte r = pkt.payload[4];
            // Bytes are signed, so a negative column or row is rejected here as well as one past
            // the board edge.
            if(c < 0 || c >= boardSize || r < 0 || r >= boardSize)
                return;
            final int score1 = ByteCodec.decodeInt(pkt.payload, 5);
            final int score2 = ByteCodec.decodeInt(pkt.payload, 9);
            final short pos = ByteCodec.decodeShort(pkt.payload, 13);

            synchronized(this){
                ++moveCount;
                board[c][r] = (byte)(who + 1);
                lastCol2 = c;
                lastRow2 = r;
                anchorIndex = who + 1;
                captureCounts[c][r] = (short)moveCount;
                bidTotals[who] = score1;
                // The second int is stored both as the running value and as the last sum for that
                // player.
                elapsedMs[who] = lastSums[who] = score2;

                if (who == currentPlayer) {
                    ++chainLength;
                    ++groupLengths[currentPlayer];
                    // When pos is 0 after the second move, counting by groups begins for this
                    // side. From then on the run restarts at 1 whenever its length reaches
                    // groupSizes[1].
                    if (pos == 0 && moveCount > 2) {
                        busyLoading = true;
                        chainLength = 1;
                        groupLimits[currentPlayer] = groupSizes[1];
                        groupLengths[currentPlayer] = 1;
                    } else if (busyLoading
                            && groupLengths[currentPlayer] >= groupLimits[currentPlayer]) {
                        chainLength = 1;
                        groupLimits[currentPlayer] = groupSizes[1];
                        groupLengths[currentPlayer] = 1;
                    }
                }
                else{
                    ++chainLength2;
                    ++groupLengths[1 - currentPlayer];
                    if (pos == 0 && moveCount > 2) {
                        busySaving = true;
                        chainLength2 = 1;
                        groupLimits[1 - currentPlayer] = groupSizes[1];
                        groupLengths[1 - currentPlayer] = 1;
                    } else if (busySaving
                            && groupLengths[1 - currentPlayer] >= groupLimits[1 - currentPlayer]) {
                        chainLength2 = 1;
                        groupLimits[1 - currentPlayer] = groupSizes[1];
                        groupLengths[1 - currentPlayer] = 1;
                    }
                }
            }

            //capture opponent stones first
            boolean flag = pkt.enabled ? true : false;
            boolean captured = false;
            MoveRecord m = null;
            capturedStones = null;
            synchronized(this){
                // Opponent groups are checked before the mover's own. Stones taken this way free
                // liberties, so a capturing move is not then removed as self-capture.
                scanGroups(2 - who, true);
            }
            if(!compactMode2){
                m = new MoveRecord();
                m.type = pkt.type;
                m.label = pkt.payload;
            }
            if(capturedStones != null){
                int capturedCount = capturedStones.size();
                if(capturedCount > 0){
                    //keep the captured stones so that undo can put them back
                    if (m != null) {
                        m.xs = new byte[capturedCount];
                        m.ys = new byte[capturedCount];
                        for(int i = 0; i< capturedCount; ++i){
                            final Position p = (Position)capturedStones.get(i);
                            m.xs[i] = (byte)p.posX;
                            m.ys[i] = (byte)p.posY;
                        }
                    }
                    // For live moves the screen is refreshed with the new stone first. Captured
                    // stones are cleared only after a 150 ms pause, taken outside the lock. An
                    // interrupt merely ends the pause early.
                    if(pkt.enabled){
                        if (flag) {
                            flag = false;
                            TT365.isCurrentMark((LayoutPanel) this);
                            if (connection == null || connection.local) {
                                TT365.recordEvent(R.raw.go_put);
                            }
                        }
                        try{
                            Thread.sleep(150);
                        }catch(Throwable t){}
                        for (int i = 0; i < capturedCount; ++i) {
                            final Position p = (Position) capturedStones.get(i);
                            board[p.posX][p.posY] = 0;
                        }
                        captured = true;
                    }
                    else{
                        for (int i = 0; i < capturedCount; ++i) {
                            final Position p = (Position) capturedStones.get(i);
                            board[p.posX][p.posY] = 0;
                        }
                    }
                }
            }

            //check capture myself (tizi)
            capturedStones = null;
            synchronized(this){
                // The mover's own stones are checked after the opponent's removal. These removals
                // are not stored in m.
                scanGroups(who + 1, false);
            }
            if(capturedStones != null){
                int capturedCount = capturedStones.size();
                if(capturedCount > 0){
                    for(int i = 0; i< capturedCount; ++i){
                        final Position p = (Position)capturedStones.get(i);
                        board[p.posX][p.posY] = 0;
                    }
                    if(pkt.enabled){
                        if (flag) {
                            flag = false;
                            TT365.isCurrentMark((LayoutPanel) this);
                            if (connection == null || connection.local) {
                                TT365.recordEvent(R.raw.go_put);
                            }
                        }
                        try{
                            Thread.sleep(500);
                        }catch(Throwable t){}
                        captured = true;
                    }
                }
            }

            // The turn passes to 1 - who, and lastActive follows it. The check at the top of the
            // next call relies on that.
            synchronized(this){
                if(!compactMode2 && m != null)
                    moveHistory.add(m);

                lastMoveTime = System.currentTimeMillis();
                activePlayer = (byte)(1 - who);
                lastActive = activePlayer;
                // Flags are set only when the turn returns to currentPlayer while the game is
                // still running.
                if(activePlayer == currentPlayer && !finished){
                    if(moveCount > 5) achievements[4] = true;
                    if(currentPlayer == firstPlayer || moveCount > 1) achievements[0] = true;
                    achievements[1] = true;
                }
            }
            //play sound
            if (flag || captured) {
                TT365.isCurrentMark((LayoutPanel) this);
                if (flag) {
                    if (connection == null || connection.local) {
                        TT365.recordEvent(R.raw.go_put);
                    }
                }
                else if(captured && (connection == null || connection.local)){
                    TT365.recordEvent(R.raw.go_tizi);
                }
            }
            if(moveCount > 5 && !finished) achievements[4] = true;
            if (flag || captured) {
                synchronized(this){
                    lastMoveTime = System.currentTimeMillis();
                }
            }
        }
        else if (pkt.type == 26) {
            handleCommand(pkt.payload[2], pkt.payload[3]);
        }
    }
    /**
     * Each layer first resets the clip to the full screen with UNION, because earlier drawing may
     * have narrowed it with INTERSECT. Layers are painted in this order, so later ones cover
     * earlier ones. The dragged menus and panels come last so they stay on top.
     */
    private void drawLayers(Canvas canvas) {
        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                Region.Op.UNION);
        analysisState.onDraw(canvas);

        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                Region.Op.UNION);
        boardC.onDraw(canvas);

        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                Region.Op.UNION);
        toolbar.drawContent(canvas);

        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                Region.Op.UNION);
        TT365.mainView.fillLeftRect(canvas, centerRect);
        if (dragMode == 3){
            canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                    Region.Op.UNION);
            TT365.mainView.fillRightRect(canvas, cursorRect);
            if (dragIndex != -1) {
                TT365.mainView.drawArrowButton(canvas, counterA, counterB, dragIndex);
            }
        }

        //draw menus and icon manually if toggled
        if(analysisState != null && analysisState.editMenu != null && analysisState.editMenu.dragging)
            analysisState.editMenu.draw(canvas);
        if(analysisState.pasteMenu != null && analysisState.pasteMenu.dragging)
            analysisState.pasteMenu.draw(canvas);
        if(boardC.editMenu != null && boardC.editMenu.dragging)
            boardC.editMenu.draw(canvas);
        if(boardC.pasteMenu != null && boardC.pasteMenu.dragging)
            boardC.pasteMenu.draw(canvas);
        if(boardLayout != null)
            boardLayout.drawPanel(canvas);
        if(hintLabel != null)
            hintLabel.draw(canvas);
        if(levelSelectPanel != null)
            levelSelectPanel.draw(canvas);
        if (effect != null)
            effect.draw(canvas);
    }
    /**
     * Only dialog2 is handled, and nothing happens in compactMode2.
     */
    private void onTimerTick(final MoveType tmr) {
        if(tmr != null && !compactMode2){
            if(tmr == dialog2){
                showMenu(0, ChatLayout.dividerY, false);
                clock.redraw();
            }
        }
    }

    /**
     * Returns the pooled Piece at index i if the pool has it. Otherwise a new Piece(0) is appended
     * and the pool grows by one.
     */
    private Piece obtainFrame(final int i) {
        if (framePool == null) 
            framePool = new ViewPool();
        Piece v = null;
        if (i < framePool.size) {
            v = ViewPool.get(framePool, i);
        } else {
            v = new Piece(0);
            ViewPool.add(framePool, v);
        }
        return v;
    }

    private void drawBoard(final Canvas canvas) {
        canvas.clipRect(boardRect.x, boardRect.y, boardRect.x + boardRect.width,
                boardRect.y + boardRect.height, Region.Op.INTERSECT);
        if (background != null) {
            TT365.drawTiled(canvas, background, offsetX + boardOriginX,
                    offsetY + boardOriginY, boardPixelWidth, boardPixelHeight, null);
        } else {
            sizePaint.setARGB(255, 204, 168, 118);
            canvas.drawRect(boardOriginX + offsetX, boardOriginY + offsetY,
                    boardOriginX + offsetX + boardPixelWidth, boardOriginY
                    + offsetY + boardPixelHeight, sizePaint);
        }
        sizePaint.setColor(boardStyle.getArgb());
        // The first grid line sits half a cell in from the padding. With cellSize 22 and
        // boardPadding 10 that is 21 px from the board origin, and x2 lies 22 * 18 = 396 px
        // further on.
        int x1 = boardOriginX + offsetX + boardPadding + cellSize / 2, y1 = boardOriginY
                + offsetY + boardPadding + cellSize / 2;
        int x2 = x1 + cellSize * (boardSize - 1), y2 = y1 + cellSize * (boardSize - 1);

        canvas.clipRect(boardRect.x, boardRect.y, boardRect.x + boardRect.width,
                boardRect.y + boardRect.height, Region.Op.INTERSECT);
        // The extra lines one pixel outside the top, left, right and bottom make the outer border
        // two pixels wide.
        canvas.drawLine(x1 - 1, y1 - 1, x2 - 1, y1 - 1, sizePaint);
        canvas.drawLine(x1 - 1, y1 - 1, x1 - 1, y2 - 1, sizePaint);
        for (int j = 0; j < boardSize; ++j) {
            canvas.drawLine(x1, y1, x1, y2, sizePaint);
            x1 += cellSize;
        }
        x1 = boardOriginX + offsetX + boardPadding + cellSize / 2;
        for (int j = 0; j < boardSize; ++j) {
            canvas.drawLine(x1, y1, x2, y1, sizePaint);
            y1 += cellSize;
        }
        x1 = boardOriginX + offsetX + boardPadding + cellSize / 2;

        // draw right and bottom border
        canvas.drawLine(x2 + 1, y2 + 1, x2 + 1, boardOriginY + offsetY
                + boardPadding + cellSize / 2 - 1, sizePaint);
        canvas.drawLine(x2 + 1, y2 + 1, x1 - 1, y2 + 1, sizePaint);

        // draw star points
        for (int i_ = 3; i_ < 16; i_ += 6) {
            final int i = i_;
            final int x = boardOriginX + offsetX + boardPadding + cellSize / 2
                    + cellSize * i;
            for (int j_ = 3; j_ < 16; j_ += 6) {
                final int y = boardOriginY + offsetY + boardPadding + cellSize / 2
                        + cellSize * j_;
                for (int j = 2; j < 2+ 2; ++j) {
                    canvas.drawLine(x - j, y, x, y - j, sizePaint);
                    canvas.drawLine(x - j, y, x, y + j, sizePaint);
                    canvas.drawLine(x + j, y, x, y - j, sizePaint);
                    canvas.drawLine(x + j, y, x, y + j, sizePaint);
                }
            }
        }

        // draw coordinates
        sizePaint.setARGB(255, 0, 0, 0);
        int i_ = ChatLayout.fitTextIndex("19", cellSize/3, 0);
        final int lineIndex = ChatLayout.fitLineHeightIndex(cellSize/4, 0);
        i_ = i_ > lineIndex ? lineIndex : i_;
        final Paint paint = ChatLayout.paints[i_];
        int u1, v1;

        paint.setARGB(255, 0, 0, 0);
        u1 = boardOriginY + offsetY + boardPadding + cellSize / 2 - 5;
        final int tempFontW = (int)paint.measureText("9");
        // With currentPlayer 1, the numbers run 1 to 19 along the top from left to right.
        // Otherwise the board is shown turned around, so they run along the bottom in reverse.
        if(currentPlayer == 1){
            for(int r = 1; r < 10; ++r){
                canvas.drawText(r + "",
                        boardOriginX + offsetX + boardPadding + cellSize / 2 + (r - 1) * cellSize - tempFontW / 2,
                        u1, paint);
            }
            for(int r = 10; r < 20; ++r){
                final int d1 = (int)(boardOriginX + offsetX + boardPadding + cellSize / 2 + (r - 1) * cellSize);
                // Two-digit numbers are drawn as a "1" one digit width left of the point, then the
                // units digit. For example, 14 is "1" followed by "4".
                canvas.drawText("1", d1 - tempFontW, u1, paint);
                canvas.drawText((r-10) + "",
                        d1, u1, paint);
            }
        }
        else{
            v1 = boardOriginY + offsetY + boardPadding
                            + boardSize * cellSize - cellSize / 2
                            + ChatLayout.fontHeights[i_] + 2;
            for(int r = boardSize; r >= 10; --r){
                final int d1 = (int)(boardOriginX + offsetX + boardPadding + cellSize / 2 + (boardSize - r) * cellSize);
                canvas.drawText("1", d1 - tempFontW, v1, paint);
                canvas.drawText((r-10) + "",
                        d1, v1, paint);
            }
            for(int r = 9; r > 0; --r){
                canvas.drawText(r + "",
                        boardOriginX + offsetX + boardPadding + cellSize / 2 + (19 - r) * cellSize - tempFontW / 2,
                        v1, paint);
            }
        }

        final String[] numeral = {"一", "二", "三", "四", "五", "六", "七",
                "八", "九", "十"};
        final int tempFontW_ = (int)paint.measureText("十");
        int u = ChatLayout.fontHeights[i_]/2 + (boardOriginY
                + offsetY + boardPadding + cellSize / 2 );
        int v = boardOriginX + offsetX + boardPadding + cellSize / 2
                - tempFontW_ - 5 ;

        if(currentPlayer == 1){
            for(int c = 0; c < 10; ++c){
                canvas.drawText(numeral[c], v, u, paint);
                u += cellSize;
            }
            // Rows 11 and up are drawn as 十 with the units numeral one font height below. For
            // example, row 11 is 十 over 一.
            for(int c = 10; c < boardSize; ++c){
                final int rowY = boardOriginY + offsetY + boardPadding + cellSize / 2 + cellSize * c;
                canvas.drawText("十", v, rowY, paint);
                canvas.drawText(numeral[c - 10], v, rowY + ChatLayout.fontHeights[i_] - 3, paint);
            }
        }
        else{
            final int leftx = boardOriginX + offsetX + boardPadding + boardSize * cellSize - cellSize / 2 + 3;
            for(int c = boardSize - 1; c >= 10; --c){
                final int rowY = boardOriginY + offsetY + boardPadding + cellSize / 2 + (boardSize - 1 - c) * cellSize;
                canvas.drawText("十", leftx, rowY, paint);
                canvas.drawText(numeral[c - 10], leftx, rowY + ChatLayout.fontHeights[i_] - 2, paint);
            }
            final int topy2 = boardOriginY + offsetY + boardPadding + cellSize / 2 + cellSize * 9;
            int rightx2 = ChatLayout.fontHeights[i_] / 2 + topy2 - 1;
            for(int c = 9; c >= 0; --c){
                canvas.drawText(numeral[c], leftx, rightx2, paint);
                rightx2 += cellSize;
            }
            
        }        

        canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
                Region.Op.UNION);
        drawBoard2(canvas);
        
        //mark the last move with a red cross
        if((dianStage < 2) && lastCol2 != -1 && lastRow2 != -1 && highlightIndex == 0){
                int ic, id;
                final Paint p = ChatLayout.sizePaint;
                if(currentPlayer == 1){
                    ic = boardOriginX + offsetX + boardPadding + lastCol2 * cellSize + cellSize / 2;
                    id = boardOriginY + offsetY + boardPadding + lastRow2 * cellSize + cellSize / 2;
                }
                else{
                    ic = boardOriginX + offsetX + boardPadding + (boardSize-1-lastCol2) * cellSize + cellSize / 2;
                    id = boardOriginY + offsetY + boardPadding + (boardSize-1-lastRow2) * cellSize + cellSize / 2;
                }
                p.setARGB(255, 255, 0, 0);
                // The arm length is cellSize / 4, raised to at least 3 and then capped at cellSize
                // / 2. With cellSize 22 it is 5, and with cellSize 4 it is 2.
                int markSize = (cellSize/4)>3?(cellSize/4):3; //min
                markSize = markSize > cellSize/2?cellSize/2:markSize; //max
                canvas.drawLine(ic, 
                        id-markSize, ic, id+markSize, p); 
                canvas.drawLine(ic -markSize, id, ic+ markSize, id, p); 
        }

        //draw the popup centred on the board
        if (dialog != null && dialog.visible) {
            // The popup is 3 line heights wide and 1.5 high, centred in boardRect and shifted by
            // the board origin.
            final int width = (int)(ChatLayout.lineHeight *2
                    + ChatLayout.lineHeight);
            final int height = (int)(ChatLayout.lineHeight
                    + ChatLayout.lineHeight / 2);
            final int x2_ = (boardOriginX + boardRect.x + (boardRect.width - width) / 2);
            final int y2_ = (boardOriginY + boardRect.y + (boardRect.height - height) / 2);
            dialog.setBounds(x2_, y2_, width, height);
            dialog.draw(canvas);
        }
    }
    /**
     * Counts are kept in tenths. Only a remainder of 5 shows as ".5": 1845 gives "184.5子", while
     * 1840 and 1847 both give "184子".
     */
    private String formatCount(int color) {
        int count = stoneCounts[color];
        String s = "" + count / 10;
        s = (count % 10 == 5) ? s + ".5" : s;
        return s + "子";
    }
}
