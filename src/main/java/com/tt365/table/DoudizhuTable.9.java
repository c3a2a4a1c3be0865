package com.tt365.table;

import android.graphics.Paint;
import android.util.Log;

import com.tt365.AudienceDialog;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.Contact;
import com.tt365.GridTable;
import com.tt365.InputIds;
import com.tt365.LayoutPanel;
import com.tt365.MessageLogView;
import com.tt365.PopupPanel;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.MoveType;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.UpdateListener;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.util.ShuffleCodec;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.ArrayList;
import java.util.Vector;

public final class DoudizhuTable extends ChatLayout implements FileCallback, VisibilityListener, Refreshable,
        LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, ScrollListener, UpdateListener,
        Runnable {
    public static BitmapHolder sharedBitmap = null;
    public int cardWidth;
    public int cardGap;
    public String[] playerNames = new String[3];
    public FrameCursor[] avatars = new FrameCursor[3];
    public HitBox[] hitRects = new HitBox[3];
    public int selectedSeat = -1;
    public int lastSeat2 = -1;
    public Book[] friendList = new Book[3];
    public TableInfo tableInfo = null;
    public byte[] cardSelected = new byte[0];
    public int boardCols = 0;
    public CellView[] actionButtons = new CellView[4];
    public MoveType chatPanel = null;
    public CellView[] seatInfoPanel = new CellView[1];
    public int dealerSeat = -1;
    public int hoveredIndex = -1;
    private CellView actionButtonA = null;
    private CellView actionButtonB = null;
    private CellView btnSend = null;
    private CellView btnSkip = null;
    private CellView btnBid = null;
    public byte[] bidValues = new byte[3];
    public byte bidLevel = -1;
    public String[] bidLabels = new String[3];
    private Vector pendingCards = new Vector<>();
    public byte currentSeat = -1;
    public byte lastBidder = -1;
    public byte bidRound = 0;
    public byte phase = 0;
    public byte lastSeat = -1;
    public boolean busy = false;
    public byte lastPlayer = 0;
    public MessageType[] lastCards = null;
    public short[][] scoreTable;
    public short roundCount;
    public short[] playCounts;
    public byte mySeat;
    public boolean autoPlay;
    public ArrayList blockedNames;
    private CardBoard cardDealer2;
    public byte bidState;
    public int cardIndex;
    public ScrollableList messageBox;
    public boolean landlordChosen;
    public int bonusPoints;
    public boolean isAnimating;
    public Frame rightArea;
    public MessageLogView chatPanel2;
    public Frame topRect;
    public boolean verticalMode;
    public int dragMode;
    public GridTable bidPanel;
    public GridTable cardBoardOther;
    public boolean autoPlay3;
    public CellView aiPlayer;
    public boolean isWaiting;
    public boolean confirmFlag;
    public long lastTickTime;
    public boolean compactCards;
    public DoudizhuGame cardData;
    public BitmapHolder backgroundImage;
    public int filterMode;
    public int backgroundY;
    public ScrollableList bidMenu;
    public BrightnessPopup brightnessBar;
    public ScrollableList actionMenu;
    public GameScreen animator2;
    public ScrollableList confirmPopup;
    public int colorIndex;
    public boolean hasCustomSkin;
    public ArgbColor timerA;
    public ArgbColor timerB;
    public ArgbColor timerC;
    public boolean hasSavedChat;
    public boolean chatAccepted;
    public boolean soundEnabled;
    public boolean halfScreenSent;
    public PopupPanel overlay;
    public AudienceDialog audienceDialog;
    public int drawMode;
    public Frame chatArea2;
    public boolean autoSwitched;
    public boolean fullScreen;
    public boolean disposed;
    public String chatInput;
    public ProfileEditor animator;
    public WeiboPage cardDealer;
    public PhotoAlbumView albumDialog;
    public byte avatarAnimFlag;

    /**
     * Touch-release dispatcher. The first open dialog or pressed control in this chain takes the
     * release, so the order of the branches sets which layer wins.
     */
    @Override
    public final void setScroll(int x, int y) {
        try {
            if (this.animator != null && !this.animator.destroyed) {
                this.animator.setScroll(x, y);
            } else if (this.cardDealer != null && !this.cardDealer.finished) {
                this.cardDealer.setScroll(x, y);
            } else if (this.albumDialog != null && !this.albumDialog.closed) {
                this.albumDialog.setScroll(x, y);
            } else if (!this.busy) {
                // A pending saved-chat state swallows exactly one release.
                if (this.hasSavedChat) {
                    this.hasSavedChat = false;
                } else if (this.overlay != null) {
                    this.overlay.onRelease(x, y);
                } else if (this.audienceDialog != null) {
                    this.audienceDialog.setScroll(x, y);
                } else if (TT365.retryPrompt.pending) {
                    // The prompt is cleared before the hit test, so a second release cannot
                    // trigger it again.
                    TT365.retryPrompt.pending = false;
                    if (TT365.retryPrompt.hitRetry(x, y))
                        TT365.processNextOp(this);
                    else
                        redrawAll();
                } else if (TT365.downloadPrompt.active) {
                    TT365.downloadPrompt.onTouchUp(x, y);
                } else if (this.actionMenu != null && this.actionMenu.dragging && this.actionMenu.touching) {
                    this.actionMenu.onRelease(x, y);
                } else if (this.brightnessBar != null && this.brightnessBar.pressed && this.brightnessBar.dragging) {
                    this.brightnessBar.onTouchUp(x, y);
                } else if (this.bidMenu != null && this.bidMenu.dragging && this.bidMenu.touching) {
                    this.bidMenu.onRelease(x, y);
                } else if (this.confirmPopup != null && this.confirmPopup.dragging && this.confirmPopup.touching) {
                    this.confirmPopup.onRelease(x, y);
                } else if (this.messageBox.dragging && this.messageBox.touching) {
                    this.messageBox.onRelease(x, y);
                } else if (this.autoPlay3 && this.aiPlayer.disabled) {
                    this.aiPlayer.disabled = false;
                    if (isReady())
                        this.aiPlayer.drawToSurface();
                    if (this.aiPlayer.containsPoint(x, y)) {
                        this.autoPlay3 = false;
                        TT365.isCurrentMark(this);
                    }
                } else if (this.autoPlay3 && this.cardBoardOther.touching) {
                    this.cardBoardOther.onTouchUp(x, y);
                } else if (this.btnBid.visible && this.btnBid.disabled) {
                    this.btnBid.disabled = false;
                    if (isReady())
                        this.btnBid.drawToSurface();
                    if (this.btnBid.containsPoint(x, y)) {
                        this.btnBid.visible = false;
                        TT365.isCurrentMark(this);
                        // Our seat is sent encoded, to ask the server for the next round.
                        byte[] seatBytes = ShuffleCodec.encodeShort(this.mySeat);
                        this.cardData.sendPacket(Commands.nextRound, seatBytes);
                    }
                } else if (this.btnSend.disabled && (this.fullScreen || this.drawMode == 1)) {
                    this.btnSend.disabled = false;
                    this.btnSend.drawToSurface();
                    if (this.btnSend.containsPoint(x, y)) {
                        String str = TT365.inputField2.getText().toString();
                        // Empty chat text is not sent. A dialog asks for input instead.
                        if (str != null && !str.equals("")) {
                            this.chatInput = "";
                            TT365.mainView.postEvent("TT_InputE2", "C");
                            this.chatAccepted = true;
                            this.halfScreenSent = this.chatAccepted;
                            this.cardData.sendPublicChat(str);
                        } else {
                            TT365.mainView.showDialog("请输入发言内容！", 0, null);
                        }
                    }
                } else if (this.btnSkip.disabled && !this.fullScreen && this.drawMode == 1) {
                    this.btnSkip.disabled = false;
                    this.btnSkip.drawToSurface();
                    if (this.btnSkip.containsPoint(x, y) && this.drawMode > 0) {
                        this.drawMode = -1;
                        TT365.isCurrentMark(this);
                        this.chatInput = TT365.inputField2.getText().toString();
                        if (this.chatInput == null)
                            this.chatInput = "";
                        TT365.mainView.postEvent("TT_InputE2", "N");
                    }
                } else if (this.fullScreen && this.dragMode > 0) {
                    Layout event = new Layout();
                    event.flags = 2;
                    event.left = x;
                    event.top = y;
                    // index carries the milliseconds elapsed since lastTickTime, cut down to an
                    // int.
                    event.index = (int) (System.currentTimeMillis() - this.lastTickTime);
                    TT365.touchHandler.post(event);
                } else {
                    if (this.chatPanel2.touching && (this.fullScreen || this.drawMode == 1)) {
                        this.chatPanel2.onTouchUp(x, y);
                    } else if (this.bidPanel.touching && this.fullScreen) {
                        this.bidPanel.onTouchUp(x, y);
                    } else {
                        if (this.isWaiting && this.confirmFlag) {
                            this.isWaiting = false;
                            this.confirmFlag = false;
                            Layout event = new Layout();
                            event.flags = 2;
                            event.left = x;
                            event.top = y;
                            event.index = (int) (System.currentTimeMillis() - this.lastTickTime);
                            return;
                        }
                        if (this.topBox.disabled && this.drawMode <= 0 && !this.fullScreen) {
                            int hit;
                            if (this.topBox.disabled) {
                                this.topBox.disabled = false;
                                if (isReady())
                                    this.topBox.drawToSurface();
                                hit = 0;
                            } else {
                                hit = -1;
                            }
                            if (hit == hitTest(x, y)) {
                                MoveType current = this.currentText;
                                if (current != null) {
                                    try {
                                        if (current == this.chatPanel) {
                                            showMenu(0, ChatLayout.dividerY, false);
                                            this.messageBox.redraw();
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        } else if (this.dealerSeat != -1 && this.fullScreen) {
                            this.seatInfoPanel[this.dealerSeat].disabled = false;
                            if (isReady())
                                this.seatInfoPanel[this.dealerSeat].drawToSurface();
                            int seat = this.dealerSeat;
                            // dealerSeat is cleared before the menu opens, so a repeated release
                            // does nothing. Only seat 0 opens a menu.
                            this.dealerSeat = -1;
                            if (seat == 0) {
                                int areaTop = this.rightArea.top;
                                // In horizontal layout the menu opens 1 pixel below the seat
                                // panel. In vertical layout it opens at the top of the right area.
                                int menuY = !this.verticalMode
                                        ? this.seatInfoPanel[seat].top + this.seatInfoPanel[seat].height + 1
                                        : areaTop;
                                int left = this.seatInfoPanel[seat].left;
                                showMenu(this.seatInfoPanel[seat].width / 2 + left, menuY, !this.verticalMode);
                                this.messageBox.redraw();
                            }
                            return;
                        }
                    }
                    if (this.bidState == 2) {
                        if (this.hoveredIndex != -1) {
                            this.actionButtons[this.hoveredIndex].disabled = false;
                            if (isReady())
                                this.actionButtons[this.hoveredIndex].drawToSurface();
                            if (this.actionButtons[this.hoveredIndex].containsPoint(x, y)) {
                                int index = this.hoveredIndex;
                                // Index 0 is the ready button. Indices 1 to 3 send a bid only
                                // while that button is enabled.
                                if (index > 0 && index < this.actionButtons.length) {
                                    if (this.actionButtons[index].enabled) {
                                        registerTable();
                                        // 叫分按 5 注一档
                                        byte[] bid = {this.mySeat, (byte) (index * 5)};
                                        this.cardData.sendPacket(Commands.bid, bid);
                                    }
                                } else if (index == 0) {
                                    sendReadyIfPending();
                                }
                            }
                        }
                        // Cleared on every release in bid state, hit or miss.
                        this.hoveredIndex = -1;
                    } else {
                        if (this.bidState == 3) {
                            // In play state, button 2 passes the turn and button 1 plays the
                            // selected cards.
                            if (this.hoveredIndex == 2) {
                                this.actionButtonB.disabled = false;
                                if (isReady())
                                    this.actionButtonB.drawToSurface();
                                onTurnFinished(this.mySeat, true);
                                this.hoveredIndex = -1;
                                return;
                            }
                            if (this.hoveredIndex == 1) {
                                this.actionButtonA.disabled = false;
                                if (isReady())
                                    this.actionButtonA.drawToSurface();
                                this.bonusPoints = 0;
                                // pendingCards holds hand positions as decimal strings. A
                                // non-numeric entry throws here, and the outer catch reports it in
                                // a dialog.
                                int size = this.pendingCards.size();
                                if (size > 0) {
                                    int[] indexes = new int[size];
                                    for (int i = 0; i < size; i++)
                                        indexes[i] = Integer.parseInt((String) this.pendingCards.elementAt(i));
                                    // Sorts the positions in ascending order before they are
                                    // handed to copyCards and keepCards. Quadratic, which is fine
                                    // for a hand-sized list.
                                    for (int i = 0; i < size; i++)
                                        for (int j = i + 1; j < size; j++)
                                            if (indexes[i] > indexes[j]) {
                                                int tmp = indexes[j];
                                                indexes[j] = indexes[i];
                                                indexes[i] = tmp;
                                            }
                                    MessageType[] cards;
                                    // Hand reads and changes on cardDealer2 are done under this
                                    // object's lock, the same lock used when reading scoreTable
                                    // below.
                                    synchronized (this) {
                                        cards = this.cardDealer2.copyCards(this.mySeat, indexes);
                                    }
                                    // When the combination is rejected, nothing is sent, and the
                                    // selection and pendingCards are left as they were so the
                                    // player can adjust them.
                                    if (!matchCombo(this.mySeat, cards)) {
                                        TT365.mainView.showDialog("出牌违规！", 0, this);
                                    } else {
                                        this.currentSeat = -1;
                                        // bidRound only goes from 0 or less to 1, on the first
                                        // play made by the seat that won the bid.
                                        if (this.mySeat == this.lastBidder && this.bidRound <= 0)
                                            this.bidRound++;
                                        this.lastPlayer = this.mySeat;
                                        this.lastCards = cards;
                                        // Packet layout is the seat byte followed by one rawType
                                        // per card. A pair from seat 2 gives 3 bytes: {2, t1, t2}.
                                        int length = cards.length + 1;
                                        byte[] packet = new byte[length];
                                        packet[0] = this.mySeat;
                                        for (int i = 1; i < length; i++)
                                            packet[i] = cards[i - 1].rawType;
                                        this.cardDealer2.keepCards(this.mySeat, indexes);
                                        this.pendingCards.removeAllElements();
                                        // The selection array is rebuilt to the size of the
                                        // remaining hand, with every entry 0, so old marks don't
                                        // carry over to shifted positions.
                                        this.cardSelected = new byte[this.cardDealer2.countCards((int) this.mySeat)];
                                        refreshCards();
                                        this.lastSeat = this.currentSeat;
                                        this.playCounts[this.mySeat]++;
                                        // When playCard returns true the turn does not pass on.
                                        // Otherwise the next seat gets a 17-tick countdown.
                                        if (playCard(this.mySeat)) {
                                            this.currentSeat = -1;
                                        } else {
                                            setCountdown(17);
                                            advanceTurn(this.mySeat);
                                        }
                                        // Set again after playCard and advanceTurn, so this play
                                        // is what is recorded whatever those calls left behind.
                                        this.lastCards = cards;
                                        this.lastPlayer = this.mySeat;
                                        this.bidState = 0;
                                        TT365.isCurrentMark(this);
                                        if (this.soundEnabled)
                                            TT365.recordEvent(com.tt365.R.raw.ddz_putout);
                                        // In phase 4 the play is sent with a 12-byte prefix, 4
                                        // bytes per seat for seats 0, 1 and 2 in order. Seat 1's
                                        // score fills bytes 4 to 7, and the card packet starts at
                                        // byte 12.
                                        if (this.phase == 4) {
                                            // This buffer holds exactly 4 bytes per seat.
                                            // encodeInt must return at most 4 bytes, or the copy
                                            // loop runs past the end.
                                            byte[] scores = new byte[12];
                                            int pos = 0;
                                            for (int seat = 0; seat < 3; seat++)
                                                synchronized (this) {
                                                    byte[] encoded = ByteCodec
                                                            .encodeInt(this.scoreTable[this.roundCount][seat]);
                                                    for (int i = 0; i < encoded.length; i++) {
                                                        scores[pos] = encoded[i];
                                                        pos++;
                                                    }
                                                }
                                            byte[] fullPacket = new byte[packet.length + 12];
                                            System.arraycopy(scores, 0, fullPacket, 0, 12);
                                            System.arraycopy(packet, 0, fullPacket, 12, packet.length);
                                            this.cardData.sendPacket(Commands.playWithScores, fullPacket);
                                        } else {
                                            this.cardData.sendPacket(Commands.playCards, packet);
                                        }
                                        // After a phase-4 play the next-round button is shown and
                                        // the next hand is prepared, unless auto-play is on.
                                        if (this.phase == 4 && !this.autoPlay) {
                                            this.btnBid.visible = true;
                                            prepareHand();
                                            this.isAnimating = true;
                                            wakeLoop();
                                        }
                                    }
                                }
                                this.hoveredIndex = -1;
                                return;
                            }
                        }
                        if (this.selectedSeat != -1 && this.compactCards) {
                            int seat = this.selectedSeat;
                            this.selectedSeat = -1;
                            if (this.hitRects[seat].contains(x, y)) {
                                this.lastSeat2 = seat;
                                try {
                                    clearPopupFlags();
                                    // Each popup row is two text lines high.
                                    int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
                                    this.confirmPopup.setRowHeight(rowHeight);
                                    Contact contact;
                                    if (this.lastSeat2 != -1) {
                                        contact = new Contact();
                                        contact.name = this.playerNames[this.lastSeat2];
                                    } else {
                                        contact = null;
                                    }
                                    // The add-friend entry is offered only when the name is not
                                    // blocked and not already in the root list. This gives 5
                                    // entries instead of 4.
                                    int itemCount = contact != null && !contact.blocked
                                            && !TT365.isItemInRoot(contact.name) ? 4 : 3;
                                    if (itemCount == 4) {
                                        this.confirmPopup.labels = new String[5];
                                        this.confirmPopup.labels[0] = "加为TT好友";
                                        this.confirmPopup.labels[1] = "看资料";
                                        this.confirmPopup.labels[2] = "看相册";
                                        this.confirmPopup.labels[3] = "看微博";
                                        this.confirmPopup.labels[4] = "头像动画";
                                    } else {
                                        this.confirmPopup.labels = new String[4];
                                        this.confirmPopup.labels[0] = "看资料";
                                        this.confirmPopup.labels[1] = "看相册";
                                        this.confirmPopup.labels[2] = "看微博";
                                        this.confirmPopup.labels[3] = "头像动画";
                                    }
                                    int length = this.confirmPopup.labels.length;
                                    this.confirmPopup.checked = new boolean[length];
                                    for (int i = 0; i < length; i++)
                                        this.confirmPopup.checked[i] = false;
                                    // 最后一项“头像动画”按当前状态勾选
                                    if (this.avatarAnimFlag > 0)
                                        this.confirmPopup.checked[length - 1] = true;
                                    // Height is rows × rowHeight + 5. Width is at least 65, or the
                                    // widest label plus two line heights.
                                    int popupHeight = this.confirmPopup.labels.length * rowHeight + 5;
                                    int popupWidth = 65;
                                    Paint paint = ChatLayout.paintBelow1;
                                    for (int i = 0; i < this.confirmPopup.labels.length; i++) {
                                        int itemWidth = ChatLayout.lineHeight * 2
                                                + (int) paint.measureText(this.confirmPopup.labels[i]);
                                        if (popupWidth < itemWidth)
                                            popupWidth = itemWidth;
                                    }
                                    // For the seat after ours, the popup opens to the left of its
                                    // avatar. For the other seat it opens to the right, with a
                                    // 3-pixel gap either way. With mySeat 0, seat 1 gets its popup
                                    // on the left.
                                    int popupX = this.lastSeat2 != -1
                                            ? this.lastSeat2 == (this.mySeat + 1) % 3
                                                    ? this.hitRects[this.lastSeat2].left - 3 - popupWidth
                                                    : this.hitRects[this.lastSeat2].left
                                                            + this.hitRects[this.lastSeat2].width + 3
                                            : x;
                                    // The popup is lifted by a fifth of its height above the touch
                                    // point.
                                    placePopup(this.confirmPopup, popupX, y - popupHeight / 5, popupWidth,
                                            popupHeight, TT365.popupLayer + 1, ChatLayout.dividerY);
                                    this.confirmPopup.dragging = true;
                                } catch (Throwable t) {
                                    Log.i("KKK", "ex1=" + t.toString());
                                    t.printStackTrace();
                                }
                            }
                            TT365.isCurrentMark(this);
                        } else {
                            this.isWaiting = false;
                            this.confirmFlag = false;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            TT365.mainView.showDialog("ex=" + t.toString(), 0, this);
            t.printStackTrace();
        }
    }

    /**
     * Removes only the first entry equal to name. A null name or a null list does nothing.
     */
    public final void removeChatLine(String name) {
        if (name != null && this.blockedNames != null) {
            for (int i = 0; i < this.blockedNames.size(); i++) {
                String entry = (String) this.blockedNames.get(i);
                if (entry != null && entry.equals(name)) {
                    this.blockedNames.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Opens the chat input. Full screen only redraws. In half screen, drawMode becomes 1 and the
     * input field is requested.
     */
    public final void onActionButton(boolean immediate) {
        int openInput = 0;
        if (this.fullScreen) {
            this.autoSwitched = false;
            if (TT365.surfaceView != null) {
                if (immediate) {
                    TT365.isCurrentMark(this);
                } else if (isReady() && !isBusy()
                        && (TT365.mainView.frameCounter >= TT365.mainView.maxFrames
                                || TT365.mainView.frameCounter >= TT365.mainView.minFrames)) {
                    if (TT365.mainView.stage < 3) {
                        TT365.mainView.isReady2();
                    } else {
                        this.chatPanel2.redraw();
                        dismissPanels();
                    }
                }
            }
        } else {
            this.autoSwitched = false;
            if (isReady() && !isBusy()) {
                // The input field is requested only when it was not already open, or when the
                // input mode is 0.
                if (this.drawMode <= 0 || TT365.inputMode == 0)
                    openInput = 1;
                this.drawMode = 1;
                if (TT365.surfaceView != null) {
                    if (immediate) {
                        TT365.isCurrentMark(this);
                    } else if (TT365.mainView.frameCounter >= TT365.mainView.maxFrames
                            || TT365.mainView.frameCounter >= TT365.mainView.minFrames) {
                        if (TT365.mainView.stage < 3) {
                            TT365.mainView.isReady2();
                        } else {
                            this.chatPanel2.redraw();
                            dismissPanels();
                            if (this.drawMode <= 0 || TT365.inputMode == 0) {
                                MessageLogView.applyLayout(this.topRect);
                                this.btnSend.drawToSurface();
                                this.btnSkip.drawToSurface();
                            }
                        }
                    }
                    if (openInput != 0) {
                        layoutButtons();
                        TT365.configHolder.apply(this.chatArea2);
                        TT365.bannerText = this.chatInput;
                        // Asks the main view to open the input field bound to the chat id, filled
                        // with the saved draft.
                        TT365.mainView.postEvent("TT_InputE2", "Y" + InputIds.chat);
                    }
                }
            } else {
                // Set when the view is not ready or is busy, so the switch can be tried again
                // later.
                this.autoSwitched = true;
            }
        }
    }

    public final void onBidReceived(byte[] data, boolean repaint) {
        // data[0] is not read. Byte 1 is the seat and byte 2 is the bid.
        if (data == null || data.length < 3)
            return;
        byte seat = data[1]; // 叫分的座位
        byte bid = data[2]; // 叫的注数
        String[] labels = new String[]{"不叫", "5注", "10注", "15注"};
        // Accepts bids from 0 to 19. bid / 5 picks the label, so 7 shows "5注" while 7 is stored as
        // the value.
        if (seat < 0 || seat >= this.bidValues.length || seat >= this.bidLabels.length || bid < 0
                || bid / 5 >= labels.length)
            return;
        this.bidValues[seat] = (byte) bid;
        this.bidLabels[seat] = labels[bid / 5]; // 通过押注档位获取叫注文字描述
        boolean decided;
        // (landlordFlag + 2) % 3 is the last seat to bid in the round. Only its bid, or a 15 from
        // any seat, settles the landlord.
        if (seat == (this.cardDealer2.landlordFlag + 2) % 3) {
            if (bid != 0) {
                this.bidLevel = seat;
                decided = true;
            } else {
                // 上一家
                int previous = (seat + 3 - 1) % 3;
                if (this.bidValues[previous] != 0) {
                    this.bidLevel = (byte) previous;
                    decided = true;
                } else {
                    // 上两家
                    previous += 3;
                    int beforePrevious = (previous - 1) % 3;
                    if (this.bidValues[beforePrevious] != 0) {
                        this.bidLevel = (byte) beforePrevious;
                        decided = true;
                    } else {
                        // 没有人叫，默认为 5 注
                        this.bidLevel = this.cardDealer2.landlordFlag;
                        if (this.bidValues[this.bidLevel] == 0) {
                            this.bidValues[this.bidLevel] = 5;
                            this.bidLabels[this.bidLevel] = "5注";
                        }
                        decided = true;
                    }
                }
            }
        } else if (bid != 15) {
            decided = false;
        } else {
            this.bidLevel = seat;
            decided = true;
        }
        if (decided) {
            if (this.bidState != 0)
                this.bidState = 0;
            this.lastSeat = this.currentSeat;
            setCountdown(25);
            this.currentSeat = this.bidLevel;
            this.phase = 3;
            this.landlordChosen = true;
            if (!this.autoPlay)
                this.cardIndex = 0;
            if (!this.autoPlay)
                refreshCards();
            this.lastBidder = this.bidLevel;
            this.lastPlayer = this.lastBidder;
            // The hand is re-sorted for the landlord before the bottom cards are located in it.
            this.cardDealer2.sortSeat(this.bidLevel);
            if (!this.autoPlay && this.mySeat == this.bidLevel) {
                MessageType[] bottomCards = this.cardDealer2.getBottomCards(); // 底牌
                MessageType[] handCards = this.cardDealer2.getSeatRow(this.mySeat); // 自己的牌
                this.pendingCards.removeAllElements();
                if (handCards != null && bottomCards != null) {
                    this.cardSelected = new byte[handCards.length];
                    // Bottom cards are found in the hand by rawType. Every hand card with a
                    // matching rawType is marked and queued as selected.
                    for (int i = 0; i < bottomCards.length; i++) {
                        MessageType card = bottomCards[i];
                        if (card == null)
                            continue;
                        for (int j = 0; j < handCards.length; j++) {
                            if (handCards[j] == null || card.rawType != handCards[j].rawType)
                                continue;
                            this.pendingCards.addElement(new StringBuilder(String.valueOf(j)).toString());
                            this.cardSelected[j] = 1;
                        }
                    }
                }
                if (!this.autoPlay)
                    this.cardIndex = 0;
                if (!this.autoPlay)
                    refreshCards();
                updateTurnState();
            }
            if (repaint) {
                TT365.isCurrentMark(this);
                setCountdown(25);
                // The door sound plays only when no further messages are waiting in the receiver.
                // That keeps a burst of queued packets silent.
                if (this.soundEnabled && this.cardData.socketThread.receiver.pendingCount <= 0)
                    TT365.recordEvent(com.tt365.R.raw.ddz_door);
            }
        } else {
            this.lastSeat = this.currentSeat;
            setCountdown(17);
            // No landlord yet, so the turn passes to the next seat clockwise. bidState 2 enables
            // the bid buttons only on our own turn.
            this.currentSeat = (byte) ((seat + 1) % 3); // 下一家
            if (this.currentSeat == this.mySeat && !this.autoPlay) {
                updateBidLevel();
                this.bidState = 2;
            } else {
                this.bidState = 0;
            }
            if (repaint) {
                TT365.isCurrentMark(this);
            }
        }
    }

    @Override
    public final int getValue() {
        // colorIndex 0 selects timerA, 1 selects timerB, and any other value selects timerC.
        return this.colorIndex == 0 ? this.timerA.getArgb()
                : this.colorIndex == 1 ? this.timerB.getArgb() : this.timerC.getArgb();
    }

    @Override
    public final void reset2() {
        // The disposed flag makes cleanup run only once. Errors from clearing animator2 are
        // ignored so the avatars are still released.
        if (!this.disposed) {
            this.disposed = true;
            BitmapHolder.recycle(this.backgroundImage);
            this.backgroundImage = null;
            if (this.animator2 != null) {
                try {
                    this.animator2.clear();
                } catch (Throwable ignored) {
                }
                this.animator2 = null;
            }
            for (int i = 0; i < 3; i++)
                FrameCursor.release(this.avatars[i]);
        }
    }

    /**
     * Back handling, in order: close popups, then close chat input, then the overlay. Returns true
     * only when something was closed.
     */
    @Override
    public final boolean isFinished() {
        boolean bool = true;
        if (TT365.surfaceView != null) {
            if (clearPopupFlags())
                setVisible(false);
            else if (this.drawMode > 0) {
                if (this.drawMode == 1) {
                    this.chatInput = TT365.inputField2.getText().toString();
                    if (this.chatInput == null)
                        this.chatInput = "";
                    TT365.mainView.postEvent("TT_InputE2", "N");
                    if (TT365.mainView == TT365.surfaceView && TT365.mainView.playing)
                        TT365.mainView.pause2();
                }
                this.drawMode = -1;
            } else {
                // The overlay is closed only when both the overlay and the audience dialog exist.
                // Otherwise back is not consumed.
                if (this.overlay == null || this.audienceDialog == null) {
                    bool = false;
                } else {
                    this.overlay = null;
                    setVisible(false);
                }
            }
        } else
            bool = false;
        if (bool)
            TT365.mainView.isReady2();
        return bool;
    }

    @Override
    public final boolean isPlaying() {
        boolean bool = false;
        if (!TT365.mainView.running && isReady()) {
            if (TT365.mainView.stage < 3)
                TT365.isCurrentMark(this);
            else
                bool = true;
        }
        return bool;
    }

    @Override
    public final void onOptionSelected(int filterMode, int backgroundY) {
        this.filterMode = filterMode;
        this.backgroundY = backgroundY;
        // Choosing a filter drops the custom skin. The choice is saved before the stage reset and
        // the repaint.
        this.hasCustomSkin = false;
        saveBackgroundRecord();
        TT365.mainView.stage = 0;
        TT365.isCurrentMark(this);
    }

    @Override
    public final boolean isReady() {
        // Ready only when the main view is not running, no global overlay is shown, and this
        // object is the selected listener.
        return !TT365.mainView.running && TT365View.overlay == null ? TT365View.isSelectedListener(this) : false;
    }

    @Override
    public final void release() {
        this.overlay = null;
        setVisible(false);
        TT365.isCurrentMark(this);
    }
}
