package com.tt365.table;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.tt365.TT365;
import com.tt365.GridTable;
import com.tt365.VisibilityListener;
import com.tt365.Refreshable;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.ChatInputPanel;
import com.tt365.Updatable;
import com.tt365.ContactListView;
import com.tt365.CellView;
import com.tt365.MessageLogView;
import com.tt365.ChatPanel;
import com.tt365.ValueHolder;
import com.tt365.InfoPanel;
import com.tt365.editor.FileCallback;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.menu.MenuListener;
import com.tt365.widget.ScrollableList;
import com.tt365.net.ProfileEditor;
import com.tt365.social.album.AlbumPreviewDialog;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.ScrollListener;
import com.tt365.util.HitBox;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.UpdateListener;
import java.util.Timer;
import java.util.Vector;

/**
 * Table screen for a three-seat card game. It lays out played cards, the local hand, chat and
 * popups, and routes touches among them.
 */
public final class DoudizhuTable extends ChatLayout implements FileCallback,
                                                               VisibilityListener,
                                                               Refreshable,
                                                               LayoutPanel,
                                                               Updatable,
                                                               MenuListener,
                                                               ItemClickListener,
                                                               ValueHolder,
                                                               ScrollListener,
                                                               UpdateListener,
                                                               Runnable {
    public static BitmapHolder sharedBitmap = null;
    public int handX;
    public int handY;
    public int handWidth;
    public int cardsX;
    public HitBox[] hitRects = new HitBox[3];
    public int selectedSeat = -1;
    public MessageLogView[] seatLogs = new MessageLogView[3];
    public CardPainter cardLayout = null;
    /**
     * One byte per hand card: 1 raised for play, 0 not. It must hold at least firstRowCount +
     * secondRowCount entries, or the hit test indexes past its end.
     */
    public byte[] cardSelected = new byte[0];
    public int firstRowCount = 0;
    public int firstRowWidth = 0;
    public int secondRowCount = 0;
    public int secondRowWidth = 0;
    /**
     * Horizontal pixel step between hand cards; also used to map a touch's x to a card index.
     */
    public int cardStep = 18;
    /**
     * How far a raised card rises; also the depth of the strip above each card that catches taps
     * on raised neighbours.
     */
    public int raiseOffset = 10;
    public int rowOffset = 26;
    public CellView[] actionButtons = new CellView[4];
    public InfoPanel infoPanel = null;
    public CellView[] sideButtons = new CellView[1];
    public int pressedSideButton = -1;
    public int pressedAction = -1;
    private CellView actionButtonA = null;
    private CellView actionButtonB = null;
    private CellView btnSend = null;
    private CellView btnSkip = null;
    private CellView btnBid = null;
    /**
     * Indices of raised hand cards, stored as strings.
     */
    private Vector pendingCards = new Vector<>();
    /**
     * -1 means no seat has the turn.
     */
    public byte currentSeat = -1;
    public byte lastBidder = -1;
    public byte bidRound = 0;
    public byte phase = 0;
    public boolean busy = false;
    public Card[] selfPlayed = null;
    public Card[] leftPlayed = null;
    public Card[] rightPlayed = null;
    public byte mySeat;
    public boolean autoPlay;
    public short countdown;
    public byte buttonMode;
    public byte actionIndex;
    public int cardIndex;
    public ScrollableList messageBox;
    public int bonusPoints;
    public Layout[] cardRects;
    public Frame tableArea;
    public Frame rightArea;
    public Frame bottomArea;
    public ChatPanel chatPanel;
    public boolean verticalSplit;
    public Frame centerArea;
    public Frame chatArea;
    public int dragMode;
    public Frame dragRect;
    public int dragAxis;
    public int dragStartX;
    public int dragStartY;
    public GridTable bidPanel;
    public GridTable cardBoardOther;
    public boolean panelOpen;
    public CellView panelButton;
    public int touchStartX;
    public int touchStartY;
    public long lastTickTime;
    public boolean layoutDirty;
    public boolean layoutDirty2;
    public boolean boundsDirty;
    public boolean seatsClickable;
    public ScrollableList settingsMenu;
    public BrightnessPopup brightnessBar;
    public ScrollableList actionMenu;
    public ScrollableList confirmPopup;
    public int colorIndex;
    public ArgbColor colorA;
    public ArgbColor colorB;
    public ArgbColor colorC;
    public boolean optionChecked;
    public boolean popupDismissed;
    public boolean chatEnabled;
    public boolean soundEnabled;
    public boolean savedChat;
    public boolean savedSound;
    public ChatInputPanel chatInputPanel;
    public ContactListView contactList;
    public int layoutMode;
    public boolean autoSwitched;
    public boolean fullScreen;
    public boolean savedFullScreen;
    public boolean disposed;
    public ProfileEditor profileEditor;
    public WeiboPage expressionDialog;
    public AlbumPreviewDialog photoSelectDialog;
    public Timer blinkTimer;
    public TimeoutTask blinkTask;
    public Frame viewBounds;

    @Override
    public final void setValue(int newColor) {
        // Index 0 picks colour A and 1 picks colour B; any other value replaces colour C.
        if (colorIndex == 0){
            colorA = new ArgbColor(newColor,false);
        } else if(colorIndex==1){
            colorB = new ArgbColor(newColor,false);
        } else{
            colorC = new ArgbColor(newColor,false);
        }
        TT365.requestRepaint((LayoutPanel) this);
        // Persists after the repaint request, so a save failure does not block the visible change.
        saveBackgroundRecord();
    }
    
    private int loadSettings() {
        int result = 1;
        try {
            // Defaults are chat on, sound on and full screen off. Returns 1 on success and 0 on
            // any failure.
            SharedPreferences db = TT365.instance.getSharedPreferences("DB_Set", 0);
            chatEnabled = db.getBoolean("DB_Set_HasChat", true);
            soundEnabled = db.getBoolean("DB_Set_HasSound", true);
            fullScreen = db.getBoolean("DB_Set_FullScreenMode",false);
        } catch (Throwable ex) {
            ex.printStackTrace();
            result = 0;
        }
        // Baselines are copied even after a failure. They then match whatever in-memory values
        // remain, so later comparisons see no change.
        savedChat = chatEnabled;
        savedSound = soundEnabled;
        savedFullScreen = fullScreen;
        return result;
    }

    private void clearPendingPopup(boolean repaint) {
        // Acts only when the message box is showing. The half-screen sync follows the hide even
        // when no repaint is requested.
        if (messageBox.dragging) {
            messageBox.dragging = false;
            if (repaint) {
                TT365.requestRepaint((LayoutPanel) this);
            }
            syncHalfScreen();
        }
    }

    // Draws the cards last played by each seat, placed relative to the local player's seat.
    private void drawSeatHands(Canvas c) {
        int i;
        int len;
        Card[] l;
        int left;
        int top;
        
        int[] order = new int[3];
        // A currentSeat of -1 means no seat is active; the rotation then treats seat 0 as current.
        byte n1 = currentSeat == -1 ? 0 : currentSeat;
        for (i = 0; i < 3; i++) {
            // Reduces to (currentSeat - mySeat + i) mod 3, and the +6 keeps it non-negative. So
            // order[0] is the current seat's position relative to the local player (0 self, 1
            // right, 2 left), and the others follow it. Example: currentSeat 1, mySeat 2 gives
            // order {2, 0, 1}. Seats drawn later paint over earlier ones where they overlap.
            order[i] = (n1 + 6 - (3 - i) - mySeat) % 3;
        }

        for (i = 0; i < 3; i++) {
            if (order[i] == 0) {
                l = selfPlayed;
            } else if (order[i] == 2) {
                l = leftPlayed;
            } else if (order[i] == 1) {
                l = rightPlayed;
            } else {
                l = null;
            }

            int dw = cardLayout.cardSpacing + 5;

            if (l != null) {
                len = l.length;
                if (sizeLevel > 1) {
                    if (order[i] == 0) {
                        // Centres the played run on the table. Example: width 300, 5 cards, dw 20,
                        // cardWidth 40 gives a span of 4*20+40 = 120, so left is the table's left
                        // edge + 90.
                        left = tableArea.left + (tableArea.width - (len - 1) * dw
                                - cardLayout.cardWidth) / 2;
                        top = tableArea.top + cardLayout.cardHeight
                                + (handY - (tableArea.top + cardLayout.cardHeight)
                                - cardLayout.cardHeight - cardLayout.cardHeight) / 2;
                        // A run wider than the table is right-aligned with a 2 px margin, then
                        // clamped to the left edge. Cards past the right edge are then still
                        // drawn.
                        if ((len - 1) * dw + cardLayout.cardWidth > tableArea.width) {
                            left = tableArea.left + tableArea.width - (len - 1) * dw
                                    - cardLayout.cardWidth - 2;
                            if (left < tableArea.left) {
                                left = tableArea.left;
                            }
                        }
                        top = top + (handY - top - cardLayout.cardHeight) / 2;
                        if (top > handY - cardLayout.cardHeight) {
                            top = handY - cardLayout.cardHeight;
                        }
                    } else if (order[i] == 2) {
                        left = tableArea.left + (tableArea.width - cardLayout.cardWidth) / 2
                                - (len - 1) * dw - cardLayout.cardWidth - 3;
                        top = tableArea.top + cardLayout.cardHeight
                                + (handY - cardLayout.cardHeight - cardLayout.cardHeight
                                - cardLayout.cardHeight) / 2;
                        if (left < tableArea.left) {
                            left = tableArea.left;
                            top = top - cardLayout.cardHeight / 3;
                        }
                        // Maps the relative position back to an absolute seat index, then pushes
                        // that seat's card rectangle down to sit at least 2 px below the played
                        // cards.
                        byte n2 = (byte) ((mySeat + order[i]) % 3);
                        if (cardRects[n2].top < top + cardLayout.cardHeight + 2) {
                            cardRects[n2].top = top + cardLayout.cardHeight + 2;
                        }
                    } else {
                        left = tableArea.left + (tableArea.width + cardLayout.cardWidth) / 2 + 5;
                        top = tableArea.top + cardLayout.cardHeight
                                + (handY - cardLayout.cardHeight
                                - cardLayout.cardHeight - cardLayout.cardHeight) / 2;
                        if ((len - 1) * dw + cardLayout.cardWidth > tableArea.left + tableArea.width - left) {
                            left = tableArea.left + tableArea.width - (len - 1) * dw
                                    - cardLayout.cardWidth - 2;
                            if (left < tableArea.left) {
                                left = tableArea.left;
                            }
                        }
                        byte n2 = (byte) ((mySeat + order[i]) % 3);
                        if (cardRects[n2].top < top + cardLayout.cardHeight + 2) {
                            cardRects[n2].top = top + cardLayout.cardHeight + 2;
                        }
                    }
                } else { 
                    // Small layouts step by cardStep instead of the painter's spacing + 5, and use
                    // fixed tops instead of centring between the table top and the hand.
                    dw = cardStep;
                    if (order[i] == 0) {
                        left = tableArea.left + (tableArea.width - (len - 1) * dw
                                - cardLayout.cardWidth) / 2;
                        top = handY - cardLayout.cardHeight;
                    } else if (order[i] == 2) {
                        left = tableArea.left + (tableArea.width - cardLayout.cardWidth) / 2
                                - (len - 1) * dw - cardLayout.cardWidth - 3;
                        top = lineHeight;
                        if (left < tableArea.left) {
                            left = tableArea.left;
                        }
                    } else {
                        left = tableArea.left + (tableArea.width + cardLayout.cardWidth) / 2 + 5;
                        top = tableArea.top + lineHeight;
                        if ((len - 1) * dw + cardLayout.cardWidth > tableArea.left + tableArea.width - left) {
                            left = tableArea.left + tableArea.width - (len - 1) * dw
                                    - cardLayout.cardWidth - 2;
                            if (left < tableArea.left) {
                                left = tableArea.left;
                            }
                            top += 4;
                        }
                    }
                }

                for (int i1 = 0; i1 < len; i1++) {
                    Card card = l[i1];
                    if (card != null) {
                        cardLayout.drawCard(c, left, top, card.rank, card.suit);
                    }
                    left += dw;
                }
            }
        }
    }

    @Override
    public final void dismiss() {
        // Only the action menu is closed here.
        if (actionMenu.dragging) {
            actionMenu.dragging = false;
        }
    }

    private void setCountdown(int sec) {
        // Reads and writes countdown under this object's lock.
        synchronized (this) {
            if (!autoPlay && phase == 3) {
                // Each bonus point takes 10 seconds off the local player's turn in phase 3, with a
                // floor of 8. Example: 30 s with 2 points gives 10; with 3 points it gives 8.
                sec = sec - bonusPoints * 10;
                countdown = (short) (sec >= 8 ? sec : 8);
            } else {
                countdown = (short) sec;
            }
        }
    }

    private void updateActionButtons(int cardIdx) {
        cardIndex = cardIdx;
        refreshLayout();
        // Buttons are only reconfigured on the local player's own turn in phase 3. paintFrame
        // still runs in every case.
        if (!autoPlay && phase == 3 && currentSeat == mySeat) {
            buttonMode = 0;
            if (currentSeat == mySeat && !autoPlay) {
                buttonMode = 3;
            }
            // Button A is enabled only while at least one card is pending.
            if (pendingCards.size() > 0 && currentSeat == mySeat) {
                actionButtonA.enabled = true;
            } else {
                actionButtonA.enabled = false;
            }
            actionButtonA.disabled = false;
            if (canRedraw()) {
                actionButtonA.drawToSurface();
            }
            // Button B stays disabled on other seats' turns, and while bidRound is 0 and the local
            // seat is lastBidder.
            if ((bidRound == 0 && mySeat == lastBidder) || currentSeat != mySeat) {
                actionButtonB.enabled = false;
            } else {
                actionButtonB.enabled = true;
            }
            actionButtonB.disabled = false;
            // A disabled B is not redrawn here, whereas A is always redrawn.
            if (actionButtonB.enabled) {
                if (canRedraw()) {
                    actionButtonB.drawToSurface();
                }
            }
        }
        
        paintFrame(false);
        
    }

    public final void startBlinkTimer() {
        if (disposed)
            return;
        // Creates at most one timer, firing once after 80 ms. Later calls do nothing while
        // blinkTimer is non-null, and nothing starts after disposal.
        if (blinkTimer == null) {
            blinkTimer = new Timer();
            blinkTask = new TimeoutTask(this);
            blinkTimer.schedule(blinkTask, 80L);
        }
    }

    private void showSettingsMenu(int x, int y) {
        try {
            clearPopupFlags();
            // The settings menu ends with 7 fixed slots after the background names. Example: 3
            // backgrounds gives itCount 10, so the checkbox is slot 5 and colours A, B and C are
            // slots 6 to 8.
            int itCount = TT365.backgroundNames.length + 5 + 2;
            if (optionChecked) {
                settingsMenu.checked[itCount - 5] = true;
            } else {
                settingsMenu.checked[itCount - 5] = false;
            }
            settingsMenu.itemColors[itCount - 4] = colorA;
            settingsMenu.itemColors[itCount - 3] = colorB;
            settingsMenu.itemColors[itCount - 2] = colorC;

            // Each row is two line heights; the 5 adds padding below the last row.
            int itemHeight = lineHeight + lineHeight;
            settingsMenu.setRowHeight(itemHeight);
            int h1 = itemHeight * settingsMenu.labels.length + 5;

            Paint paint = textPaint;
            // Width is at least 130 px, or else the widest label plus three line heights.
            int longestWidth = 130;
            for (int i = 0; i < settingsMenu.labels.length; i++) {
                int w = (int) paint.measureText(settingsMenu.labels[i]) + lineHeight*3;
                if (longestWidth < w) {
                    longestWidth = w;
                }
            }

            x = 0 - longestWidth;
            if (screenWidth - x - longestWidth < 70) {
                x = screenWidth - longestWidth - 70;
            }
            placePopup(settingsMenu, x, 0 - h1 / 5, longestWidth, h1, TT365.popupOffset + 1, dividerY);
            settingsMenu.dragging = true;
        } catch (Throwable ex) {
            Log.i("KKK", "ex1=" + ex.toString());
        }
    }

    @Override
    public final void onTouchDown(int x, int y) {
        try {
            // Open dialogs take every touch before popups or the table see it, in this priority
            // order.
            if (profileEditor != null && !profileEditor.destroyed) {
                profileEditor.onTouchDown(x, y);
            } else if (expressionDialog != null && !expressionDialog.closed) {
                expressionDialog.onTouchDown(x, y);
            } else if (photoSelectDialog != null && !photoSelectDialog.closed) {
                photoSelectDialog.onTouchDown(x, y);
            } else if (!busy) {
                popupDismissed = false;

                // Popups consume a touch only when it lands inside them; touches outside fall
                // through.
                if (actionMenu != null) {
                    if (actionMenu.dragging && actionMenu.contains(x, y)) {
                        actionMenu.onTouchDown(x, y);
                        return;
                    }
                }

                if (brightnessBar != null) {
                    if (brightnessBar.pressed && brightnessBar.contains(x, y)) {
                        brightnessBar.onTouchDown(x, y);
                        return;
                    }
                }

                if (settingsMenu != null) {
                    if (settingsMenu.dragging && settingsMenu.contains(x, y)) {
                        settingsMenu.onTouchDown(x, y);
                        return;
                    }
                }

                if (confirmPopup != null) {
                    if (confirmPopup.dragging && confirmPopup.contains(x, y)) {
                        confirmPopup.onTouchDown(x, y);
                        return;
                    }
                }

                if (messageBox.dragging && messageBox.contains(x, y)) {
                    messageBox.onTouchDown(x, y);
                    return;
                }

                // A chat input panel or contact list, when present, takes every touch regardless
                // of position.
                if (chatInputPanel != null) {
                    chatInputPanel.onPress(x, y);
                    return;
                }

                if (contactList != null) {
                    contactList.onPress(x, y);
                    return;
                }

                // A touch outside the global popup closes it and is consumed, so it does not reach
                // the table.
                if (TT365.globalPopup.visible) {
                    if (TT365.globalPopup.contains(x, y)) {
                        TT365.globalPopup.onTouchDown(x, y);
                    } else {
                        TT365.globalPopup.visible = false;
                        popupDismissed = true;
                        TT365.requestRepaint((LayoutPanel) this);
                    }
                    return;
                }

                // If any popup flag was cleared, this touch only closes it. In auto-switched
                // windowed mode it runs the action-button path instead of a plain repaint.
                if (clearPopupFlags()) {
                    popupDismissed = true;
                    if (autoSwitched && !fullScreen)
                        onActionButton(true);
                    else
                        TT365.requestRepaint((LayoutPanel) this);
                    return;
                }
                if (panelOpen && panelButton.containsPoint(x, y)) {
                    panelButton.disabled = true;
                    panelButton.drawToSurface();
                    return;
                }
                if (panelOpen && cardBoardOther.bounds.containsPoint(x, y)) {
                    cardBoardOther.onPress(x, y);
                    return;
                }

                if (btnBid.visible && btnBid.containsPoint(x, y)) {
                    btnBid.disabled = true;
                    btnBid.drawToSurface();
                    return;
                }
                // Send is live only in full screen or layoutMode 1; Skip only in windowed
                // layoutMode 1.
                if (btnSend.containsPoint(x, y) && (fullScreen || layoutMode == 1)) {
                    btnSend.disabled = true;
                    btnSend.drawToSurface();
                    return;
                }if (btnSkip.containsPoint(x, y) && !fullScreen && layoutMode == 1) {
                    btnSkip.disabled = true;
                    btnSkip.drawToSurface();
                    return;
                }if (btnBid.visible && btnBid.containsPoint(x, y)) {
                    btnBid.disabled = true;
                    if (canRedraw())
                        btnBid.drawToSurface();
                    return;
                }
                // The notice button takes the touch only when notices exist, the point is on it,
                // and in windowed mode the point is not above the table's bottom edge.
                if ((y < tableArea.top + tableArea.height && !fullScreen) ||
                    TT365.noticeCount() <= 0 || !TT365.noticeButton.contains(x, y)) {
                    if (rightArea.containsPoint(x, y) && fullScreen) {
                        for (int i = 0; i < sideButtons.length; i++) {
                            if (sideButtons[i].containsPoint(x, y)) {
                                pressedSideButton = i;
                                sideButtons[i].disabled = true;
                                if (canRedraw())
                                    sideButtons[i].drawToSurface();
                                return;
                            }
                        }
                    }
                    if (y >= tableArea.top + tableArea.height && layoutMode <= 0
                        && !fullScreen) {
                        int hit = hitTest(x, y);
                        if (hit != -1 && hit == 0) {
                            topButton.pressed = true;
                            if (canRedraw())
                                topButton.drawToSurface();
                        }
                    } else if (bottomArea.containsPoint(x, y) && fullScreen) {
                        bidPanel.onPress(x, y);
                        return;
                    }else if (fullScreen && centerArea.hitEdge(x, y, 1, verticalSplit)){
                        dragMode = 1;
                        dragRect.set(centerArea);
                        touchStartX = x;
                        touchStartY = y;
                        dragStartX = x;
                        dragStartY = y;
                        if (verticalSplit){
                            dragAxis = 2;
                            dragStartY = dragRect.top + 1;
                        }else{
                            dragAxis = 1;
                            dragStartX = dragRect.left + 1;
                        }
                        TT365.requestRepaint((LayoutPanel) this);
                        TT365.dragHandler.register(this);
                        lastTickTime = System.currentTimeMillis();
                    }else if (fullScreen && chatArea.hitEdge(x, y, 2, verticalSplit)){
                        dragMode = 2;
                        dragRect.set(chatArea);
                        touchStartX = x;
                        touchStartY = y;
                        dragStartX = x;
                        dragStartY = y;
                        if (verticalSplit){
                            dragAxis = 1;
                            dragStartX = dragRect.left + 1;
                        }else{
                            dragAxis = 2;
                            dragStartY = dragRect.top + 1;
                        }
                        TT365.requestRepaint((LayoutPanel) this);
                        TT365.dragHandler.register(this);
                        lastTickTime = System.currentTimeMillis();
                    }else if (chatPanel.bounds.containsPoint(x, y) && (fullScreen || layoutMode == 1)) {
                        chatPanel.onTouchDown(x, y);
                        return;
                    } else {
                        if (buttonMode == 2) {
                            // movedFlag starts at 3, so a hit on button 3 stores actionIndex 3. A
                            // miss (-1) leaves actionIndex unchanged.
                            byte movedFlag = 3;
                            if (actionButtons[0].containsPoint(x, y)) {
                                actionButtons[0].disabled = true;
                                if (canRedraw())
                                    actionButtons[0].drawToSurface();
                                pressedAction = 0;
                                movedFlag = 0;
                            } else if (actionButtons[1].enabled
                                       && actionButtons[1].containsPoint(x, y)) {
                                actionButtons[1].disabled = true;
                                if (canRedraw())
                                    actionButtons[1].drawToSurface();
                                pressedAction = 1;
                                movedFlag = 1;
                            } else if (actionButtons[2].enabled
                                       && actionButtons[2].containsPoint(x, y)) {
                                actionButtons[2].disabled = true;
                                if (canRedraw())
                                    actionButtons[2].drawToSurface();
                                pressedAction = 2;
                                movedFlag = 2;
                            } else if (actionButtons[3].containsPoint(x, y)) {
                                actionButtons[3].disabled = true;
                                if (canRedraw())
                                    actionButtons[3].drawToSurface();
                                pressedAction = 3;
                            } else {
                                movedFlag = -1;
                            }
                            if (movedFlag != -1) {
                                actionIndex = movedFlag;
                            }
                            if (pressedAction >= 0)
                                return;
                        } else if (buttonMode == 3) {
                            // Play/pass buttons get a slightly enlarged touch area
                            if (actionButtonA.enabled && x >= actionButtonA.left - 6
                                && x < actionButtonA.left + actionButtonA.width + 6
                                && y >= actionButtonA.top - 6
                                && y < actionButtonA.top + actionButtonA.height + 2) {
                                actionButtonA.disabled = true;
                                if (canRedraw())
                                    actionButtonA.drawToSurface();
                                // Play and pass reuse pressedAction codes 1 and 2. The hit area
                                // extends 6 px left, right and above, but only 2 px below.
                                pressedAction = 1;
                                return;
                            }
                            if (actionButtonB.enabled && x >= actionButtonB.left - 6
                                && x < actionButtonB.left + actionButtonB.width + 6
                                && y >= actionButtonB.top - 6
                                && y < actionButtonB.top + actionButtonB.height + 2) {
                                actionButtonB.disabled = true;
                                if (canRedraw())
                                    actionButtonB.drawToSurface();
                                pressedAction = 2;
                                return;
                            }
                        }

                        // Cleared on every touch that reaches here. A seat can be picked only
                        // while seatsClickable, and picking one consumes the touch.
                        selectedSeat = -1;
                        if (seatsClickable) {
                            for (int i = 0; i < hitRects.length; i++) {
                                if (hitRects[i].contains(x, y)) {
                                    selectedSeat = i;
                                    break;
                                }
                            }
                        }
                        if (selectedSeat != -1) {
                            TT365.requestRepaint((LayoutPanel) this);
                            return;
                        }

                        // Card selection in the player's hand (two rows: lower row offset by rowOffset)
                        if (!autoPlay && !autoPlay && phase >= 2
                            && phase != 4) {
                            int i2;
                            // i2 is the touch's depth below the hand's top. The touchable band is
                            // raiseOffset + cardHeight + 2*rowOffset deep, covering raised cards
                            // and the lower row.
                            if ((i2 = y - handY) >= 0
                                && i2 < raiseOffset + cardLayout.cardHeight
                                                       + rowOffset * 2) {
                                boolean ss = false;
                                int s;
                                // The lower row is tested first because it overlaps the upper one.
                                // ss stops the upper-row test once a lower-row card has been
                                // handled.
                                if (i2 >= rowOffset
                                    && i2 < raiseOffset + rowOffset
                                                              + cardLayout.cardHeight
                                    && x >= cardsX
                                    && x < cardsX + secondRowWidth) {
                                    
                                    // Card index under the touch, clamped to the row's last card,
                                    // which is drawn full width. Example: cardsX 20, cardStep 18,
                                    // x 75 gives s = 3; with firstRowCount 10 that is card 13 of
                                    // the whole hand.
                                    s = (x - cardsX) / cardStep;
                                    if (s > secondRowCount - 1) {
                                        s = secondRowCount - 1;
                                    }
                                    s += firstRowCount;
                                    // The top raiseOffset strip of an unselected card is where a
                                    // raised neighbour stands. Up to cardWidth/cardStep cards to
                                    // the left are searched, and the first raised one is lowered.
                                    // Example: cardWidth 40, step 18 checks 2 cards. If none is
                                    // found, ss stays false and the upper-row test below may still
                                    // take the touch.
                                    if (i2 < rowOffset + raiseOffset) {
                                        if (cardSelected[s] != 1) {
                                            int n = 1;
                                            int na = cardLayout.cardWidth / cardStep;
                                            while (n <= na && s > 0) {
                                                s--;
                                                if (cardSelected[s] == 1) {
                                                    cardSelected[s] = 0;
                                                    updateActionButtons(s);
                                                    // pendingCards holds card indices as decimal
                                                    // strings, so removal matches by string equality and
                                                    // a missing index is ignored.
                                                    pendingCards.removeElement(s+"");
                                                    ss = true;
                                                    break;
                                                }
                                                n++;
                                            }
                                        } else {
                                            cardSelected[s] = 0;
                                            updateActionButtons(s);
                                            pendingCards.removeElement(s+"");
                                            ss = true;
                                        }
                                    } else {
                                        if (cardSelected[s] == 0) {
                                            cardSelected[s] = 1;
                                            pendingCards.addElement(s+"");
                                        } else {
                                            cardSelected[s] = 0;
                                            pendingCards.removeElement(s+"");
                                        }
                                        updateActionButtons(s);
                                        ss = true;
                                    }
                                }
                                if (!ss
                                    && i2 < raiseOffset + cardLayout.cardHeight
                                    && x >= cardsX && x < cardsX + firstRowWidth) {
                                    s = (x - cardsX) / cardStep;
                                    if (s > firstRowCount - 1)
                                        s = firstRowCount - 1;
                                    // Same rule as in the lower row: the raise strip lowers a
                                    // raised card to the left, while a touch on the body toggles
                                    // the card under it.
                                    if (i2 < raiseOffset) {
                                        if (cardSelected[s] != 1) {
                                            int n = 1;
                                            int na = cardLayout.cardWidth / cardStep;
                                            while (n <= na && s > 0) {
                                                s--;
                                                if (cardSelected[s] == 1) {
                                                    cardSelected[s] = 0;
                                                    updateActionButtons(s);
                                                    pendingCards.removeElement(s+"");
                                                    break;
                                                }
                                                n++;
                                            }
                                        } else {
                                            cardSelected[s] = 0;
                                            updateActionButtons(s);
                                            pendingCards.removeElement(s+"");
                                        }
                                    } else {
                                        if (cardSelected[s] == 0) {
                                            cardSelected[s] = 1;
                                            pendingCards.addElement(s+"");
                                        } else {
                                            cardSelected[s] = 0;
                                            pendingCards.removeElement(s+"");
                                        }
                                        updateActionButtons(s);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    TT365.noticeButton.pressed = true;
                    TT365.noticeButton.click();
                    return;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void setBounds(int x, int y, int width, int height) {
        // Acts only on an actual change. It marks all three layout flags and any child panel for
        // layout, but requests no repaint itself.
        if (viewBounds.left != x || viewBounds.top != y || viewBounds.width != width || viewBounds.height != height) {
            viewBounds.left = x;
            viewBounds.top = y;
            viewBounds.width = width;
            viewBounds.height = height;
            layoutDirty = true;
            boundsDirty=true;
            layoutDirty2 = true;
            if (chatInputPanel != null) {
                chatInputPanel.needsLayout = true;
            }
            if (contactList != null) {
                contactList.needsLayout = true;
            }
        }
    }
}
