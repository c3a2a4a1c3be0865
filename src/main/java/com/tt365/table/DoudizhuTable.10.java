package com.tt365.table;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.tt365.CellView;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.LayoutPanel;
import com.tt365.MoveType;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.TimerView;
import com.tt365.Updatable;
import com.tt365.UpdateListener;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.util.ShuffleCodec;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

public final class DoudizhuTable extends ChatLayout implements FileCallback, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, Sizable, ScrollListener, UpdateListener, Runnable {
    public static BitmapHolder sharedDialog = null;

    public int cardWidth;
    public int cardHeight;
    public int cardGap;
    public int boardX;

    public short[] playerCardIds = new short[3];

    public CardRenderer cardLayout = null;

    public byte[] cardSelected = new byte[0];

    public int bidCount = 0;

    public CellView[] actionButtons = new CellView[4];

    public MoveType chatPanel = null;

    private CellView actionButtonB = null;
    public byte bidLevel = -1;
    public byte currentSeat = -1;
    public byte lastBidder = -1;

    public byte bidRound = 0;
    public byte phase = 0;
    public byte mySeat;
    public boolean autoPlay;

    private Thread animThread;
    public boolean autoPlay2;
    public boolean finishFlag;

    public short countdown;
    public byte bidState;

    public ScrollableList messageBox;

    public int bonusPoints;
    public boolean isAnimating;

    public Frame dealArea;

    public Layout[] cardRects;

    public Frame rightArea;
    public TimerView chatPanel2;
    public boolean autoPlay3;

    public DoudizhuGame cardData;

    public ScrollableList bidMenu;
    public BrightnessPopup brightnessBar;
    public ScrollableList actionMenu;
    public ScrollableList confirmPopup;
    public boolean soundEnabled;

    public ChatInputPanel overlay;
    public ContactListView audienceDialog;

    public int drawMode;

    public boolean fullScreen;

    public ProfileEditor animator;

    public WeiboPage cardDealer;

    public PhotoAlbumView albumDialog;

    @Override
    public final void onValueSelected(int x, int y) {
        // Rows are two line heights tall, and the menu is at least 70 px wide. It widens to the
        // widest label plus two line heights, e.g. lineHeight 20 and a 50 px label give 90.
        int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        this.actionMenu.setRowHeight(lineHeight);
        int menuHeight = lineHeight * this.actionMenu.labels.length + 5;
        int menuWidth = 70;
        Paint textPaint = ChatLayout.paintBelow1;
        for (int i = 0; i < this.actionMenu.labels.length; i++) {
            int textWidth = (int) textPaint.measureText(this.actionMenu.labels[i]);
            int totalWidth = ChatLayout.lineHeight * 2 + textWidth;
            if (menuWidth < totalWidth) {
                menuWidth = totalWidth;
            }
        }

        // Keep the menu inside the right screen edge.
        if (ChatLayout.screenWidth - x - menuWidth <= 0) {
            // For example, with screenWidth 480 and menuWidth 100, x becomes 379.
            x = ChatLayout.screenWidth - menuWidth - 1;
        }

        // The menu opens one fifth of its height above the touch point.
        int Y = y - menuHeight / 5;
        placePopup(this.actionMenu, x, Y, menuWidth, menuHeight, TT365.countAp + 1, ChatLayout.dividerY);

        this.actionMenu.dragging = true;
        TT365 app = TT365.instance;
        TT365.isCurrentMark((LayoutPanel) this);
    }

    @Override
    public final Frame getController() {
        Frame rect = new Frame();
        rect.left = 0;
        rect.top = TT365.countAp;
        rect.width = ChatLayout.screenWidth;
        // The area spans the full width from countAp down to the bottom of the screen.
        rect.height = ChatLayout.screenHeight - rect.top;
        return rect;
    }

    public final boolean needsRefresh() {
        if (this.overlay == null && this.audienceDialog == null
                && (this.animator == null || this.animator.closed)
                && (this.cardDealer == null || this.cardDealer.closed)
                && (this.albumDialog == null || this.albumDialog.closed)
                && (!this.autoPlay3)) {

            // The non-short-circuit | evaluates every popup. messageBox has no null check and must
            // be set before this is called.
            boolean hasOpen = (this.bidMenu != null && this.bidMenu.dragging)
                    | (this.confirmPopup != null && this.confirmPopup.dragging)
                    | (this.brightnessBar != null && this.brightnessBar.pressed)
                    | (this.actionMenu != null && this.actionMenu.dragging)
                    | this.messageBox.dragging;

            // With no popup open, a refresh is needed only when the list popup is visible and
            // holds more than one open item.
            if (hasOpen || (TT365.getOpenItemCount() > 1 && TT365.listPopup.visible)) {
                return true;
            }

            return false;
        }
        return true;
    }

    public final boolean dismissPanels() {
        // Every open panel is redrawn, not only the first one found. The result is true if any
        // was.
        boolean closed = false;
        if (this.bidMenu != null && this.bidMenu.dragging) {
            this.bidMenu.redraw();
            closed = true;
        }
        if (this.confirmPopup != null && this.confirmPopup.dragging) {
            this.confirmPopup.redraw();
            closed = true;
        }
        if (this.brightnessBar != null && this.brightnessBar.pressed) {
            this.brightnessBar.redraw();
            closed = true;
        }
        if (this.actionMenu != null && this.actionMenu.dragging) {
            this.actionMenu.redraw();
            closed = true;
        }
        if (this.messageBox.dragging) {
            this.messageBox.redraw();
            closed = true;
        }
        return closed;
    }

    public final void updateTurnState() {
        // Any phase from 3 up resets bidState, but only phase 3 without autoPlay can set it again.
        if (this.phase >= 3) {
            this.bidState = 0;
            if (!this.autoPlay && this.phase == 3) {
                if (this.currentSeat == this.mySeat && !this.autoPlay) {
                    this.bidState = 3;
                }
                // The button is disabled when it is not this seat's turn. It is also disabled in
                // round 0 when this seat made the last bid.
                if ((this.bidRound == 0 && this.mySeat == this.lastBidder)
                        || this.currentSeat != this.mySeat) {
                    this.actionButtonB.enabled = false;
                } else {
                    this.actionButtonB.enabled = true;
                }
            }
        }
    }

    public final void requestStop() {
        // The flag is set only while a worker thread exists. The worker clears animThread when it
        // exits.
        if (this.animThread != null) {
            this.finishFlag = true;
            this.autoPlay2 = false;
        }
    }

    public final void sendBid() {
        // The bid value depends only on autoPlay: 1 when set, 3 otherwise.
        int bid = this.autoPlay ? 1 : 3;
        byte[] payload = ShuffleCodec.encodeShortPair(this.mySeat, (short) bid);
        this.cardData.sendPacket(Commands.BID, payload);
    }

    public final void sendPass() {
        byte[] payload = new byte[]{this.mySeat};
        this.cardData.sendPacket(Commands.PASS, payload);
    }

    @Override
    public final void refresh2() {
        int menuWidth = ChatLayout.lineHeightBelow1 * 7 + 30;
        int lineHeight = ChatLayout.lineHeight;
        int rowHeight = lineHeight + ChatLayout.lineHeight * 2 / 3;
        TT365.listPopup.rowHeight = rowHeight;

        int itemCount = TT365.getOpenItemCount();
        // The popup is always sized for at least two rows.
        if (itemCount < 2) {
            itemCount = 2;
        }

        int menuHeight = rowHeight * itemCount + 5;
        // The popup's bottom edge sits on rightArea.top in full screen, otherwise on dividerY. Its
        // height is clamped so it never rises above countAp.
        int maxHeight = this.fullScreen ? this.rightArea.top : ChatLayout.dividerY;

        int y = maxHeight;
        if (menuHeight > y - TT365.countAp) {
            menuHeight = y - TT365.countAp;
        }

        // The popup is right-aligned to the screen edge.
        TT365.listPopup.setBounds(ChatLayout.screenWidth - menuWidth, y - menuHeight, menuWidth, menuHeight);
        TT365.listPopup.visible = true;
        TT365.listPopup.relayout();
    }

    @Override
    public final void run() {
        int prevSecond = -1;
        int counter = 0;

        // Each pass sleeps 333 ms and the countdown drops only on every third pass, so one tick is
        // about one second (3 × 333 = 999 ms). The loop ends only through finishFlag, after which
        // animThread is cleared.
        while (!this.finishFlag) {
            try {
                Thread.sleep(333L);
            } catch (Throwable ignored) {
            }

            // When an animation is flagged, currentSeat is cleared and this pass skips the
            // countdown entirely. The next countdown tick then needs three fresh passes.
            if (this.isAnimating) {
                this.currentSeat = -1;
                this.isAnimating = false;

                try {
                    Thread.sleep(500L);
                } catch (Throwable ignored) {
                }

                int pending = 0;
                try {
                    // The state index is derived from the table, e.g. tableIndex 2 gives 7. If
                    // setState throws, pending stays 0 and the signal below still runs.
                    pending = TT365.setState(this.cardData.tableIndex * 3 + 1);

                    try {
                        this.refreshScoreTable();
                    } catch (Throwable ignored) {
                    }
                } catch (Throwable ignored) {
                }

                try {
                    TT365.signalWaiters(pending);

                    // One PLAYER_DATA packet is sent per seat, 0 to 2, in seat order.
                    for (byte seat = 0; seat < 3; seat = (byte) (seat + 1)) {
                        byte[] payload = ShuffleCodec.encodeShort(this.playerCardIds[seat]);
                        this.cardData.sendPacket(Commands.PLAYER_DATA, payload);
                    }

                    if (this.soundEnabled) {
                        TT365 app = TT365.instance;
                        TT365.recordStat(com.tt365.R.raw.ddz_gameover, 750L, 1000L);
                    }
                } catch (Throwable ignored) {
                }
                continue;
            }

            // The countdown advances on every third pass.
            counter++;
            if (counter < 3) {
                continue;
            }

            int pending = 0;
            boolean needUpdate = false;
            boolean playSound = false;
            boolean doAutoAction = false;

            try {
                // Only the countdown and the flags derived from it are handled under the lock. The
                // state call, the network call and the drawing run outside it.
                synchronized (this) {
                    if (this.countdown > 0) {
                        this.countdown--;

                        if (this.countdown == 0 && !this.autoPlay) {
                            if (this.phase == 2) {
                                if (this.currentSeat == this.mySeat && this.bidState == 2) {
                                    doAutoAction = true;
                                    needUpdate = true;
                                } else {
                                    needUpdate = true;
                                }
                            } else if (this.phase == 3) {
                                if (this.currentSeat == this.mySeat && this.bidState == 3) {
                                    // bonusPoints is capped at 100.
                                    if (this.bonusPoints < 100) {
                                        this.bonusPoints++;
                                    }
                                    playSound = true;
                                    needUpdate = true;
                                } else {
                                    needUpdate = true;
                                }
                            } else {
                                needUpdate = true;
                            }
                        } else {
                            needUpdate = true;
                        }
                    }
                }

                if (doAutoAction || playSound || needUpdate) {
                    pending = TT365.setState(this.cardData.tableIndex * 3 + 1);
                }

                if (doAutoAction) {
                    this.sendReadyIfPending();
                } else if (playSound) {
                    this.onTurnFinished(this.mySeat, false);
                }

                if (needUpdate && TT365.surfaceView != null && TT365.mainView.loadStage >= TT365.mainView.readyStage && this.isIdle() && this.isPlaying()) {
                    int gamePhase = this.phase;
                    if (gamePhase == 1
                            || gamePhase == 2
                            || gamePhase == 3) {

                        // Redraw only the current seat's area.
                        Canvas canvas = null;
                        boolean locked = false;
                        try {
                            byte seat = this.currentSeat;
                            // currentSeat is -1 when no seat is active, which skips the redraw.
                            // The bounds check also keeps cardRects inside its three entries.
                            if (seat >= 0 && seat <= 2) {
                                if (ChatLayout.sizeLevel >= 2) {
                                    this.dealArea.left = this.cardRects[seat].left;
                                    this.dealArea.top = this.cardRects[seat].top;
                                }

                                // In draw mode 1, the redraw is skipped while the timer panel
                                // overlaps the area.
                                if (this.drawMode != 1 || !Frame.intersects(this.chatPanel2.bounds, this.dealArea)) {
                                    canvas = TT365.mainView.surfaceHolder.lockCanvas(new Rect(
                                            this.dealArea.left,
                                            this.dealArea.top,
                                            this.dealArea.left + this.dealArea.width,
                                            this.dealArea.top + this.dealArea.height));
                                    if (canvas != null) {
                                        locked = true;
                                        this.drawSelection(canvas);
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        // unlockCanvasAndPost runs only when lockCanvas returned a canvas, even if
                        // drawing threw.
                        if (locked) {
                            try {
                                TT365.mainView.surfaceHolder.unlockCanvasAndPost(canvas);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // Waiters are signalled after the try block, so they are released even if sending or
            // drawing threw.
            if (pending != 0) {
                TT365.signalWaiters(pending);
            }

            boolean needSound = false;
            // Only odd countdown values from 1 to 7 in phases 2 and 3 are considered, and only
            // while the socket queue is empty. prevSecond makes each value count once and is reset
            // when the countdown leaves that range.
            if (this.countdown > 0 && this.countdown < 8) {
                int gamePhase = this.phase;
                if (gamePhase == 2) {
                    needSound = true;
                } else if (gamePhase == 3) {
                    needSound = true;
                }

                if (needSound
                        && this.soundEnabled
                        && this.countdown != prevSecond
                        && this.countdown % 2 == 1
                        && this.cardData.socketThread.channel.queueSize <= 0) {
                    prevSecond = this.countdown;
                }
            } else if (prevSecond != -1) {
                prevSecond = -1;
            }

            // This check comes before the counter reset, so a stop requested during the tick exits
            // without another sleep cycle.
            if (this.finishFlag) {
                break;
            }

            counter = 0;
        }

        this.animThread = null;
    }
}
