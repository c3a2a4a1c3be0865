package com.tt365.table2;

import com.tt365.Button;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.Packet;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.VisibilityListener;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.sound.SoundCallback;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.Timer;
import java.util.Vector;

/**
 * Card table screen: touch input on the table, its bounds and the status packet.
 */
public final class DoudizhuTable extends ChatLayout implements SoundCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, Sizable, TabListener, PanelHost, PanelListener, ScrollListener, Runnable {
    public int areaHeight;
    public int areaTop;
    public int currentPlayer;
    public HitBox[] avatarBounds = new HitBox[3];
    public int dealerSeat = -1;
    public CardStyle cardStyle = null;
    public CardGroup[] cardGroups = new CardGroup[0];
    public byte[] cardFlags = new byte[0];
    public int drawnCount = 0;
    public int bidRound2 = 0;
    public int backCount = 0;
    public int flagCount = 0;
    public int cardMargin = 12;
    public int cardGap = 18;
    public int cardHeightHalf = 10;
    public int bottomGap = 26;
    public CellView[] seatPanels = new CellView[4];
    public CellView[] bidButtons = new CellView[1];
    public int activeBidIndex = -1;
    public int lastBid = -1;
    private CellView passButton = null;
    private CellView bidButton = null;
    private CellView actionButton = null;
    private Vector history = new Vector<>();
    public byte phase = 0;
    public boolean touchLocked = false;
    public byte activeSeat;
    public boolean autoPlay;
    public byte bottomBar;
    public byte bonusLevel;
    public ScrollableList menuPanel;
    public Frame tableArea;
    public Frame boardArea;
    public Frame handArea;
    public Frame topBox;
    public boolean dragging2;
    public boolean dealerFlag;
    public Frame leftDragZone;
    public Frame midArea;
    public int dragTarget;
    public Frame dialogRect;
    public int dragDirection;
    public int dragX;
    public int dragY;
    public GridTable handView;
    public GridTable dialogView;
    public boolean hasMenuOpen;
    public CellView cardRenderer;
    public int dragStartX;
    public int dragStartY;
    public boolean dirtyFlagA;
    public boolean dirtyFlagB;
    public boolean dirtyFlagC;
    public boolean cardSelectMode;
    public TableConnection connection;
    public short gameId;
    public ScrollableList chatPanel;
    public BrightnessPopup busyBar;
    public ScrollableList cancelButton;
    public ScrollableList actionMenu;
    public int colorIndex;
    public ArgbColor colorRed;
    public ArgbColor colorYellow;
    public ArgbColor bottomNameStyle;
    public boolean fullRedraw;
    public ChatInputPanel popup;
    public ContactListView overlay;
    public int autoPlayMode;
    public boolean awaitingAnswer;
    public boolean fullScreenMode;
    public boolean destroyed;
    public ProfileEditor menu;
    public WeiboPage aboutScreen;
    public PhotoAlbumView albumDialog;
    public StyleBar buttonRowA;
    public Frame centerRect;
    public InputToolbar inputToolbar;
    public StyleBar buttonRowB;
    public ChatInputEditor cornerButton;
    public ScrollableList dialogH;
    public ScrollableList bottomButton;
    public TabBar animator;
    public Button hint;
    public Timer timer;
    public TimeoutTask aiTask;
    public Frame defaultPaint;

    public final void sendStatusPacket() {
        // Payload layout (5 bytes): bytes 0-1 gameId, bytes 2-3 connection.userId, byte 4
        // activeSeat.
        Packet packet = new Packet();
        packet.type = 25;
        packet.payload = new byte[5];
        System.arraycopy(ByteCodec.encodeShort(gameId), 0, packet.payload, 0, 2);
        System.arraycopy(ByteCodec.encodeShort(connection.userId), 0, packet.payload, 2, 2);
        packet.payload[4] = activeSeat;
        connection.sendPacket(packet);
    }

    @Override
    public final FrameCursor findUser(long userId) {
        // No user lookup is done here; callers always get null.
        return null;
    }

    public final void scheduleTimeout() {
        // At most one timer exists at a time, and none is created once the table is destroyed. The
        // task runs once, 80 ms after scheduling.
        if (!destroyed && timer == null) {
            timer = new Timer();
            aiTask = new TimeoutTask(this);
            timer.schedule(aiTask, 80L);
        }
    }

    @Override
    public final void setValue(int index) {
        // colorIndex picks which color slot the value goes to: 0 red, 1 yellow, any other value
        // the bottom name style. The change is saved right away.
        if (colorIndex == 0) {
            colorRed = new ArgbColor(index, false);
        } else if (colorIndex == 1) {
            colorYellow = new ArgbColor(index, false);
        } else {
            bottomNameStyle = new ArgbColor(index, false);
        }
        TT365 app = TT365.instance;
        TT365.isCurrentMark((LayoutPanel) this);
        saveGameState();
    }

    // Touch dispatch: open dialogs and overlays first, then the table controls, then the hand cards
    @Override
    public final void setSize(int x, int y) {
        // Any error while handling a touch is printed and swallowed, so a bad tap never leaves
        // this method.
        try {
            // A tap on seatPanels[3] leaves this initial 3 in place, so bonusLevel becomes 3. A
            // miss on every panel sets -1 and leaves bonusLevel unchanged.
            int choice = 3;
            // Dialogs are checked first so they take touches before anything on the table beneath
            // them.
            if (menu != null && !menu.destroyed) {
                menu.setSize(x, y);
            } else if (aboutScreen != null && !aboutScreen.finished) {
                aboutScreen.onPress(x, y);
            } else if (albumDialog != null && !albumDialog.closed) {
                albumDialog.setSize(x, y);
            } else if (!touchLocked) {
                // Any unlocked touch clears the hint.
                if (hint != null) {
                    hint = null;
                    TT365 app = TT365.instance;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
                if (cornerButton != null && cornerButton.bounds.containsPoint(x, y)) {
                    cornerButton.onPress(x, y);
                } else if (dialogH != null && dialogH.contains(x, y)) {
                    dialogH.onTouchDown(x, y);
                } else if (bottomButton != null && bottomButton.contains(x, y)) {
                    bottomButton.onTouchDown(x, y);
                } else if (animator != null && animator.bounds.containsPoint(x, y)) {
                    animator.onPress(x, y);
                } else if (buttonRowA != null && buttonRowA.prevArrow != null && buttonRowA.prevArrow.dragging && buttonRowA.prevArrow.contains(x, y)) {
                    buttonRowA.prevArrow.onTouchDown(x, y);
                } else if (buttonRowA != null && buttonRowA.nextArrow != null && buttonRowA.nextArrow.dragging && buttonRowA.nextArrow.contains(x, y)) {
                    buttonRowA.nextArrow.onTouchDown(x, y);
                } else if (buttonRowB != null && buttonRowB.prevArrow != null && buttonRowB.prevArrow.dragging && buttonRowB.prevArrow.contains(x, y)) {
                    buttonRowB.prevArrow.onTouchDown(x, y);
                } else if (buttonRowB != null && buttonRowB.nextArrow != null && buttonRowB.nextArrow.dragging && buttonRowB.nextArrow.contains(x, y)) {
                    buttonRowB.nextArrow.onTouchDown(x, y);
                } else {
                    // Reset before the inner dispatch; only a dismissed popup menu or consumed
                    // dirty flags set it back to true.
                    fullRedraw = false;
                    if (cancelButton != null && cancelButton.dragging && cancelButton.contains(x, y)) {
                        cancelButton.onTouchDown(x, y);
                    } else if (busyBar != null && busyBar.showing && busyBar.contains(x, y)) {
                        busyBar.onTouchDown(x, y);
                    } else if (chatPanel != null && chatPanel.dragging && chatPanel.contains(x, y)) {
                        chatPanel.onTouchDown(x, y);
                    } else if (actionMenu != null && actionMenu.dragging && actionMenu.contains(x, y)) {
                        actionMenu.onTouchDown(x, y);
                    } else if (menuPanel.dragging && menuPanel.contains(x, y)) {
                        menuPanel.onTouchDown(x, y);
                    } else if (popup != null) {
                        popup.onPress(x, y);
                    } else if (overlay != null) {
                        overlay.setSize(x, y);
                    } else if (TT365.popupMenu.pending) {
                        if (TT365.popupMenu.containsPoint(x, y)) {
                            TT365.popupMenu.onPress(x, y);
                        } else {
                            TT365.popupMenu.pending = false;
                            fullRedraw = true;
                            TT365 app = TT365.instance;
                            TT365.isCurrentMark((LayoutPanel) this);
                        }
                    } else if (consumeDirtyFlags()) {
                        fullRedraw = true;
                        // While an answer is awaited outside full screen, this touch triggers the
                        // countdown instead.
                        if (awaitingAnswer && !fullScreenMode) {
                            onCountdown(true);
                        } else {
                            TT365 app = TT365.instance;
                            TT365.isCurrentMark((LayoutPanel) this);
                        }
                    } else if (hasMenuOpen && cardRenderer.containsPoint(x, y)) {
                        cardRenderer.disabled = true;
                        cardRenderer.drawToSurface();
                    } else if (hasMenuOpen && dialogView.bounds.containsPoint(x, y)) {
                        dialogView.onPress(x, y);
                    } else if (actionButton.visible && actionButton.containsPoint(x, y)) {
                        actionButton.disabled = true;
                        actionButton.drawToSurface();
                    } else if (actionButton.visible && actionButton.containsPoint(x, y)) {
                        actionButton.disabled = true;
                        if (isReady()) {
                            actionButton.drawToSurface();
                        }
                    } else if (TT365.noticeCount() > 0 && TT365.noticeButton.containsPoint(x, y)) {
                        TT365.noticeButton.pressed = true;
                        TT365.noticeButton.redraw();
                    } else {
                        // In full screen the first bid button hit records activeBidIndex and ends
                        // the touch, so the tap does not reach the table below.
                        if (boardArea.containsPoint(x, y) && fullScreenMode) {
                            for (int index = 0; index < bidButtons.length; index++) {
                                if (bidButtons[index].containsPoint(x, y)) {
                                    activeBidIndex = index;
                                    bidButtons[index].disabled = true;
                                    if (isReady()) {
                                        bidButtons[index].drawToSurface();
                                    }
                                    return;
                                }
                            }
                        }
                        // Only the first button below the table reacts, and only outside auto play
                        // and full screen.
                        if (y >= tableArea.top + tableArea.height && autoPlayMode <= 0 && !fullScreenMode) {
                            int index = buttonIndexAt(x, y);
                            if (index != -1 && index == 0) {
                                okButton.disabled = true;
                                if (isReady()) {
                                    okButton.drawToSurface();
                                }
                            }
                        } else if (handArea.containsPoint(x, y) && fullScreenMode) {
                            handView.onPress(x, y);
                        } else if (fullScreenMode && leftDragZone.hitEdge(x, y, 1, dealerFlag)) {
                            dragTarget = 1;
                            dialogRect.set(leftDragZone);
                            dragStartX = x;
                            dragStartY = y;
                            dragX = x;
                            dragY = y;
                            if (dealerFlag) {
                                dragDirection = 2;
                                dragY = dialogRect.top + 1;
                            } else {
                                dragDirection = 1;
                                dragX = dialogRect.left + 1;
                            }
                            TT365 app = TT365.instance;
                            TT365.isCurrentMark((LayoutPanel) this);
                            TT365.scheduler.attach(this);
                        } else if (fullScreenMode && midArea.hitEdge(x, y, 2, dealerFlag)) {
                            dragTarget = 2;
                            dialogRect.set(midArea);
                            dragStartX = x;
                            dragStartY = y;
                            dragX = x;
                            dragY = y;
                            if (dealerFlag) {
                                dragDirection = 1;
                                dragX = dialogRect.left + 1;
                            } else {
                                dragDirection = 2;
                                dragY = dialogRect.top + 1;
                            }
                            TT365 app = TT365.instance;
                            TT365.isCurrentMark((LayoutPanel) this);
                            TT365.scheduler.attach(this);
                        } else if (topBox.containsPoint(x, y) && (fullScreenMode || autoPlayMode == 1)) {
                            dragging2 = true;
                            // Only the center rectangle starts a drag inside the top box, and it
                            // always drags vertically. The other controls in the box just receive
                            // the press.
                            if (centerRect.hitEdge(x, y, 3, true)) {
                                dragTarget = 3;
                                dialogRect.set(centerRect);
                                dragStartX = x;
                                dragStartY = y;
                                dragX = x;
                                dragY = y;
                                dragDirection = 2;
                                dragY = dialogRect.top + 1;
                                if (isReady()) {
                                    layoutTopBox();
                                }
                                TT365.scheduler.attach(this);
                            } else if (inputToolbar.bounds.containsPoint(x, y)) {
                                inputToolbar.onPress(x, y);
                            } else if (buttonRowA.bounds.containsPoint(x, y)) {
                                buttonRowA.onTouchDown(x, y);
                            } else if (buttonRowB.bounds.containsPoint(x, y)) {
                                buttonRowB.onTouchDown(x, y);
                            }
                        } else {
                            if (bottomBar == 2) {
                                if (seatPanels[0].containsPoint(x, y)) {
                                    seatPanels[0].disabled = true;
                                    if (isReady()) {
                                        seatPanels[0].drawToSurface();
                                    }
                                    lastBid = 0;
                                    choice = 0;
                                } else if (seatPanels[1].enabled && seatPanels[1].containsPoint(x, y)) {
                                    seatPanels[1].disabled = true;
                                    if (isReady()) {
                                        seatPanels[1].drawToSurface();
                                    }
                                    lastBid = 1;
                                    choice = 1;
                                } else if (seatPanels[2].enabled && seatPanels[2].containsPoint(x, y)) {
                                    seatPanels[2].disabled = true;
                                    if (isReady()) {
                                        seatPanels[2].drawToSurface();
                                    }
                                    lastBid = 2;
                                    choice = 2;
                                } else if (seatPanels[3].containsPoint(x, y)) {
                                    seatPanels[3].disabled = true;
                                    if (isReady()) {
                                        seatPanels[3].drawToSurface();
                                    }
                                    lastBid = 3;
                                } else {
                                    choice = -1;
                                }
                                if (choice != -1) {
                                    bonusLevel = (byte) choice;
                                }
                                // The touch ends here whenever lastBid is non-negative. Otherwise
                                // it falls through to avatar and card handling.
                                if (lastBid >= 0) {
                                    return;
                                }
                            } else if (bottomBar == 3) {
                                // The hit box is wider than the button: 6 px on the left, right
                                // and top, and 2 px below. A pass tap records lastBid 1 and a bid
                                // tap records 2.
                                if (passButton.enabled && x >= passButton.left - 6 && x < passButton.left + passButton.width + 6 && y >= passButton.top - 6 && y < passButton.top + passButton.height + 2) {
                                    passButton.disabled = true;
                                    if (isReady()) {
                                        passButton.drawToSurface();
                                    }
                                    lastBid = 1;
                                    return;
                                } else if (bidButton.enabled && x >= bidButton.left - 6 && x < bidButton.left + bidButton.width + 6 && y >= bidButton.top - 6 && y < bidButton.top + bidButton.height + 2) {
                                    bidButton.disabled = true;
                                    if (isReady()) {
                                        bidButton.drawToSurface();
                                    }
                                    lastBid = 2;
                                    return;
                                }
                            }
                            // Cleared on every touch that reaches this point, so it only holds a
                            // seat while the latest tap is on an avatar. An avatar hit ends the
                            // touch before card selection.
                            dealerSeat = -1;
                            if (cardSelectMode) {
                                for (int index = 0; index < avatarBounds.length; index++) {
                                    if (avatarBounds[index].contains(x, y)) {
                                        dealerSeat = index;
                                        break;
                                    }
                                }
                                if (dealerSeat != -1) {
                                    TT365 app = TT365.instance;
                                    TT365.isCurrentMark((LayoutPanel) this);
                                    return;
                                }
                            }
                            // Card selection is ignored during auto play, before phase 2 and in
                            // phase 4.
                            if (autoPlay || autoPlay || phase < 2 || phase == 4) {
                                return;
                            }
                            int relativeY = y - areaTop;
                            // The whole hand area is cardHeightHalf + cardHeight + 2 * bottomGap
                            // tall, measured from areaTop. Touches outside it select nothing.
                            if (relativeY >= 0 && relativeY < cardHeightHalf + cardStyle.cardHeight + bottomGap * 2) {
                                boolean isMoved = false;
                                // Card taps are resolved in two bands. This band covers the cards
                                // from drawnCount to drawnCount + backCount - 1 and starts
                                // bottomGap below areaTop. The column is (x - currentPlayer) /
                                // cardGap, clamped to the last card because the last card shows
                                // its full width rather than one gap. For example, with cardGap 18
                                // and x - currentPlayer = 40 the column is 2; with backCount 2 it
                                // clamps to 1 and then drawnCount is added.
                                if (relativeY >= bottomGap && relativeY < cardHeightHalf + bottomGap + cardStyle.cardHeight && x >= currentPlayer && x < currentPlayer + flagCount) {
                                    int index = (x - currentPlayer) / cardGap;
                                    if (index > backCount - 1) {
                                        index = backCount - 1;
                                    }
                                    index += drawnCount;
                                    // The top cardHeightHalf of the band is the strip where a
                                    // raised card (flag 1) sticks up. A tap here on a card that is
                                    // not raised goes to a raised neighbour on the left instead.
                                    if (relativeY < bottomGap + cardHeightHalf) {
                                        // A tap on the top strip may belong to a raised card further left
                                        if (cardFlags[index] != 1) {
                                            // Looks back at most cardWidth / cardGap cards, the
                                            // ones whose faces can still reach this column. With
                                            // cardWidth 40 and cardGap 18 that is 2 cards. The
                                            // index > 0 guard stops the search at the first card.
                                            int count = cardStyle.cardWidth / cardGap;
                                            for (int step = 1; step <= count && index > 0; step++) {
                                                index--;
                                                if (cardFlags[index] == 1) {
                                                    cardFlags[index] = 0;
                                                    onTurnEnd(index);
                                                    history.removeElement(String.valueOf(index));
                                                    isMoved = true;
                                                    break;
                                                }
                                            }
                                        } else {
                                            cardFlags[index] = 0;
                                            onTurnEnd(index);
                                            history.removeElement(String.valueOf(index));
                                            isMoved = true;
                                        }
                                    } else {
                                        // Below the strip a tap toggles the card. history keeps
                                        // the selected indices as decimal strings, so the string
                                        // added here must match the one removed later.
                                        if (cardFlags[index] == 0) {
                                            cardFlags[index] = 1;
                                            history.addElement(String.valueOf(index));
                                        } else {
                                            cardFlags[index] = 0;
                                            history.removeElement(String.valueOf(index));
                                        }
                                        onTurnEnd(index);
                                        isMoved = true;
                                    }
                                }
                                // isMoved keeps a tap in the overlap of the two bands from
                                // toggling a card in both. This band covers cards 0 to drawnCount
                                // - 1 from areaTop, and its width is bidRound2.
                                if (!isMoved && relativeY < cardHeightHalf + cardStyle.cardHeight && x >= currentPlayer && x < currentPlayer + bidRound2) {
                                    int index = (x - currentPlayer) / cardGap;
                                    // Same clamp as above, but to the last of the first drawnCount
                                    // cards, with no offset added.
                                    if (index > drawnCount - 1) {
                                        index = drawnCount - 1;
                                    }
                                    if (relativeY < cardHeightHalf) {
                                        if (cardFlags[index] != 1) {
                                            int count = cardStyle.cardWidth / cardGap;
                                            for (int step = 1; step <= count && index > 0; step++) {
                                                index--;
                                                if (cardFlags[index] == 1) {
                                                    cardFlags[index] = 0;
                                                    onTurnEnd(index);
                                                    history.removeElement(String.valueOf(index));
                                                    break;
                                                }
                                            }
                                        } else {
                                            cardFlags[index] = 0;
                                            onTurnEnd(index);
                                            history.removeElement(String.valueOf(index));
                                        }
                                    } else {
                                        if (cardFlags[index] == 0) {
                                            cardFlags[index] = 1;
                                            history.addElement(String.valueOf(index));
                                        } else {
                                            cardFlags[index] = 0;
                                            history.removeElement(String.valueOf(index));
                                        }
                                        onTurnEnd(index);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    @Override
    public final void setBounds4(int x, int y, int width, int height) {
        // The layout is invalidated only when the bounds really change. Repeated calls with the
        // same rectangle leave the dirty flags and child layouts untouched.
        if (defaultPaint.left != x || defaultPaint.top != y || defaultPaint.width != width || defaultPaint.height != height) {
            defaultPaint.left = x;
            defaultPaint.top = y;
            defaultPaint.width = width;
            defaultPaint.height = height;
            // All three dirty flags are raised together so the next touch is consumed as a redraw
            // (see consumeDirtyFlags in setSize).
            dirtyFlagA = true;
            dirtyFlagC = true;
            dirtyFlagB = true;
            if (popup != null) {
                popup.needsLayout = true;
            }
            if (overlay != null) {
                overlay.needsLayout = true;
            }
        }
    }
}
