package com.tt365.table2;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.CellView;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.HintView;
import com.tt365.MoveType;
import com.tt365.OverlayView;
import com.tt365.Packet;
import com.tt365.PopupDialog;
import com.tt365.Refreshable;
import com.tt365.Resettable;
import com.tt365.ScrollListener;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.TreeNode;
import com.tt365.Updatable;
import com.tt365.VisibilityListener;
import com.tt365.chat.MenuScreen;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.chat.pages.AboutScreen;
import com.tt365.editor.FileCallback;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.Vector;

/**
 * A three-seat card table. Seats are numbered 0 to 2, and every step from one seat to another is
 * taken modulo 3.
 */
public final class DoudizhuTable extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, Resettable, Updatable, MenuListener, ItemClickListener, Sizable, TabListener, PanelHost, ScrollListener, PanelListener, Runnable {

    private static final int DIALOG_SETTLEMENT = 3;

    private static final int PHASE_BIDDING = 1;
    private static final int PHASE_PLAYING = 2;
    private static final int PHASE_RESULT = 3;
    private static final int PHASE_ROUND_OVER = 4;

    private static final int DIR_NONE = -1;

    private static final byte ACTION_READY = 77;

    private static final int BACKDROP_BRIGHTEN = 1;

    private static final int MOVE_ARRAY_INITIAL_CAPACITY = 20;
    private static final int MOVE_COLUMN_COUNT = 3;

    public int areaLeft;
    public int areaTop;
    public int areaWidth;
    public int areaHeight;
    public CardRenderer cardRenderer = null;
    public Card[] hand = new Card[0];
    public int cardSpacing = 12;
    public int cardGap = 18;
    public MoveType move = null;
    public CellView[] tilePalette = new CellView[1];
    public int startOffset = -1;
    private CellView passButton = null;
    private CellView bidButton = null;
    /**
     * Indexed by seat. bidValues[bidSeat] is the stake used when a round is settled.
     */
    public byte[] bidValues = new byte[3];
    public byte bidSeat = -1;
    private Vector history = new Vector();
    public byte currentTurn = -1;
    public byte dealer = -1;
    public byte bidRound = 0;
    public byte phase = 0;
    public Card[] card = null;
    public Card[] cardRight = null;
    public Card[] cardLeft = null;
    /**
     * Score rows, one per settled round, with one column per seat. applyMove writes rows 1 to
     * moveCount; row 0 is not written by this class.
     */
    public short[][] dealtCards;
    public short moveCount;
    public short[] playedSums;
    public short[] counts;
    public byte activeSeat;
    public boolean autoPlay;
    private Thread draw;
    public HandTracker bidTable;
    public short multiplier;
    public boolean right2;
    public boolean mode2;
    public short cardDelay;
    public byte animStep;
    public int cellIndex;
    public ScrollableList menuPanel;
    public boolean bidAccepted;
    public int offset;
    public Frame cardSize;
    public Layout[] seatBounds;
    public Frame boardArea;
    public int dialogMode;
    public Frame dialogRect;
    public int dragDirection;
    public int dragX;
    public int dragY;
    public boolean hasMenuOpen;
    public RemoteServer remoteServer;
    public short offset2;
    public BitmapHolder backdrop;
    public int bankerType;
    public int bankerCount;
    public ScrollableList chatPanel;
    public BrightnessPopup progressBar;
    public ScrollableList cancelButton;
    public ScrollableList actionMenu;
    public ArgbColor colorRed;
    public ArgbColor colorYellow;
    public ArgbColor bottomNameStyle;
    public boolean hasChat;
    public PopupDialog popup;
    public OverlayView overlay;
    public MenuScreen menu;
    public AboutScreen aboutScreen;
    public PhotoAlbumView gallery;
    public ChatInputEditor buttonRowA;
    public Frame centerRect;
    public ChatInputPanel anchor;
    public ChatInputEditor buttonRowB;
    public StyleBar cornerButton;
    public ScrollableList dialogH;
    public ScrollableList bottomButton;
    public TabBar animator;
    public HintView hint;

    private void drawLayers(Canvas canvas) {
        // Each layer widens the clip back to the whole canvas before drawing. A clip left by the
        // previous layer therefore cannot cut off the next one.
        canvas.clipRect(0, 0, ChatLayout.canvasWidth, ChatLayout.canvasHeight, Region.Op.UNION);
        this.buttonRowA.onDraw(canvas);
        canvas.clipRect(0, 0, ChatLayout.canvasWidth, ChatLayout.canvasHeight, Region.Op.UNION);
        this.buttonRowB.onDraw(canvas);
        canvas.clipRect(0, 0, ChatLayout.canvasWidth, ChatLayout.canvasHeight, Region.Op.UNION);
        this.anchor.drawContent(canvas);
        canvas.clipRect(0, 0, ChatLayout.canvasWidth, ChatLayout.canvasHeight, Region.Op.UNION);
        TT365View.fillLeftRect(canvas, this.centerRect);
        // The settlement rectangle is drawn only in DIALOG_SETTLEMENT mode. Its arrow is skipped
        // while dragDirection is DIR_NONE.
        if (this.dialogMode == DIALOG_SETTLEMENT) {
            canvas.clipRect(0, 0, ChatLayout.canvasWidth, ChatLayout.canvasHeight, Region.Op.UNION);
            TT365View.fillRightRect(canvas, this.dialogRect);
            if (this.dragDirection != DIR_NONE) {
                TT365View.drawArrowButton(canvas, this.dragX, this.dragY, this.dragDirection);
            }
        }
        // Drag menus and the optional popups are drawn last, so they lie on top of the rows and
        // rectangles.
        if ((this.buttonRowA.editMenu != null) && this.buttonRowA.editMenu.dragging) {
            this.buttonRowA.editMenu.draw(canvas);
        }
        if ((this.buttonRowA.pasteMenu != null) && this.buttonRowA.pasteMenu.dragging) {
            this.buttonRowA.pasteMenu.draw(canvas);
        }
        if ((this.buttonRowB.editMenu != null) && this.buttonRowB.editMenu.dragging) {
            this.buttonRowB.editMenu.draw(canvas);
        }
        if ((this.buttonRowB.pasteMenu != null) && this.buttonRowB.pasteMenu.dragging) {
            this.buttonRowB.pasteMenu.draw(canvas);
        }
        if (this.cornerButton != null) {
            this.cornerButton.draw(canvas);
        }
        if (this.dialogH != null) {
            this.dialogH.draw(canvas);
        }
        if (this.bottomButton != null) {
            this.bottomButton.draw(canvas);
        }
        if (this.animator != null) {
            this.animator.draw(canvas);
        }
    }

    private void drawSelector(Canvas canvas) {
        if ((this.phase == PHASE_PLAYING) || (this.phase == PHASE_RESULT)) {
            // Any drawing error is swallowed. A bad state then skips the arrow instead of ending
            // the frame.
            try {
                if (ChatLayout.sizeLevel < 2) {
                    int centerX = this.boardArea.left + (this.boardArea.width / 2);
                    int ty = this.boardArea.top + ChatLayout.lineHeight;
                    paintOrange.setARGB(255, 0, 255, 255);
                    // The arrow points down for the local seat, right for activeSeat + 1 and left
                    // for the seat after that. Nothing is drawn once bidAccepted is true or at
                    // sizeLevel 2 and above.
                    if (!this.bidAccepted) {
                        if (this.currentTurn == this.activeSeat) {
                            canvas.drawLine(centerX, ty, centerX, ty + 5, paintOrange);
                            canvas.drawLine(centerX, ty + 5, centerX - 3, ty + 2, paintOrange);
                            canvas.drawLine(centerX, ty + 5, centerX + 3, ty + 2, paintOrange);
                        } else {
                            if (this.currentTurn == ((this.activeSeat + 1) % 3)) {
                                ty += 2;
                                canvas.drawLine(centerX - 3, ty, centerX + 3, ty, paintOrange);
                                canvas.drawLine(centerX + 3, ty, centerX + 1, ty - 2, paintOrange);
                                canvas.drawLine(centerX + 3, ty, centerX + 1, ty + 2, paintOrange);
                            } else {
                                if (this.currentTurn == ((this.activeSeat + 2) % 3)) {
                                    ty += 2;
                                    canvas.drawLine(centerX - 3, ty, centerX + 3, ty, paintOrange);
                                    canvas.drawLine(centerX - 3, ty, centerX - 1, ty - 2, paintOrange);
                                    canvas.drawLine(centerX - 3, ty, centerX - 1, ty + 2, paintOrange);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    private boolean applyMove(int seat) {
        // A round is settled only when this seat has no cards left. In every other case only the
        // phase check at the end runs.
        if (this.bidTable.countCards(seat) == 0) {
            // Growing the table, writing the row and adding to playedSums happen under the same
            // lock as setScore. Code that also locks on this table sees a round either fully
            // settled or not at all.
            synchronized (this) {
                // Grow the score table before the next row is written
                if (this.moveCount + 1 >= this.dealtCards.length) {
                    // The table gets MOVE_ARRAY_INITIAL_CAPACITY more rows whenever the row about
                    // to be written would not fit. moveCount is incremented before the write, so
                    // with 20 rows and moveCount 19 the table becomes 40 rows before row 20 is
                    // filled. Rows 0 through moveCount are copied.
                    short[][] arrays = new short[this.dealtCards.length + MOVE_ARRAY_INITIAL_CAPACITY][MOVE_COLUMN_COUNT];

                    for (int r = 0; r <= this.moveCount; r++) {
                        for (int c = 0; c < MOVE_COLUMN_COUNT; c++) {
                            arrays[r][c] = this.dealtCards[r][c];
                        }
                    }
                    this.dealtCards = arrays;
                }
                // The bidder emptied the hand first, so the bidder gains twice the stake and each
                // other seat loses it once. A row always sums to zero: bid 3 with multiplier 2
                // gives +12, -6 and -6.
                if (seat == this.bidSeat) {
                    this.phase = PHASE_ROUND_OVER;
                    this.moveCount++;

                    // The multiplier doubles when neither opponent has a count above zero. The
                    // doubled value stays in the field after this round.
                    if ((this.counts[((seat + 1) % 3)] == 0) && (this.counts[((seat + 2) % 3)] == 0)) {
                        this.multiplier *= 2;
                    }
                    for (int i = 0; i < MOVE_COLUMN_COUNT; i++) {
                        if (i == this.bidSeat) {
                            this.dealtCards[this.moveCount][i] = (short) (this.bidValues[this.bidSeat] * 2 * this.multiplier);
                        } else {
                            this.dealtCards[this.moveCount][i] = (short) (0 - this.bidValues[this.bidSeat] * this.multiplier);
                        }
                        // playedSums keeps each seat's running total across rounds.
                        this.playedSums[i] += this.dealtCards[this.moveCount][i];
                    }
                } else {
                    // An opponent went out first, so the scores are mirrored. The bidder loses
                    // twice the stake and the other two seats gain it once each.
                    this.phase = PHASE_ROUND_OVER;
                    this.moveCount++;

                    // This loop only looks at the bidder's column. Here the multiplier doubles
                    // when the bidder's count is 1 or less, not only at zero.
                    for (int j = 0; j < MOVE_COLUMN_COUNT; j++) {
                        if (j != this.bidSeat) {
                            continue;
                        }
                        if (this.counts[j] <= 1) {
                            this.multiplier *= 2;
                        }
                        break;
                    }
                    for (int d = 0; d < MOVE_COLUMN_COUNT; d++) {
                        if (d == this.bidSeat) {
                            this.dealtCards[this.moveCount][d] = (short) (0 - this.bidValues[this.bidSeat] * 2 * this.multiplier);
                        } else {
                            this.dealtCards[this.moveCount][d] = (short) (this.bidValues[this.bidSeat] * this.multiplier);
                        }
                        this.playedSums[d] += this.dealtCards[this.moveCount][d];
                    }
                }
            }
        }

        boolean gameOver = false;
        // Returns true whenever the phase is PHASE_ROUND_OVER, even if it was set before this
        // call. In that case cellIndex is cleared to -1.
        if (this.phase == PHASE_ROUND_OVER) {
            this.cellIndex = -1;
            gameOver = true;
        }
        return gameOver;
    }

    private void selectNextSlot(int currentLine) {
        // A next seat with cards left takes the turn. An empty-handed seat is not given the turn
        // here. Instead a message {ACTION_READY, seat} is built locally and passed to
        // onPassReceived.
        int nextLine = (currentLine + 1) % 3;
        if (this.bidTable.countCards(nextLine) != 0) {
            this.currentTurn = (byte) nextLine;
        } else {
            byte[] nextBytes = {ACTION_READY, (byte) nextLine};
            onPassReceived(nextBytes, false);
        }
    }

    private void drawBadge(Canvas canvas) {
        if ((this.phase == PHASE_BIDDING) || (this.phase == PHASE_PLAYING) || (this.phase == PHASE_RESULT)) {
            byte turn = this.currentTurn;
            if ((turn >= 0) && (turn <= 2)) {
                // At larger sizes the badge moves to the bounds of the seat whose turn it is. At
                // smaller sizes it stays where cardSize was last placed.
                if (ChatLayout.sizeLevel >= 2) {
                    this.cardSize.left = this.seatBounds[turn].left;
                    this.cardSize.top = this.seatBounds[turn].top;
                }
                Paint p = ChatLayout.paints[ChatLayout.lowIndex1];
                if ((this.backdrop == null) || (this.backdrop.bitmap == null)) {
                    p.setARGB(255, 0, 64, 0);
                    canvas.drawRect(this.cardSize.left, this.cardSize.top, this.cardSize.left + this.cardSize.width, this.cardSize.top + this.cardSize.height, p);
                } else {
                    ColorMatrixColorFilter filter = null;

                    // A filter is built only when both bankerType and bankerCount are nonzero.
                    // Without one, the backdrop is tiled unchanged.
                    if ((this.bankerType != 0) && (this.bankerCount != 0)) {
                        ColorMatrix colorMatrix = new ColorMatrix();

                        // Scale the RGB channels up or down by the given percentage
                        float l = 1.0F;
                        // With bankerCount 20, BACKDROP_BRIGHTEN gives a factor of 1.2 and any
                        // other nonzero type gives 0.8. Alpha keeps a factor of 1.
                        if (this.bankerType == BACKDROP_BRIGHTEN) {
                            l += this.bankerCount / 100f;
                        } else {
                            l -= this.bankerCount / 100f;
                        }
                        colorMatrix.set(new float[]{
                                    l, 0, 0, 0, 0,
                                    0, l, 0, 0, 0,
                                    0, 0, l, 0, 0,
                                    0, 0, 0, 1, 0});
                        filter = new ColorMatrixColorFilter(colorMatrix);
                    }
                    TT365.drawTiledClipped(canvas, this.backdrop, this.boardArea.left, this.boardArea.top, this.cardSize.left, this.cardSize.top, this.cardSize.width, this.cardSize.height, filter);
                }

                p.setColor(this.colorRed.getArgb());
                if (ChatLayout.sizeLevel < 2) {
                    // At small sizes the cardDelay text is inset by 1 pixel from the badge corner.
                    canvas.drawText("" + this.cardDelay, this.cardSize.left + 1, this.cardSize.top + 1 + ChatLayout.lineHeights[ChatLayout.lowIndex1], p);
                } else {
                    canvas.drawText("" + this.cardDelay, this.cardSize.left, this.cardSize.top + ChatLayout.lineHeights[ChatLayout.lowIndex1], p);
                }
            }
        }
    }

    private void redrawFrame(boolean prerender) {
        if (TT365.surfaceView == null) {
            return;
        }

        // Below the minimum frame count another redraw is requested. This frame is still drawn if
        // the checks below pass.
        if (TT365.mainView.frameCounter < TT365.mainView.minFrames) {
            TT365.requestRedraw((Resettable) this);
        }
        if (!canAct()) {
            return;
        }
        if (!isPlaying()) {
            return;
        }

        boolean posted = false;

        Canvas canvas = null;
        try {
            // Only the band of height areaHeight starting at areaTop is locked, across the full
            // area width. The rest of the surface keeps its last content.
            canvas = TT365.mainView.holder.lockCanvas(new Rect(0, this.areaTop, this.areaWidth, this.areaTop + this.areaHeight));
            if (canvas != null) {
                // posted is set before drawing, so an exception inside drawSeats still reaches
                // unlockCanvasAndPost. A locked canvas is always posted.
                posted = true;

                drawSeats(canvas, prerender);
            }
        } catch (Throwable e) {
        }
        if (posted) {
            try {
                TT365.mainView.holder.unlockCanvasAndPost(canvas);
            } catch (Throwable e) {
            }
        }
    }

    private void setScore(int ms) {
        int minimumMs = 8;
        int actualMs;
        synchronized (this) {
            if (this.autoPlay || (this.phase != PHASE_RESULT)) {
                actualMs = ms;
                this.cardDelay = (short) (actualMs);
            } else {
                // Outside auto play, in the result phase, the delay shrinks by 10 per offset step
                // and never drops below 8. For example, 100 with offset 5 gives 50, and with
                // offset 10 gives 8.
                actualMs = ms - this.offset * 10;
                this.cardDelay = (short) (actualMs >= minimumMs ? actualMs : minimumMs);
            }
        }
    }

    private void drawSlots(Canvas canvas) {
        byte turnSeat = this.currentTurn;
        int[] seatMap = new int[3];
        // With no current turn, the layout is computed as if seat 0 were to move.
        if (turnSeat == -1) {
            turnSeat = 0;
        }

        // Position of each seat relative to the local player
        for (int i = 0; i < 3; i++) {
            // For seats 0 to 2 the sum is at least 1 before the modulo, so % never sees a negative
            // value. Example: turnSeat 2 and activeSeat 0 give 2, 0 and 1 for rows 0, 1 and 2.
            seatMap[i] = (turnSeat + 6 - (3 - i) - this.activeSeat) % 3;
        }

        for (int row = 0; row < 3; row++) {
            Card[] cards = null;

            if (seatMap[row] == 0) {
                cards = this.card;
            } else if (seatMap[row] == 2) {
                cards = this.cardRight;
            } else if (seatMap[row] == 1) {
                cards = this.cardLeft;
            }
            // Large layouts space cards one renderer unit plus 5 pixels apart. Small layouts
            // switch to cardGap below.
            int spacing = this.cardRenderer.unitSize + 5;
            if (cards != null) {
                int cardX = this.boardArea.left;
                int cardY = this.boardArea.top;
                int totalCards = cards.length;
                if (ChatLayout.sizeLevel > 1) {
                    if (seatMap[row] == 0) {
                        cardX = this.boardArea.left + ((this.boardArea.width - ((totalCards - 1) * spacing)) - this.cardRenderer.cardWidth) / 2;
                        cardY = this.boardArea.top + this.cardRenderer.cardHeight + (((((this.areaTop - this.boardArea.top) - this.cardRenderer.cardHeight) - this.cardRenderer.cardHeight) - this.cardRenderer.cardHeight) / 2);
                        // A centered fan wider than the board is right-aligned 2 pixels inside the
                        // right edge, then clamped to the left edge. The first cards stay visible,
                        // and the fan may run past the right edge.
                        if (((totalCards - 1) * spacing) + this.cardRenderer.cardWidth > this.boardArea.width) {
                            cardX = ((this.boardArea.left + this.boardArea.width) - ((totalCards - 1) * spacing)) - this.cardRenderer.cardWidth - 2;
                            if (cardX < this.boardArea.left) {
                                cardX = this.boardArea.left;
                            }
                        }
                        cardY += ((((this.areaTop - cardY) - this.cardRenderer.cardHeight) / 2));
                        // Keeps the local hand's bottom edge at or above areaTop.
                        if (cardY > (this.areaTop - this.cardRenderer.cardHeight)) {
                            cardY = this.areaTop - this.cardRenderer.cardHeight;
                        }
                    } else if (seatMap[row] == 2) {
                        // This fan ends 3 pixels left of the central card slot and grows leftward
                        // with each card. If it reaches past the left edge, it is pinned there and
                        // lifted by a third of a card height.
                        cardX = this.boardArea.left + ((this.boardArea.width - this.cardRenderer.cardWidth) / 2) - ((totalCards - 1) * spacing) - this.cardRenderer.cardWidth - 3;
                        cardY = this.boardArea.top + this.cardRenderer.cardHeight + ((this.areaTop - (this.cardRenderer.cardHeight * 3)) / 2);
                        if (cardX < this.boardArea.left) {
                            cardX = this.boardArea.left;
                            cardY -= (this.cardRenderer.cardHeight / 3);
                        }
                        // The seat's label area is pushed below its cards with a 2-pixel gap. It
                        // only ever moves down, never up.
                        int targetLine = (this.activeSeat + seatMap[row]) % 3;
                        if (this.seatBounds[targetLine].top < (cardY + this.cardRenderer.cardHeight + 2)) {
                            this.seatBounds[targetLine].top = cardY + this.cardRenderer.cardHeight + 2;
                        }
                    } else {
                        cardX = this.boardArea.left + ((this.boardArea.width + this.cardRenderer.cardWidth) / 2) + 5;
                        cardY = this.boardArea.top + this.cardRenderer.cardHeight + ((this.areaTop - (this.cardRenderer.cardHeight * 3)) / 2);
                        if (((((totalCards - 1) * spacing) + this.cardRenderer.cardWidth) > ((this.boardArea.left + this.boardArea.width) - cardX))) {
                            cardX = ((this.boardArea.left + this.boardArea.width) - ((totalCards - 1) * spacing)) - this.cardRenderer.cardWidth - 2;
                            if (cardX < this.boardArea.left) {
                                cardX = this.boardArea.left;
                            }
                        }
                        int targetLine = (this.activeSeat + seatMap[row]) % 3;
                        if (this.seatBounds[targetLine].top < (cardY + this.cardRenderer.cardHeight + 2)) {
                            this.seatBounds[targetLine].top = cardY + this.cardRenderer.cardHeight + 2;
                        }
                    }
                } else {
                    // Small layouts use cardGap as the step and fixed rows. The local hand sits
                    // directly above areaTop and the other hands near the top of the board.
                    spacing = this.cardGap;

                    if (seatMap[row] == 0) {
                        cardX = this.boardArea.left + ((this.boardArea.width - ((totalCards - 1) * spacing)) - this.cardRenderer.cardWidth) / 2;
                        cardY = this.areaTop - this.cardRenderer.cardHeight;
                    } else if (seatMap[row] == 2) {
                        cardX = this.boardArea.left + ((this.boardArea.width - this.cardRenderer.cardWidth) / 2) - ((totalCards - 1) * spacing) - this.cardRenderer.cardWidth - 3;
                        cardY = ChatLayout.lineHeight;
                        if (cardX < this.boardArea.left) {
                            cardX = this.boardArea.left;
                        }
                    } else {
                        cardX = this.boardArea.left + ((this.boardArea.width + this.cardRenderer.cardWidth) / 2) + 5;
                        cardY = this.boardArea.top + ChatLayout.lineHeight;
                        if (((((totalCards - 1) * spacing) + this.cardRenderer.cardWidth) > ((this.boardArea.left + this.boardArea.width) - cardX))) {
                            cardX = ((this.boardArea.left + this.boardArea.width) - ((totalCards - 1) * spacing)) - this.cardRenderer.cardWidth - 2;
                            if (cardX < this.boardArea.left) {
                                cardX = this.boardArea.left;
                            }
                            cardY += 4;
                        }
                    }
                }

                // A null card still advances cardX, so it leaves an empty slot instead of closing
                // the gap.
                for (int i = 0; i < totalCards; i++) {
                    Card c = cards[i];
                    if (c != null) {
                        this.cardRenderer.drawCard(canvas, cardX, cardY, c.suitName, c.value);
                    }
                    cardX += spacing;
                }
            }
        }
    }

    private void finishDialog(boolean redraw) {
        // Closes the panel and calls sendSettings only if the panel was open. A second call
        // therefore does nothing.
        if (this.menuPanel.dragging) {
            this.menuPanel.dragging = false;
            if (redraw) {
                TT365.requestRedraw((Resettable) this);
            }
            sendSettings();
        }
    }

    private void onTurnEnd(int cellIndex) {
        this.cellIndex = cellIndex;
        computeCellBounds();
        // Buttons are updated only on the local player's own turn, in the result phase, without
        // auto play. The frame is redrawn in every case.
        if (!this.autoPlay && (this.phase == PHASE_RESULT) && (this.currentTurn == this.activeSeat)) {
            this.animStep = 0;
            if ((this.currentTurn == this.activeSeat) && !this.autoPlay) {
                this.animStep = 3;
            }
            // Pass is enabled only when history has at least one entry.
            if ((this.history.size() > 0) && (this.currentTurn == this.activeSeat)) {
                this.passButton.enabled = true;
            } else {
                this.passButton.enabled = false;
            }
            this.passButton.disabled = false;
            if (isReady()) {
                this.passButton.drawToSurface();
            }

            // In bid round 0 the dealer cannot bid.
            if (((this.bidRound == 0) && (this.activeSeat == this.dealer)) || (this.currentTurn != this.activeSeat)) {
                this.bidButton.enabled = false;
            } else {
                this.bidButton.enabled = true;
            }
            this.bidButton.disabled = false;
            if (this.bidButton.enabled && isReady()) {
                this.bidButton.drawToSurface();
            }
        }
        redrawFrame(false);
    }

    private void showInfoPanel(int x, int y) {
        try {
            consumeDirtyFlags();

            // The last entries of chatPanel are indexed from backgroundNames.length + 7. The chat
            // toggle is at l - 5 and the three colour entries are at l - 4 to l - 2. The panel
            // must therefore hold at least backgroundNames.length + 6 items.
            int l = TT365.backgroundNames.length + 7;
            if (this.hasChat) {
                this.chatPanel.checked[l - 5] = true;
            } else {
                this.chatPanel.checked[l - 5] = false;
            }
            this.chatPanel.itemColors[l - 4] = this.colorRed;
            this.chatPanel.itemColors[l - 3] = this.colorYellow;
            this.chatPanel.itemColors[l - 2] = this.bottomNameStyle;

            int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
            this.chatPanel.setRowHeight(rowHeight);

            int h = 5 + (rowHeight * this.chatPanel.labels.length);
            // The width is the larger of 130 pixels and the widest label plus three line heights.
            int maxLen = 130;
            Paint paint = ChatLayout.paintBelow1;

            for (int i = 0; i < this.chatPanel.labels.length; i++) {
                int len = (int) paint.measureText(this.chatPanel.labels[i]) + (ChatLayout.lineHeight * 3);
                if (maxLen < len) {
                    maxLen = len;
                }
            }

            x = 0 - maxLen;
            if (((ChatLayout.canvasWidth - x) - maxLen) < 70) {
                x = (ChatLayout.canvasWidth - maxLen) - 70;
            }
            placeClipped(this.chatPanel, x, 0 - (h / 5), maxLen, h, TT365.topMargin + 1, ChatLayout.dividerY);
            this.chatPanel.dragging = true;
        } catch (Throwable e) {
            // Layout errors are only logged, so the panel may stay closed.
            Log.i("KKK", "ex1=" + e.toString());
        }
    }

    @Override
    public final void onClose() {
        if (this.bottomButton == null) {
            this.bottomButton = new ScrollableList(1, ChatLayout.lineHeight, 0);
            this.bottomButton.enabled = true;
            // There is one label per spacing value from minSpacing to maxSpacing inclusive. With 1
            // and 5 that gives "1" to "5", five entries. The entry equal to spacingSetting.value
            // is checked.
            String[] ss = new String[ChatLayout.maxSpacing - ChatLayout.minSpacing + 1];

            for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; i++) {
                ss[i - ChatLayout.minSpacing] = "" + i;
            }
            this.bottomButton.labels = ss;

            boolean[] booleans = new boolean[ss.length];

            for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; i++) {
                if (TT365.spacingSetting.value == i) {
                    booleans[i - ChatLayout.minSpacing] = true;
                } else {
                    booleans[i - ChatLayout.minSpacing] = false;
                }
            }
            this.bottomButton.checked = booleans;

            this.bottomButton.listener = this;
        } else {
            // On reuse, every check is cleared and only the current spacing is checked again.
            for (int i = 0; i < this.bottomButton.checked.length; i++) {
                this.bottomButton.checked[i] = false;
            }

            for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; i++) {
                if (TT365.spacingSetting.value == i) {
                    this.bottomButton.checked[i - ChatLayout.minSpacing] = true;
                    break;
                }
            }
        }

        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        this.bottomButton.setRowHeight(rowHeight);

        int height = 5 + (rowHeight * this.bottomButton.labels.length);

        // The list is placed directly above cornerButton, which must not be null. It is at least
        // as wide as that bar's third button.
        int offset = this.cornerButton.bounds.top - height;
        int mw = this.cornerButton.buttons[2].width;
        int mx = this.cornerButton.buttons[2].left;
        Paint paint = ChatLayout.paintBelow1;

        for (int i = 0; i < this.bottomButton.labels.length; i++) {
            int width = 20 + ChatLayout.lineHeight + ((ChatLayout.lineHeightBelow1 * 4) / 5) + ((int) paint.measureText(this.bottomButton.labels[i]));
            if (mw < width) {
                mw = width;
            }
        }

        // If the list would rise above topMargin, it is pinned there and shortened to end at
        // cornerButton's top.
        if (offset < TT365.topMargin) {
            offset = TT365.topMargin;
            height = this.cornerButton.bounds.top - offset;
        }
        this.bottomButton.setBounds(mx, offset, mw, height);
        this.bottomButton.dragging = true;
        this.bottomButton.redraw();
    }

    @Override
    public final byte getMode() {
        return 0;
    }

    @Override
    public final ChatInputEditor getChatScreen() {
        return this.buttonRowA;
    }

    @Override
    public final Frame getBounds() {
        // When the corner button is shown, the area ends at its top instead of at the bottom of
        // buttonRowA.
        int h = this.buttonRowA.bounds.top + this.buttonRowA.bounds.height;
        if (this.cornerButton != null) {
            h = this.cornerButton.bounds.top;
        }
        return new Frame(this.buttonRowA.bounds.left, this.buttonRowA.bounds.top, this.buttonRowA.bounds.width, h - this.buttonRowA.bounds.top);
    }

    @Override
    public final TreeNode getChatInfo() {
        return null;
    }

    @Override
    public final FileSavePanel getSettings() {
        return null;
    }

    @Override
    public final int getType() {
        return 0;
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final boolean isBusy() {
        // dialogMode 1 and 2 count as busy, but DIALOG_SETTLEMENT does not. The floating panel
        // counts only while more than one item is open. menuPanel must not be null here.
        return (this.popup != null) || (this.overlay != null) || ((this.menu != null) && !this.menu.destroyed) || ((this.aboutScreen != null) && (!this.aboutScreen.finished)) || ((this.gallery != null) && !this.gallery.closed) || (this.dialogMode == 1) || (this.dialogMode == 2)
                || ((this.chatPanel != null) && this.chatPanel.dragging)
                || ((this.actionMenu != null) && this.actionMenu.dragging) || ((this.progressBar != null) && this.progressBar.pressed) || ((this.cancelButton != null) && this.cancelButton.dragging) || this.menuPanel.dragging
                || ((TT365.getOpenItemCount() > 1) && TT365.floatingPanel.active) || (this.hint != null) || (this.cornerButton != null) || (this.dialogH != null) || (this.bottomButton != null) || (this.animator != null);
    }

    public final boolean needsRedraw()
     {
        boolean flag = true;

        // Modal screens and hasMenuOpen force true. Otherwise the result is whether any panel or
        // popup is open. It stays true while more than one item is open and the floating panel is
        // active.
        if ((this.popup != null) || (this.overlay != null) || ((this.menu != null) && !this.menu.destroyed) || ((this.aboutScreen != null) && (!this.aboutScreen.finished)) || ((this.gallery != null) && !this.gallery.closed) || this.hasMenuOpen) {
            flag = true;
        } else {
            boolean flag1 = false;
            flag1 = ((this.chatPanel != null) && this.chatPanel.dragging) || flag1;
            flag1 = ((this.actionMenu != null) && this.actionMenu.dragging) || flag1;
            flag1 = ((this.progressBar != null) && this.progressBar.pressed) || flag1;
            flag1 = ((this.cancelButton != null) && this.cancelButton.dragging) || flag1;
            flag1 = this.menuPanel.dragging || flag1;
            flag1 = (this.hint != null) || flag1;
            flag1 = (this.cornerButton != null) || flag1;
            flag1 = (this.dialogH != null) || flag1;
            flag1 = (this.bottomButton != null) || flag1;
            flag1 = (this.animator != null) || flag1;
            if ((TT365.getOpenItemCount() <= 1) || !TT365.floatingPanel.active) {
                flag = flag1;
            }
        }
        boolean flag2 = flag;
        return flag2;
    }

     public final boolean flushPanels()
     {
         // Each open panel is redrawn. The result is true when menuPanel is open; otherwise it is
         // whether any other panel was redrawn.
         boolean flag = true;

         boolean flag1 = false;
         if ((this.chatPanel != null) && this.chatPanel.dragging) {
             flag1 = true;
             this.chatPanel.redraw();
         }
         if ((this.actionMenu != null) && this.actionMenu.dragging) {
             flag1 = true;
             this.actionMenu.redraw();
         }
         if ((this.progressBar != null) && this.progressBar.pressed) {
             flag1 = true;
             this.progressBar.redraw();
         }
         if ((this.cancelButton != null) && this.cancelButton.dragging) {
             flag1 = true;
             this.cancelButton.redraw();
         }
         if (this.menuPanel.dragging) {
             this.menuPanel.redraw();
         } else {
             flag = flag1;
         }

         boolean flag2 = flag;
         return flag2;
     }

    @Override
    public final void onDismiss() {
        // Only the cancel list is closed here. Other open panels are left as they are.
        if (this.cancelButton.dragging) {
            this.cancelButton.dragging = false;
        }
    }

    public final boolean isLoading() {
        return (this.popup != null) || (this.overlay != null);
    }

    public final void stopGame() {
        // Flags are set only when a thread is stored in draw. With no thread, nothing changes.
        if (this.draw != null) {
            this.mode2 = true;
            this.right2 = false;
        }
    }

    public final void sendMoveMessage() {
        try {
            // Packet type 23 carries four bytes: offset2, then roomId, two bytes each in the order
            // ByteCodec.encodeShort returns them. Nothing is sent without a server thread. Any
            // error, including a null remoteServer, is dropped.
            if (this.remoteServer.thread != null) {
                Packet packet = new Packet();
                packet.type = 23;
                packet.payload = new byte[4];
                byte[] b = ByteCodec.encodeShort(this.offset2);
                packet.payload[0] = b[0];
                packet.payload[1] = b[1];
                b = ByteCodec.encodeShort(this.remoteServer.roomId);
                packet.payload[2] = b[0];
                packet.payload[3] = b[1];
                this.remoteServer.enqueue(packet);
            }
        } catch (Throwable e) {
        }
    }
}
