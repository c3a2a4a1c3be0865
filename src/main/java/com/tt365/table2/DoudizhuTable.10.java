package com.tt365.table2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.tt365.BaseView;
import com.tt365.ChatInputPanel;
import com.tt365.ContactListView;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.Packet;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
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
import com.tt365.util.ByteCodec;
import com.tt365.util.ImageException;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

public final class DoudizhuTable extends BaseView implements FileCallback, ToolbarListener, VisibilityListener, Refreshable,
        LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener,
        PanelListener, Runnable {
    public int roomId;
    public int tableId;
    public int seatId;
    public Card[] cards = new Card[0];
    public int cardCount = 0;
    public int selectedCount = 0;
    public int round = 0;
    public int timeLimit = 12;
    public int lastSeat = -1;
    public byte currentSeat = -1;
    public byte phase = 0;
    public byte mySeat;
    public boolean hasActed;
    private Thread gameThread;
    public boolean stopped;
    public short countdown;
    public byte actionPhase;
    public int timeoutCount;
    public boolean gameOverPending;
    public Frame cardZone;
    public Layout[] seatLayouts;
    public Frame chatRect;
    public Frame cardFace;
    public ConnectionThread connection;
    public short chatChannel;
    public int optionIndex;
    public int optionValue;
    public ScrollableList popupList;
    public boolean optionPending;
    public boolean soundOn;
    public ChatInputPanel chatPanel;
    public ContactListView overlay;
    public int inputMode;
    public boolean landscape;
    public InputToolbar anchor;
    public ChatInputEditor chatEditor;
    public StyleBar styleBar;
    public ScrollableList fontList;
    public ScrollableList styleList;
    public TabBar tabBar;
    public short messageSeq;

    @Override
    public final void showFontList() {
        int index = 0;
        // The list is built once. Later calls reuse it and recompute which font is checked, so at
        // most one entry is ever checked.
        if (this.fontList == null) {
            this.fontList = new ScrollableList(1, BaseView.lineHeight, 0);
            this.fontList.checkable = true;
            String[] fonts = {"sans", "serif", "monospace"};
            this.fontList.labels = fonts;
            boolean[] checks = new boolean[3];
            for (int n = 0; n < fonts.length; n++) {
                if (fonts[n].equals(TT365.fontConfig.fontName)) {
                    checks[n] = true;
                    break;
                }
            }
            this.fontList.checked = checks;
            this.fontList.listener = this;
        } else {
            for (int n = 0; n < this.fontList.checked.length; n++) {
                this.fontList.checked[n] = false;
            }
            for (int n = 0; n < this.fontList.labels.length; n++) {
                if (this.fontList.labels[n].equals(TT365.fontConfig.fontName)) {
                    this.fontList.checked[n] = true;
                    break;
                }
            }
        }

        int rowHeight = BaseView.lineHeight + BaseView.lineHeight;
        this.fontList.setRowHeight(rowHeight);
        // Each row is two line heights plus a 5-pixel margin. With a line height of 20 and three
        // fonts, this gives 40 * 3 + 5 = 125.
        int height = rowHeight * this.fontList.labels.length + 5;
        int top = this.styleBar.bounds.top - height;
        int width = this.styleBar.buttons[0].width;
        int left = this.styleBar.buttons[0].left;
        Paint paint = BaseView.paint;

        for (; index < this.fontList.labels.length; index++) {
            // A row needs one line height, 20 pixels, four fifths of the text size and the label
            // width. With a line height of 20, a text size of 15 and a 40-pixel label, that is 20
            // + 20 + 12 + 40 = 92.
            int needed = BaseView.lineHeight + 20 + BaseView.textSize * 4 / 5 + (int) paint.measureText(this.fontList.labels[index]);
            if (width < needed) {
                width = needed;
            }
        }

        // If the list would reach past the top bar, its top is clamped and its height shrunk, so
        // its bottom stays on the style bar.
        if (top < TT365.topBarHeight) {
            top = TT365.topBarHeight;
            height = this.styleBar.bounds.top - top;
        }

        this.fontList.setBounds(left, top, width, height);
        this.fontList.visible = true;
        this.fontList.redraw();
    }

    @Override
    public final boolean handleBack() {
        boolean handled = true;
        // Back is handled in this order: pending dirty flags, then open input, then the chat
        // overlay. Returning false leaves the key to the caller.
        if (this.consumeDirtyFlags()) {
            this.setVisible(false);
            TT365.mainView.requestRepaint();
        } else if (this.inputMode > 0) {
            this.inputMode = -1;
            TT365.mainView.requestRepaint();
        } else if (this.chatPanel != null && this.overlay != null) {
            this.chatPanel = null;
            this.setVisible(false);
            TT365.mainView.requestRepaint();
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public final boolean canDrawPartially() {
        boolean ready = false;
        if (!TT365.mainView.suspended && this.isShowing()) {
            // Before stage 3 a full redraw is requested and false is returned, so no partial draw
            // happens.
            if (TT365.mainView.stage < 3) {
                TT365 app = TT365.instance;
                TT365.redraw((LayoutPanel) this);
            } else {
                ready = true;
            }
        }

        return ready;
    }

    @Override
    public final void onOptionSelected(int optionIndex, int optionValue) {
        this.optionIndex = optionIndex;
        this.optionValue = optionValue;
        this.optionPending = false;
        this.saveGameState();
        // Resetting the stage makes canDrawPartially refuse partial draws until the stage reaches
        // 3 again.
        TT365.mainView.stage = 0;
        TT365 app = TT365.instance;
        TT365.redraw((LayoutPanel) this);
    }

    @Override
    public final boolean isShowing() {
        // The view counts as showing only when not suspended, no dialog is active and it is the
        // current view.
        return !TT365.mainView.suspended && TT365View.activeDialog == null ? TT365View.isCurrent(this) : false;
    }

    @Override
    public final void release() {
        this.chatPanel = null;
        this.setVisible(false);
        TT365 app = TT365.instance;
        TT365.redraw((LayoutPanel) this);
    }

    @Override
    public final void showPopup(int x, int y) {
        int rowHeight = BaseView.lineHeight + BaseView.lineHeight;
        this.popupList.setRowHeight(rowHeight);
        int height = rowHeight * this.popupList.labels.length + 5;
        int width = 70;
        Paint paint = BaseView.paint;

        for (int n = 0; n < this.popupList.labels.length; n++) {
            int needed = BaseView.lineHeight * 2 + (int) paint.measureText(this.popupList.labels[n]);
            if (width < needed) {
                width = needed;
            }
        }

        // A popup that would run past the right edge is aligned to it with a one-pixel margin.
        int left = screenWidth - x - width <= 0 ? screenWidth - width - 1 : x;
        // The popup starts a fifth of its height above y and is kept between the top bar and the
        // divider.
        placeClipped(this.popupList, left, y - height / 5, width, height, TT365.topBarHeight + 1, BaseView.dividerY);
        this.popupList.visible = true;
        TT365 app = TT365.instance;
        TT365.redraw((LayoutPanel) this);
    }

    @Override
    public final Frame getContentRect() {
        Frame rect = new Frame();
        rect.left = 0;
        rect.top = TT365.topBarHeight;
        rect.width = BaseView.screenWidth;
        rect.height = BaseView.screenHeight - rect.top;
        return rect;
    }

    @Override
    public final void onSend() {
        try {
            byte[] message = TT365.encodePacket(this.chatEditor, this.messageSeq);
            if (message != null) {
                // The sequence wraps from 32767 back to 1, so after the first send it never
                // becomes 0 or negative.
                if (this.messageSeq < 32767) {
                    ++this.messageSeq;
                } else {
                    this.messageSeq = 1;
                }

                // The chat message is prefixed with the two-byte channel number.
                byte[] header = ByteCodec.encodeShort(this.chatChannel);
                // The payload is the two channel bytes followed by the message. A 10-byte message
                // gives a 12-byte payload.
                byte[] payload = new byte[message.length + 2];
                System.arraycopy(header, 0, payload, 0, 2);
                System.arraycopy(message, 0, payload, 2, message.length);
                Packet packet = new Packet();
                packet.type = 19;
                packet.payload = payload;
                this.connection.enqueue(packet);
                this.chatEditor.clear();
                this.chatEditor.invalidateView();
            }
        } catch (Throwable e) {
            // ImageException is reported as being logged out. Any other error shows its text.
            if (e instanceof ImageException) {
                TT365.mainView.showDialog("发送失败！原因：您目前已登出。", 0, null);
            } else {
                TT365.mainView.showDialog("发送失败！原因：ex=" + e.toString(), 0, null);
            }

            e.printStackTrace();
        }
    }

    @Override
    public final void closeInput() {
        // This does nothing unless input is open, which is a positive mode.
        if (this.inputMode > 0) {
            this.inputMode = -1;
            TT365.keyboardCallback = null;
            TT365.keyboardOffset = 0;
            TT365.mainView.postEvent("TT_ChatInputE", "N");
            TT365 app = TT365.instance;
            TT365.redraw((LayoutPanel) this);
        }
    }

    @Override
    public final ChatInputEditor getPanel() {
        return this.chatEditor;
    }

    @Override
    public final void toggleStyleBar() {
        try {
            int left = 0;
            // A second call removes the bar and hides any font or style list opened from it.
            if (this.styleBar != null) {
                StyleBar previous = this.styleBar;
                this.styleBar = null;
                if (this.fontList != null && this.fontList.visible) {
                    this.fontList.visible = false;
                }

                if (this.styleList != null && this.styleList.visible) {
                    this.styleList.visible = false;
                }

                TT365 app = TT365.instance;
                TT365.redraw((LayoutPanel) this);
            } else {
                int buttonSize = BaseView.lineHeight + BaseView.lineHeight / 2;
                // The width is six text sizes plus six buttons. With a line height of 20 and a
                // text size of 16, buttons are 30 wide and the width is 96 + 180 = 276.
                int width = BaseView.textSize * 5 + buttonSize * 5 + BaseView.textSize + buttonSize;
                if (width > BaseView.screenWidth) {
                    width = BaseView.screenWidth;
                }

                int x = this.anchor.bounds.left;
                if (x + width > BaseView.screenWidth) {
                    x = BaseView.screenWidth - width;
                }

                // A negative x can only come from the anchor position. The bar then spans the full
                // screen from 0.
                if (x < 0) {
                    width = BaseView.screenWidth;
                } else {
                    left = x;
                }

                this.styleBar = new StyleBar(this, 0);
                // The bar sits one anchor height above the anchor.
                this.styleBar.setBounds(left, this.anchor.bounds.top - this.anchor.bounds.height, width, this.anchor.bounds.height);
                TT365 app = TT365.instance;
                TT365.redraw((LayoutPanel) this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void showEmojiPanel() {
        try {
            // The panel is created only once. Creating it also drops the style bar.
            if (this.tabBar == null) {
                this.styleBar = null;
                this.tabBar = new TabBar(this, true, 0);
                int bottom = this.anchor.bounds.top;
                int height = bottom - TT365.topBarHeight;
                // The height is floored at ten lines, then capped at three fifths of the screen,
                // so the cap wins on small screens.
                if (height < BaseView.lineHeight * 10) {
                    height = BaseView.lineHeight * 10;
                }

                if (height > BaseView.screenHeight * 3 / 5) {
                    height = BaseView.screenHeight * 3 / 5;
                }

                int top = bottom - height;
                // Only the top is clamped, so a clamped panel can extend below the anchor's top.
                int clampedTop = top < TT365.topBarHeight ? TT365.topBarHeight : top;
                this.tabBar.setBounds(0, clampedTop, BaseView.screenWidth, height);
                this.tabBar.refresh();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean isLandscape() {
        return this.landscape;
    }

    @Override
    public final void showOpenItems() {
        int width = BaseView.textSize * 7 + 30;
        int lineHeight = BaseView.lineHeight;
        int rowHeight = BaseView.lineHeight * 2 / 3 + lineHeight;
        TT365.openItemList.rowHeight = rowHeight;
        int count = TT365.getOpenItemCount();
        // The list is always at least two rows tall. With a line height of 30, the row height is
        // 50 and one item gives 2 * 50 + 5 = 105.
        int height = (count >= 2 ? count : 2) * rowHeight + 5;
        int bottom;
        if (this.landscape) {
            bottom = this.chatRect.top;
        } else {
            bottom = BaseView.dividerY;
        }

        // The height is cut to fit between the top bar and the bottom edge chosen for the
        // orientation.
        if (height > bottom - TT365.topBarHeight) {
            height = bottom - TT365.topBarHeight;
        }

        TT365.openItemList.setBounds(BaseView.screenWidth - width, bottom - height, width, height);
        TT365.openItemList.needsRedraw = true;
        TT365.openItemList.refresh();
    }

    @Override
    public final void run() {
        short lastTick = -1;
        int ticks = 0;

        // Each pass sleeps about a third of a second. The loop ends only when stopped is set, and
        // gameThread is cleared on the way out.
        while (!this.stopped) {
            try {
                Thread.sleep(333L);
            } catch (Throwable e) {
            }

            // A finished game skips the countdown for this pass. The current seat is cleared first
            // so no seat is treated as the one to act, then the scores refresh under the shared
            // lock after a short pause.
            if (this.gameOverPending) {
                this.currentSeat = -1;
                this.gameOverPending = false;
                try {
                    Thread.sleep(500L);
                } catch (Throwable e) {
                }

                int lock = 0;
                try {
                    lock = TT365.acquireLock(this.connection.timeout * 3 + 1);
                    try {
                        this.refreshScoreBoard();
                    } catch (Throwable e) {
                    }
                } catch (Throwable e) {
                }

                try {
                    // The lock is released here whether or not the score refresh threw.
                    TT365.releaseLock(lock);
                    if (this.soundOn) {
                        TT365 app = TT365.instance;
                        TT365.playSound(R.raw.ddz_gameover, 750L, 1000L);
                    }
                } catch (Throwable e) {
                }
                continue;
            }

            // The countdown advances on every third pass, about once a second.
            if (++ticks < 3) {
                continue;
            }

            int lock = 0;
            try {
                boolean autoPlay = false;
                boolean autoBid = false;
                boolean ticked = false;
                // Only the countdown decision is made under this object's monitor. Sending and
                // drawing happen after it is released.
                synchronized (this) {
                    if (this.countdown > 0) {
                        --this.countdown;
                        ticked = true;
                        // When the time runs out on this player's turn, act for the player.
                        if (this.countdown == 0 && !this.hasActed) {
                            if (this.phase == 2) {
                                if (this.currentSeat == this.mySeat && this.actionPhase == 2) {
                                    autoBid = true;
                                }
                            } else if (this.phase == 3 && this.currentSeat == this.mySeat && this.actionPhase == 3) {
                                // The timeout count stops at 100.
                                if (this.timeoutCount < 100) {
                                    ++this.timeoutCount;
                                }

                                autoPlay = true;
                            }
                        }
                    }
                }

                if (autoBid || autoPlay || ticked) {
                    // The shared lock is held for the automatic action and for the partial redraw.
                    // It is released after the try, even if either one threw.
                    lock = TT365.acquireLock(this.connection.timeout * 3 + 1);
                    if (autoBid) {
                        this.sendBidAction();
                    } else if (autoPlay) {
                        this.onTurnEnded(this.mySeat, false);
                    }

                    if (ticked && TT365.surfaceView != null && TT365.mainView.frameCounter >= TT365.mainView.minFrames
                            && this.canAct() && this.canDrawPartially()
                            && (this.phase == 1 || this.phase == 2 || this.phase == 3)) {
                        // Redraw only the current seat's area.
                        Canvas canvas = null;
                        boolean locked = false;
                        try {
                            byte seat = this.currentSeat;
                            // The seat must be 0 to 2 because it indexes seatLayouts. A cleared
                            // seat (-1) draws nothing.
                            if (seat >= 0 && seat <= 2) {
                                // At size level 2 and above, the badge zone moves to the current
                                // seat's layout position.
                                if (BaseView.sizeLevel >= 2) {
                                    this.cardZone.left = this.seatLayouts[seat].x;
                                    this.cardZone.top = this.seatLayouts[seat].y;
                                }

                                // The badge is not drawn while input mode 1 is open and its card
                                // face overlaps the zone, since drawing there would paint over it.
                                if (this.inputMode != 1 || !Frame.intersects(this.cardFace, this.cardZone)) {
                                    canvas = TT365.mainView.holder.lockCanvas(new Rect(this.cardZone.left, this.cardZone.top,
                                            this.cardZone.left + this.cardZone.width, this.cardZone.top + this.cardZone.height));
                                    if (canvas != null) {
                                        locked = true;
                                        this.drawBadge(canvas);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                        }

                        // The canvas is posted only when lockCanvas returned one.
                        if (locked) {
                            try {
                                TT365.mainView.holder.unlockCanvasAndPost(canvas);
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (lock != 0) {
                TT365.releaseLock(lock);
            }

            // lastTick is kept only for countdown values 1 to 7 and goes back to -1 outside that
            // range.
            if (this.countdown > 0 && this.countdown < 8) {
                if ((this.phase == 2 || this.phase == 3) && this.soundOn && this.countdown != lastTick
                        && this.countdown % 2 == 1 && this.connection.session.queue.pending <= 0) {
                    lastTick = this.countdown;
                }
            } else if (lastTick != -1) {
                lastTick = -1;
            }

            // Checking here exits without resetting ticks.
            if (this.stopped) {
                break;
            }

            ticks = 0;
        }

        this.gameThread = null;
    }
}
