package com.tt365.table2;

import com.tt365.BaseView;
import com.tt365.ControlBar;
import com.tt365.GameDialog;
import com.tt365.InputPanel;
import com.tt365.LayoutPanel;
import com.tt365.Player;
import com.tt365.PlayerInfoView;
import com.tt365.Refreshable;
import com.tt365.Screen;
import com.tt365.ScrollListener;
import com.tt365.SettingsView;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chat.ChatWindow;
import com.tt365.chat.board.BoardView;
import com.tt365.chat.frame.ChatPanel;
import com.tt365.chat.frame.InputBar;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.dialog.ChatDialog;
import com.tt365.capture.TabListener;
import com.tt365.chat.msg.MessageView;
import com.tt365.editor.FileCallback;
import com.tt365.util.Bounds;
import com.tt365.util.ByteCodec;
import com.tt365.util.HitBox;
import com.tt365.util.PanelListener;
import com.tt365.util.Layout;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.Popup;
import com.tt365.widget.PopupMenu;
import java.util.ArrayList;
import java.util.Random;

public final class DoudizhuTable extends BaseView implements FileCallback, ToolbarListener, VisibilityListener,
        Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost,
        ScrollListener, PanelListener, Runnable {
    public int cardOffset;
    public int areaTop;
    public int areaHeight;
    public Player[] players = new Player[3];
    public HitBox[] avatarBounds = new HitBox[3];
    public int turnTimeout = 60;
    public CardRenderer cardRenderer = null;
    public Card[] handCards = new Card[0];
    public int drawnCount = 0;
    public int pickedCount = 0;
    public int handLeft = 0;
    public int handTop = 0;
    public int cardSpacing = 12;
    public int cardHeightHalf = 10;
    public int activeBidIndex = -1;
    private GameDialog resultDialog = null;
    public byte[] bidValues = new byte[3];
    /**
     * -1 means no seat is to act, as after a game ends.
     */
    public byte currentTurn = -1;
    public byte leadSeat = -1;
    public byte leadPlays = 0;
    /**
     * Values set here: 1 when bidding starts, 2 after the deal, 4 when the game ends.
     */
    public byte phase = 0;
    public byte previousTurn = -1;
    public boolean dealing = false;
    public int[] dealOrder = new int[0];
    public int dealtCount = 0;
    public byte lastPlayer = 0;
    public Card[] myPlay = null;
    public Card[] prevSeatPlay = null;
    public Card[] nextSeatPlay = null;
    public Card[] lastMyPlay = null;
    public Card[] lastPrevSeatPlay = null;
    public Card[] lastNextSeatPlay = null;
    public short[][] scoreHistory;
    public short roundCount;
    public short[] totalScores;
    public short[] playCounts;
    public byte mySeat;
    public boolean spectating;
    public ArrayList nameList;
    public CardTable cardTable;
    public byte promptState;
    public Popup menuPopup;
    public boolean playPending;
    public boolean gameOver;
    public Bounds tableArea;
    public Bounds rightArea;
    public Bounds infoArea;
    public Bounds chatArea;
    public boolean chatVisible;
    public boolean portrait;
    public Bounds firstDivider;
    public Bounds secondDivider;
    public int draggedDivider;
    public Bounds dragDivider;
    public int dragOffset;
    public ControlBar tableBar;
    public ControlBar dialogBar;
    public boolean dialogShown;
    public GameDialog dialog;
    public int touchDownX;
    public int touchDownY;
    public boolean touchDown;
    public boolean dragStarted;
    public long touchDownTime;
    public boolean layoutChanged;
    public TableClient cW;
    public short cY;
    public Popup infoPopup;
    public PopupMenu popupMenu;
    public Popup optionPopup;
    public Popup confirmPopup;
    public boolean soundOn;
    public PlayerInfoView playerInfo;
    public SettingsView settingsView;
    public int chatMode;
    public boolean chatSuspended;
    public boolean wideScreen;
    public ChatWindow chatWindow;
    public MessageView messageView;
    public BoardView boardView;
    public ChatPanel chatPanel;
    public Bounds inputDivider;
    public InputPanel inputPanel;
    public ChatPanel userPanel;
    public InputBar inputBar;
    public Popup toolPopup;
    public Popup listPopup;
    public ChatDialog chatDialog;

    public final void handlePass(byte[] data, boolean notify) {
        resetHand(17);
        byte seat = data[2];
        // (lastPlayer + 2) % 3 is the seat just before the last player in turn order, so it is the
        // last one to answer. For example, lastPlayer 1 gives seat 0, and lastPlayer 2 gives seat
        // 1.
        if (seat == (lastPlayer + 2) % 3) {
            // both other seats passed: the round starts over with the last player to play
            synchronized (this) {
                previousTurn = currentTurn;
                // The lead only moves to the last player while that seat still holds cards. With
                // zero remaining, the lead stays where it was.
                if (cardTable.remaining((int) lastPlayer) != 0) {
                    leadSeat = lastPlayer;
                }
                leadPlays = 0;
                currentTurn = leadSeat;
                // The finished trick is kept in the last* fields before the current plays are
                // cleared for the new round.
                lastMyPlay = myPlay;
                lastPrevSeatPlay = prevSeatPlay;
                lastNextSeatPlay = nextSeatPlay;
                myPlay = null;
                prevSeatPlay = null;
                nextSeatPlay = null;
            }
        } else {
            // A lead seat that passes before it has played (leadPlays still 0) hands the lead on
            // to the next seat. For example, seat 2 hands it to seat 0.
            if (seat == leadSeat && leadPlays == 0) {
                leadSeat = (byte) ((leadSeat + 1) % 3);
            }
            // Seat mySeat + 1 is the next seat and any other seat is the previous one, matching
            // the mapping in handlePlay.
            if (seat == mySeat) {
                myPlay = null;
            } else if (seat == (mySeat + 1) % 3) {
                nextSeatPlay = null;
            } else {
                prevSeatPlay = null;
            }
            previousTurn = seat;
            nextTurn(seat);
        }
        if (!spectating) {
            updateActionButtons();
        }
        if (notify) {
            TT365.repaint((LayoutPanel) this);
            // While seated, our own pass makes no sound.
            if ((seat != mySeat || spectating) && soundOn) {
                TT365.playSound(com.tt365.R.raw.ddz_pass);
            }
        }
    }

    public final void handlePlay(byte[] data, boolean gameEnd, boolean extra) {
        resetHand(17);
        try {
            playPending = false;
            int seatIndex;
            // On game end the seat byte is at index 14, because bytes 2 to 13 hold three 4-byte
            // scores (2 + 3 × 4 = 14). Otherwise it is at index 2. The played cards always run
            // from the byte after the seat to the end of the array.
            if (gameEnd) {
                seatIndex = 14;
            } else {
                seatIndex = 2;
            }
            int pos = seatIndex + 1;
            byte seat = data[seatIndex];
            Card[] played;
            synchronized (this) {
                // One card per remaining byte. For example, a normal 7-byte packet gives seat
                // data[2] and four cards from data[3..6]. A packet that ends at the seat byte
                // gives an empty play.
                played = new Card[data.length - pos];
                int count = 0;
                for (; pos < data.length; pos++) {
                    played[count] = new Card(data[pos]);
                    count++;
                }
                evaluateMeld(seat, played);
                if (seat == mySeat) {
                    myPlay = played;
                } else if (seat == (mySeat + 2) % 3) {
                    prevSeatPlay = played;
                } else {
                    nextSeatPlay = played;
                }
            }
            playCounts[seat]++;
            // leadPlays only goes from 0 to 1 here, on the lead seat's first play. From then on,
            // handlePass no longer moves the lead when that seat passes.
            if (seat == leadSeat && leadPlays <= 0) {
                leadPlays++;
            }
            cardTable.play(seat, played);
            lastPlayer = seat;
            previousTurn = currentTurn;
            if (gameEnd) {
                currentTurn = -1;
                phase = 4;
                synchronized (this) {
                    // grow the history before the next row would fall outside it
                    if (roundCount + 1 >= scoreHistory.length) {
                        // roundCount is the last filled row, and row 0 is never written because
                        // the count rises before the write. For example, with length 20 and
                        // roundCount 19, the array grows to 40 before row 20 is filled. Copying
                        // reads three columns from every old row.
                        short[][] grown = new short[scoreHistory.length + 20][3];
                        for (int row = 0; row < scoreHistory.length; row++) {
                            for (int col = 0; col < 3; col++) {
                                grown[row][col] = scoreHistory[row][col];
                            }
                        }
                        scoreHistory = grown;
                    }
                    roundCount++;
                    int offset = 2;
                    for (int col = 0; col < 3; col++) {
                        // Each score is read as a 4-byte int and narrowed to short. Values outside
                        // -32768..32767 keep only their low 16 bits, and the running totals wrap
                        // the same way.
                        scoreHistory[roundCount][col] = (short) ByteCodec.readInt(data, offset);
                        totalScores[col] += scoreHistory[roundCount][col];
                        offset += 4;
                    }
                }
            } else {
                nextTurn(seat);
            }
            if (!spectating) {
                updateActionButtons();
            }
            TT365.repaint((LayoutPanel) this);
            if (soundOn) {
                TT365.playSound(com.tt365.R.raw.ddz_putout);
            }
            // phase 4 is only set in the game-end branch above. A seated player needs resultDialog
            // set by this point.
            if (phase == 4) {
                if (!spectating) {
                    resultDialog.pending = true;
                    showResult();
                }
                gameOver = true;
                endGame();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Null name or list gives false. Null entries are skipped.
     */
    public final boolean hasName(String name) {
        boolean found;
        if (name != null && nameList != null) {
            found = false;
            for (int n = 0; n < nameList.size(); n++) {
                String entry = (String) nameList.get(n);
                if (entry != null && entry.equals(name)) {
                    found = true;
                }
            }
        } else {
            found = false;
        }
        return found;
    }

    @Override
    public final void onDialogClosed() {
        chatDialog = null;
        TT365.repaint((LayoutPanel) this);
    }

    public final void onTableClosed(int reason) {
        // The hide and show callbacks run only when popping actually changed the current screen.
        Screen before = TT365View.currentScreen();
        TT365.roomView(cW.roomId).closeTable(cY, false);
        TT365View.popScreen();
        Screen after = TT365View.currentScreen();
        if (before != null && before != after) {
            if (before.controller != null) {
                before.controller.onHide(false);
            }
            if (after.controller != null) {
                after.controller.onShow(false);
            }
        }
        // A failure while leaving the seat is printed, so the message and close() below still run.
        try {
            Player me = cW.findPlayer(cW.myId);
            Player.leaveTable(me, cY);
            Player.clearSeat(me, cY);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        TT365.view.dismissMessage();
        String name = players[0].name;
        // The name of seat 0 is shown, with a fixed fallback when it is null or empty.
        String shown = name == null || name.equals("") ? "\u73a9\u5bb6" : name;
        TT365.view.showMessage(new StringBuilder(String.valueOf(shown)).append("\u9000\u51fa\uff0c\u6e38\u620f\u7ed3\u675f\uff01")
                .toString(), 0, null);
        close();
        if (soundOn) {
            TT365.playSound(com.tt365.R.raw.tableover);
        }
    }

    /**
     * Moves go to the first open overlay in this order. While dealing, only the chat, message and
     * board windows receive them.
     */
    @Override
    public final void onTouchMove(int x, int y) {
        try {
            if (chatWindow != null && !chatWindow.closed) {
                chatWindow.onTouchMove(x, y);
            } else if (messageView != null && !messageView.closed) {
                messageView.onTouchMove(x, y);
            } else if (boardView != null && !boardView.closed) {
                boardView.onTouchMove(x, y);
            } else if (!dealing) {
                if (playerInfo != null) {
                    playerInfo.onTouchMove(x, y);
                } else if (settingsView != null) {
                    settingsView.onTouchMove(x, y);
                } else if (toolPopup != null && toolPopup.enabled) {
                    toolPopup.onTouchMove(x, y);
                } else if (listPopup != null && listPopup.enabled) {
                    listPopup.onTouchMove(x, y);
                } else if (inputBar != null && inputBar.visible) {
                    inputBar.onTouchMove(x, y);
                } else if (chatDialog != null && chatDialog.visible) {
                    chatDialog.onTouchMove(x, y);
                } else if (chatPanel != null && chatPanel.upperPopup != null && chatPanel.upperPopup.visible
                        && chatPanel.upperPopup.enabled) {
                    chatPanel.upperPopup.onTouchMove(x, y);
                } else if (chatPanel != null && chatPanel.lowerPopup != null && chatPanel.lowerPopup.visible
                        && chatPanel.lowerPopup.enabled) {
                    chatPanel.lowerPopup.onTouchMove(x, y);
                } else if (userPanel != null && userPanel.upperPopup != null && userPanel.upperPopup.visible
                        && userPanel.upperPopup.enabled) {
                    userPanel.upperPopup.onTouchMove(x, y);
                } else if (userPanel != null && userPanel.lowerPopup != null && userPanel.lowerPopup.visible
                        && userPanel.lowerPopup.enabled) {
                    userPanel.lowerPopup.onTouchMove(x, y);
                } else if (optionPopup != null && optionPopup.visible && optionPopup.enabled) {
                    optionPopup.onTouchMove(x, y);
                } else if (popupMenu != null && popupMenu.visible && popupMenu.enabled) {
                    // The open popup menu cancels the touch instead of following the move.
                    PopupMenu.cancelTouch();
                } else if (infoPopup != null && infoPopup.visible && infoPopup.enabled) {
                    infoPopup.onTouchMove(x, y);
                } else if (confirmPopup != null && confirmPopup.visible && confirmPopup.enabled) {
                    confirmPopup.onTouchMove(x, y);
                } else if (menuPopup.visible && menuPopup.enabled) {
                    menuPopup.onTouchMove(x, y);
                } else if (wideScreen && draggedDivider > 0) {
                    Layout event = new Layout();
                    event.action = 1;
                    event.x = x;
                    event.y = y;
                    event.time = (int) (System.currentTimeMillis() - touchDownTime);
                    TT365.touchQueue.post(event);
                } else if (!dialogShown || !dialog.visible) {
                    if (dialogShown && dialogBar.pressed) {
                        dialogBar.onTouchMove(x, y);
                    } else if (chatVisible && (wideScreen || chatMode == 1)) {
                        if (draggedDivider == 3) {
                            Layout event = new Layout();
                            event.action = 1;
                            event.x = x;
                            event.y = y;
                            TT365.touchQueue.post(event);
                        } else if (inputPanel.pressed) {
                            inputPanel.onTouchMove(x, y);
                        } else if (chatPanel.pressed) {
                            chatPanel.onTouchMove(x, y);
                        } else if (userPanel.pressed) {
                            userPanel.onTouchMove(x, y);
                        }
                    } else if (tableBar.pressed && wideScreen) {
                        tableBar.onTouchMove(x, y);
                    } else if (touchDown) {
                        if (!dragStarted) {
                            // a drag only starts once the finger has moved far enough vertically
                            int distance = y > touchDownY ? y - touchDownY : touchDownY - y;
                            // Moves under touchSlop from the touch-down point return without
                            // starting a drag.
                            if (distance < BaseView.touchSlop) {
                                return;
                            }
                            dragStarted = true;
                        }
                        Layout event = new Layout();
                        event.action = 1;
                        event.x = x;
                        event.y = y;
                        event.time = (int) (System.currentTimeMillis() - touchDownTime);
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Divider 3 is the input divider inside the chat area. In portrait, divider 1 moves vertically
     * and divider 2 horizontally; otherwise divider 1 moves horizontally and divider 2 vertically.
     */
    @Override
    public final void onDividerReleased(Layout event) {
        if (this.draggedDivider == 3) {
            if (dragDivider.y != inputDivider.y) {
                inputDivider.set(dragDivider);
                // Layout rule: chatPanel runs from chatArea.y to inputDivider.y, inputPanel sits
                // just below the divider, and userPanel fills the rest of chatArea. For example,
                // chatArea y 400 height 300, divider y 550 height 8 and inputPanel height 40 give
                // inputPanel.y 558, userPanel.y 598 and height 102.
                chatPanel.bounds.height = inputDivider.y - chatArea.y;
                inputPanel.bounds.y = inputDivider.y + inputDivider.height;
                userPanel.bounds.y = inputPanel.bounds.y + inputPanel.bounds.height;
                userPanel.bounds.height = chatArea.y + chatArea.height - userPanel.bounds.y;
            }
        } else if (portrait) {
            if (this.draggedDivider == 1) {
                if (dragDivider.y != firstDivider.y) {
                    firstDivider.set(dragDivider);
                    tableArea.height = firstDivider.y - tableArea.y;
                    layoutChanged = true;
                    secondDivider.y = firstDivider.y + firstDivider.height;
                    secondDivider.height = viewHeight - secondDivider.y;
                    chatArea.y = secondDivider.y;
                    chatArea.height = secondDivider.height;
                    chatPanel.bounds.y = chatArea.y;
                    // The input divider is pushed down to stay at or below the chat top. The
                    // panels after it are pushed down only when they would overlap and are never
                    // pulled back up.
                    if (chatPanel.bounds.y > inputDivider.y) {
                        inputDivider.y = chatPanel.bounds.y;
                    }
                    chatPanel.bounds.height = inputDivider.y - chatPanel.bounds.y;
                    if (inputDivider.y + inputDivider.height > inputPanel.bounds.y) {
                        inputPanel.bounds.y = inputDivider.y + inputDivider.height;
                    }
                    if (inputPanel.bounds.y + inputPanel.bounds.height > userPanel.bounds.y) {
                        userPanel.bounds.y = inputPanel.bounds.y + inputPanel.bounds.height;
                        userPanel.bounds.height = chatArea.y + chatArea.height - userPanel.bounds.y;
                    }
                    infoArea.y = secondDivider.y;
                    infoArea.height = rightArea.y - secondDivider.y;
                }
            } else if (this.draggedDivider == 2 && dragDivider.x != secondDivider.x) {
                secondDivider.set(dragDivider);
                chatArea.width = secondDivider.x - chatArea.x;
                chatPanel.bounds.width = chatArea.width;
                inputDivider.width = chatArea.width;
                inputPanel.bounds.width = chatArea.width;
                userPanel.bounds.width = chatArea.width;
                infoArea.x = secondDivider.x + secondDivider.width;
                infoArea.width = viewWidth - infoArea.x;
                rightArea.x = infoArea.x;
                rightArea.width = infoArea.width;
            }
        } else if (this.draggedDivider == 1) {
            if (dragDivider.x != firstDivider.x) {
                firstDivider.set(dragDivider);
                tableArea.width = firstDivider.x - tableArea.x;
                layoutChanged = true;
                secondDivider.x = firstDivider.x + firstDivider.width;
                secondDivider.width = viewWidth - secondDivider.x;
                rightArea.x = secondDivider.x;
                rightArea.width = secondDivider.width;
                infoArea.x = secondDivider.x;
                infoArea.width = secondDivider.width;
                chatArea.x = secondDivider.x;
                chatArea.width = secondDivider.width;
                chatPanel.bounds.width = chatArea.width;
                inputDivider.width = chatArea.width;
                inputPanel.bounds.width = chatArea.width;
                userPanel.bounds.width = chatArea.width;
            }
        } else if (this.draggedDivider == 2 && dragDivider.y != secondDivider.y) {
            secondDivider.set(dragDivider);
            infoArea.height = secondDivider.y - infoArea.y;
            chatArea.y = secondDivider.y + secondDivider.height;
            chatArea.height = viewHeight - chatArea.y;
            chatPanel.bounds.y = chatArea.y;
            if (chatPanel.bounds.y > inputDivider.y) {
                inputDivider.y = chatPanel.bounds.y;
            }
            chatPanel.bounds.height = inputDivider.y - chatPanel.bounds.y;
            if (inputDivider.y + inputDivider.height > inputPanel.bounds.y) {
                inputPanel.bounds.y = inputDivider.y + inputDivider.height;
            }
            if (inputPanel.bounds.y + inputPanel.bounds.height > userPanel.bounds.y) {
                userPanel.bounds.y = inputPanel.bounds.y + inputPanel.bounds.height;
                userPanel.bounds.height = chatArea.y + chatArea.height - userPanel.bounds.y;
            }
        }
        // The drag state is reset before the layout calls. A divider 3 release only saves the
        // layout while showing; the other dividers trigger a full relayout and refresh.
        int released = this.draggedDivider;
        this.draggedDivider = -1;
        dragOffset = -1;
        if (released == 3) {
            if (isShowing()) {
                saveLayout();
            }
        } else {
            onLayoutChanged(true);
            refreshPanels(true);
        }
    }

    /**
     * Adds the name only when no equal entry exists, so this method never creates duplicates. A
     * null name or list is ignored.
     */
    public final void addName(String name) {
        if (name != null && nameList != null) {
            int found = 0;
            for (int n = 0; n < nameList.size(); n++) {
                String entry = (String) nameList.get(n);
                if (entry != null && entry.equals(name)) {
                    found = 1;
                }
            }
            if (found == 0) {
                nameList.add(name);
            }
            return;
        }
    }

    public final void onBidStart(short firstBidder) {
        resetBids();
        // If no seated player matches firstBidder, leadSeat keeps its previous value.
        for (byte seat = 0; seat < 3; seat++) {
            if (players[seat].id == firstBidder) {
                leadSeat = seat;
                break;
            }
        }
        resetHand(17);
        phase = 1;
        TT365.repaint((LayoutPanel) this);
        resetHand(17);
        // Only a seated client that is the first bidder sends this.
        if (!spectating && firstBidder == cW.myId) {
            // packet 70: table id, own user id, own seat
            Packet packet = new Packet();
            packet.type = 70;
            packet.data = new byte[5];
            System.arraycopy(ByteCodec.toBytes(cY), 0, packet.data, 0, 2);
            System.arraycopy(ByteCodec.toBytes(cW.myId), 0, packet.data, 2, 2);
            packet.data[4] = mySeat;
            cW.send(packet);
        }
    }

    @Override
    public final void onLayoutChanged(boolean changed) {
        // This condition holds only when chatMode is 1 and the screen is not wide.
        if ((chatMode == 1 || wideScreen) && !wideScreen) {
            chatSuspended = true;
        }
        if (TT365.view == TT365.tableView && TT365.view.inputShown) {
            TT365.view.hideInput();
        }
        if (userPanel != null) {
            userPanel.resetScroll();
            userPanel.relayout();
        }
        if (chatPanel != null) {
            chatPanel.relayout();
        }
    }

    public final void handleDeal(byte[] data, boolean notify) {
        try {
            promptState = 0;
            // Packets shorter than 4 bytes are ignored entirely, with no phase or turn change. The
            // dealt cards are everything from byte 2 on.
            if (data != null && data.length >= 4) {
                byte[] dealt = new byte[data.length - 2];
                System.arraycopy(data, 2, dealt, 0, dealt.length);
                cardTable.deal(dealt);
                // The animation runs only for a seated player with the table in the foreground,
                // showing and ready. Otherwise the code goes straight to phase 2.
                if (!spectating && !TT365.view.paused && !TT365View.isInBackground() && isShowing() && isReady()) {
                    // close whatever covers the table before the deal animation
                    if (dialogShown
                            || (!wideScreen && chatMode == 1)
                            || (infoPopup != null && infoPopup.visible)
                            || (confirmPopup != null && confirmPopup.visible)
                            || (popupMenu != null && popupMenu.visible)
                            || (optionPopup != null && optionPopup.visible)
                            || menuPopup.visible) {
                        if (dialogShown) {
                            dialogShown = false;
                        }
                        if (!wideScreen && chatMode == 1) {
                            chatMode = 0;
                            chatSuspended = true;
                        }
                        if (infoPopup != null && infoPopup.visible) {
                            infoPopup.visible = false;
                        }
                        if (confirmPopup != null && confirmPopup.visible) {
                            confirmPopup.visible = false;
                        }
                        if (popupMenu != null && popupMenu.visible) {
                            popupMenu.visible = false;
                        }
                        if (optionPopup != null && optionPopup.visible) {
                            optionPopup.visible = false;
                        }
                        if (menuPopup.visible) {
                            menuPopup.visible = false;
                        }
                        TT365.repaint((LayoutPanel) this);
                    }
                    // shuffle the order in which the 17 cards appear
                    dealtCount = 0;
                    // Builds a random permutation of 0..16. Each pick is removed by shifting the
                    // tail left, so every index appears exactly once in dealOrder.
                    dealOrder = new int[17];
                    int[] remaining = new int[17];
                    for (int n = 0; n < remaining.length; n++) {
                        remaining[n] = n;
                    }
                    Random random = new Random();
                    int left = 17;
                    int next = 0;
                    while (left > 0) {
                        int value = random.nextInt();
                        if (value < 0) {
                            value = -value;
                        }
                        int pick = value % left;
                        dealOrder[next] = remaining[pick];
                        for (; pick < left - 1; pick++) {
                            remaining[pick] = remaining[pick + 1];
                        }
                        left--;
                        next++;
                    }
                    dealing = true;
                    try {
                        // This blocks the calling thread: 17 steps of 200 ms plus a final 300 ms,
                        // about 3.7 s in all. touchMove input other than the chat, message and
                        // board windows is ignored while dealing is true.
                        while (dealtCount < dealOrder.length) {
                            dealtCount++;
                            drawDealStep(true);
                            Thread.sleep(200L);
                        }
                        Thread.sleep(300L);
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                    dealing = false;
                    // Brings back the narrow-screen chat that was hidden for the animation, or
                    // that onLayoutChanged marked suspended.
                    if (!wideScreen && chatSuspended) {
                        chatMode = 1;
                        chatSuspended = false;
                    }
                }
                resetHand(17);
                phase = 2;
                bidValues[0] = bidValues[1] = bidValues[2] = 0;
                previousTurn = this.currentTurn;
                // Bidding starts with the table's first bidder. Only that seat, if it is ours,
                // gets the bid options.
                this.currentTurn = cardTable.firstBidder;
                if (cardTable.firstBidder == mySeat && !spectating) {
                    showBidOptions();
                    promptState = 2;
                }
                TT365.repaint((LayoutPanel) this);
                // The start sound plays only while the profile record count is zero or below.
                if (soundOn && cW.profile.record.count <= 0) {
                    TT365.playSound(com.tt365.R.raw.ddz_begin);
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    @Override
    public final void onSettingsClosed() {
        // Clearing this stops onTouchMove from routing moves to the settings view.
        settingsView = null;
        refreshPanels(false);
        TT365.repaint((LayoutPanel) this);
    }
}
