package com.tt365.table;

import com.tt365.BaseView;
import com.tt365.CellView;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.ListItem;
import com.tt365.Overlay;
import com.tt365.Player;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.Resettable;
import com.tt365.ServerConnector;
import com.tt365.ServerSyncThread;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TableAddon;
import com.tt365.TableListener;
import com.tt365.TimedText;
import com.tt365.TimerView;
import com.tt365.Updatable;
import com.tt365.UpdateListener;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

// Table view of the card game: seats, scores, touch dispatch, layout resizing and the deal animation.
public final class DoudizhuTable extends BaseView implements FileCallback, VisibilityListener, Refreshable, Resettable, Updatable, MenuListener, ItemClickListener, Sizable, TableListener, UpdateListener, Runnable {
    public static BitmapHolder sharedBitmap = null;

    public int                    boardX;
    public int                    boardY;
    public int                    col;
    public int                    row;
    /**
     * These per-seat arrays are indexed by seat 0..2 and filled by loadSeats.
     */
    public String[]               playerNames   = new String[3];
    public short[]                playerCardIds = new short[3];
    public FrameCursor[]          avatars       = new FrameCursor[3];
    public HitBox[]               hitRects      = new HitBox[3];
    public Player[]               friendList    = new Player[3];
    public byte[]                 cardSelected  = new byte[0];
    public int                    deckPosition  = 0;
    public int                    bidCount      = 0;
    public int                    textSize      = 12;
    public TableAddon             addon         = null;
    public byte[]                 bidValues     = new byte[3];
    public byte                   bidLevel      = -1;
    public byte                   currentSeat   = -1;
    public byte                   lastBidder    = -1;
    public byte                   phase         = 0;
    public byte                   previousSeat  = -1;
    public boolean                busy          = false;
    public int[]                  cardIds       = new int[0];
    public int                    baseScore     = 0;
    public short[][]              scoreTable;
    public short                  roundCount;
    public short[]                scoreDelta;
    public byte                   mySeat;
    public boolean                autoPlay;
    public ArrayList              blockedNames;
    private CardBoard             cardDealer2;
    public byte                   bidState;
    public ScrollableList         messageBox;
    public Frame                  tableArea;
    public Frame                  rightArea;
    public Frame                  bottomArea;
    public TimerView              chatPanel2;
    public Frame                  topRect;
    public boolean                dragging;
    public Frame                  centerArea;
    public Frame                  chatArea;
    public int                    dragMode;
    public Frame                  dragRect;
    public int                    dragDirX;
    public GridTable              bidPanel;
    public GridTable              cardBoardOther;
    public boolean                autoPlay3;
    public CellView               aiPlayer;
    public int                    touchStartX;
    public int                    touchStartY;
    public boolean                isWaiting;
    public boolean                confirmFlag;
    public long                   lastTickTime;
    public boolean                layoutDirty2;
    public DoudizhuGame           cardData;
    public short                  cursorIndex;
    public ScrollableList         bidMenu;
    public BrightnessPopup        brightnessBar;
    public ScrollableList         actionMenu;
    public ScrollableList         confirmPopup;
    public boolean                soundEnabled;
    public Overlay                overlay;
    public ContactListView        audienceDialog;
    public int                    drawMode;
    public boolean                autoSwitched;
    public boolean                fullScreen;
    public long                   lastLoadTime;
    public String                 chatInput;
    public ProfileEditor          animator;
    public WeiboPage              cardDealer;
    public PhotoAlbumView         albumDialog;

    // Load seat assignment and player info, then fetch missing avatars.
    public final void loadSeats(short[] seats) {
        // seats holds at least 5 entries: [0] is the seat used when this user is not among the
        // players, [1] becomes lastBidder, and [2..4] are the user ids for seats 0..2.
        if (seats == null || seats.length < 5) return;
        ArrayList needAvatar = null;
        boolean amSeated = false;
        for (int i = 2; i < 5; i++) {
            playerCardIds[i - 2] = seats[i];
            Player p = cardData.getPlayer(seats[i]);
            friendList[i - 2] = p;
            if (p != null) {
                playerNames[i - 2] = p.title;
                // A timestamp below 1 means no avatar is cached yet, so the player is queued for
                // the avatar fetch started at the end.
                if (friendList[i - 2].timestamp < 1L) {
                    if (needAvatar == null) needAvatar = new ArrayList();
                    needAvatar.add(friendList[i - 2]);
                } else {
                    // Try cache directories in order of preference
                    File cached = new File(TT365.dirCacheA, friendList[i - 2].timestamp + ".ttjpg");
                    if (!cached.exists())
                        cached = new File(TT365.dirCacheG, friendList[i - 2].timestamp + ".ttjpg");
                    if (cached.exists()) {
                        // Release the previous avatar before replacing it, so a reload does not
                        // keep the old one.
                        FrameCursor.release(avatars[i - 2]);
                        avatars[i - 2] = FrameCursor.load(cached);
                    }
                }
                // Failures while adding the player to the bid panel are ignored, so seating still
                // completes.
                try {
                    bidPanel.listData.cursor.addCell(p.title, p);
                } catch (Throwable ignore) {}
            } else {
                // Unknown player: ask for their info. The seat keeps its old name and avatar until
                // then.
                cardData.onTextReceived(Commands.REQUEST_PLAYER_INFO, DoudizhuGame.encodeShort(seats[i]));
            }
            if (cardData.userId == seats[i]) {
                mySeat = (byte)(i - 2);
                autoPlay = false;
                amSeated = true;
            }
        }
        // If the user id is in none of the three seats, the user is only watching: the seat comes
        // from seats[0] and autoPlay is set.
        if (!amSeated) {
            mySeat = (byte)seats[0];
            autoPlay = true;
        }
        lastBidder = (byte)seats[1];
        if (needAvatar != null) {
            ServerConnector thread = new ServerConnector(needAvatar);
            thread.callback = this;
            thread.start();
        }
    }

    /** Check if a display name is in the block list */
    public final boolean isBlocked(String name) {
        // Scans the whole list without stopping at the first match. Null entries never match.
        boolean found = false;
        if (name != null && blockedNames != null) {
            for (int i = 0; i < blockedNames.size(); i++) {
                String s = (String)blockedNames.get(i);
                if (s != null && s.equals(name)) {
                    found = true;
                }
            }
        }
        return found;
    }
    
    public final void onPlayerQuit(int seat) {
        ListItem panelBefore = TT365View.getSelectedPanel();
        // Remove this table, then clamp the selection. If that changes the selected panel, the old
        // panel is disabled and the new one hidden.
        TT365.openGame(cardData.gameId).removeTable(cursorIndex, false);
        TT365View.clampSelectedIndex();
        ListItem panelAfter = TT365View.getSelectedPanel();
        if (panelBefore != null && panelBefore != panelAfter) {
            if (panelBefore.panel != null) {
                panelBefore.panel.setEnabled(false);
            }
            if (panelAfter.panel != null) {
                panelAfter.panel.setVisible(false);
            }
        }
        
        try {
            Player quitPlayer = cardData.getPlayer(cardData.userId);
            Player.removePage(quitPlayer, cursorIndex);
            Player.removeMark(quitPlayer, cursorIndex);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        TT365.mainView.clearStatus();
        String name = playerNames[seat];
        // Use a generic label when the quitting seat has no name.
        if (name == null || name.equals("")) {
            name = "玩家";
        }
        TT365.mainView.showMessage(name + "退出，游戏结束！", 0, null);
        reset2();
        if (soundEnabled) TT365.recordEvent(R.raw.tableover);
    }

    @Override
    public final void setPosition(int x, int y) {
        try {
            if (animator != null && !animator.destroyed) {
                animator.setPosition(x, y);
                return;
            }
            if (cardDealer != null && !cardDealer.finished) {
                cardDealer.onTouchMove(x, y);
                return;
            }
            if (albumDialog != null && !albumDialog.closed) {
                albumDialog.setPosition(x, y);
                return;
            }
            // Touch moves go to the first active consumer in the order below and stop there. While
            // busy, only the animator, card dealer and album dialog still receive moves.
            if (busy) return;
            if (overlay != null) {
                overlay.onDrag(x, y);
                return;
            }
            if (audienceDialog != null) {
                audienceDialog.setPosition(x, y);
                return;
            }
            
            if (actionMenu != null && actionMenu.dragging && actionMenu.touching) {
                actionMenu.onDrag(x, y);
                return;
            }
            
            if (this.brightnessBar != null && this.brightnessBar.pressed && this.brightnessBar.dragging) {
                BrightnessPopup.warmUp();
                return;
            }
            
            if (bidMenu != null && bidMenu.dragging && bidMenu.touching) {
                bidMenu.onDrag(x, y);
                return;
            }
            
            if (this.confirmPopup != null && this.confirmPopup.dragging && this.confirmPopup.touching) {
                this.confirmPopup.onDrag(x, y);
                return;
            }
            
            if (messageBox.dragging && messageBox.touching) {
                messageBox.onDrag(x, y);
                return;
            }
            
            // In full screen with a divider drag active, the move is posted to the touch handler
            // with the milliseconds since lastTickTime.
            if (fullScreen && dragMode > 0) {
                Layout layout = new Layout();
                layout.flags = 1;
                layout.left = x;
                layout.top = y;
                layout.index = (int)(System.currentTimeMillis() - lastTickTime);
                TT365.touchHandler.post(layout);
            } else if (!autoPlay3 || !aiPlayer.disabled) {
                if (autoPlay3 && cardBoardOther.touching) {
                    cardBoardOther.onTouchMove(x, y);
                    return;
                }
                if (chatPanel2.touching && (fullScreen || drawMode == 1)) {
                    chatPanel2.onTouchMove(x, y);
                    return;
                }
                if (bidPanel.touching && fullScreen) {
                    bidPanel.onTouchMove(x, y);
                    return;
                }

                // A waiting touch becomes a confirmed drag only after it moves vertically by at
                // least one line height. Smaller moves are dropped.
                if (isWaiting) {
                    if (!confirmFlag) {
                        int dx = y > touchStartY ? y - touchStartY : touchStartY - y;
                        int dx2 = x > touchStartX ? x - touchStartX : touchStartX - x;
                        if (dx < BaseView.lineHeight) {
                            return;
                        }
                        confirmFlag = true;
                    }
                    Layout layout = new Layout();
                    layout.flags = 1;
                    layout.left = x;
                    layout.top = y;
                    layout.index = (int)(System.currentTimeMillis() - lastTickTime);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    @Override
    public final void onRelease(Layout layout) {
        // Apply a divider drag. The neighbouring areas are rebuilt from dragRect so they stay next
        // to each other. For example, if centerArea moves to top 300 with height 20, chatArea
        // starts at 320, and with screenHeight 800 its height is 480.
        if (dragging) {
            if (dragMode == 1) {
                if (dragRect.top != centerArea.top) {
                    centerArea.set(dragRect);
                    tableArea.height = centerArea.top - tableArea.top;
                    layoutDirty2 = true;
                    chatArea.top = centerArea.top + centerArea.height;
                    chatArea.height = screenHeight - chatArea.top;
                    
                    this.chatPanel2.bounds.top = chatArea.top;
                    this.chatPanel2.bounds.height = this.chatArea.height - topRect.height;
                    
                    bottomArea.top = chatArea.top;
                    bottomArea.height = rightArea.top - chatArea.top;
                    
                }
            } else if (dragMode == 2) {
                if (dragRect.left != chatArea.left) {
                    chatArea.set(dragRect);
                    this.chatPanel2.bounds.width = chatArea.left - this.chatPanel2.bounds.left;
                    topRect.width = this.chatPanel2.bounds.width;
                    this.chatPanel2.viewWidth = this.chatPanel2.bounds.width;
                    
                    bottomArea.left = chatArea.left + chatArea.width;
                    bottomArea.width = screenWidth - bottomArea.left;
                    rightArea.left = bottomArea.left;
                    rightArea.width = bottomArea.width;
                }
            }
        } else if (dragMode == 1) {
            if (dragRect.left != centerArea.left) {
                centerArea.set(dragRect);
                tableArea.width = centerArea.left - tableArea.left;
                layoutDirty2 = true;
                chatArea.left = centerArea.left + centerArea.width;
                chatArea.width = screenWidth - chatArea.left;
                rightArea.left = chatArea.left;
                rightArea.width = chatArea.width;
                bottomArea.left = chatArea.left;
                bottomArea.width = chatArea.width;
                
                this.chatPanel2.bounds.left = chatArea.left;
                this.chatPanel2.bounds.width = this.chatArea.width;
                this.chatPanel2.viewWidth = this.chatPanel2.bounds.width;
                
                this.topRect.left = chatArea.left;
                this.topRect.width = chatArea.width;
            }
        } else if (dragMode == 2
                && dragRect.top != chatArea.top) {
            chatArea.set(dragRect);

            bottomArea.height = chatArea.top - bottomArea.top;
            
            this.chatPanel2.bounds.top = chatArea.top + chatArea.height;
            this.chatPanel2.bounds.height = topRect.top - this.chatPanel2.bounds.top;
        }

        // Clear the drag state and lay out the hand and buttons again, whether or not the divider
        // moved.
        dragMode = -1;
        dragDirX = -1;
        layoutHand();
        layoutButtons();
        this.setEnabled(true);
        this.setVisible(true);
    }
    
    public final void addBlocked(String name) {
        if (name != null && blockedNames != null) {
            boolean found = false;
            for (int i = 0; i < blockedNames.size(); i++) {
                String s = (String)blockedNames.get(i);
                if (s != null && s.equals(name)) {
                    found = true;
                }
            }            
            // Adds a name only if it is not already listed, so the list holds no duplicates. A
            // null name or a null list is ignored.
            if (!found) blockedNames.add(name);
        }
    }
    
    @Override
    public final void setEnabled(boolean enabled) {
        // Hiding the view in split draw mode marks autoSwitched.
        if ((this.drawMode == 1 || this.fullScreen)) {
            if (!this.fullScreen) this.autoSwitched = true;
        }
        if (TT365.mainView == TT365.surfaceView && TT365.mainView.keyboardShown) TT365.mainView.hideKeyboard();
        // Save the typed chat text before the keyboard callback is cleared, so it is not lost. In
        // split mode or full screen this happens even when enabled is false.
        if (this.drawMode == 1 || this.fullScreen || enabled) {
            chatInput = TT365.inputField2.getText().toString();
            if (chatInput == null) chatInput = "";
            TT365.keyboardCallback = null;
            TT365.mainView.setState("TT_InputE2", "N");
        }
    }
    
    public final void applyScores(byte[] data) {
        if (data == null || data.length < 7) {
            return;
        }
        synchronized (this) {
            // Byte 0 is skipped. The 4-byte ints at offsets 1, 5 and 9 are the three score
            // changes, and those at 13, 17 and 21 are the totals. Each int is narrowed to a short.
            int nextPos = 1;
            
            for (int i = 0; i < 3; i++) {
                scoreDelta[i] = (short)ByteCodec.decodeInt(data, nextPos);
                nextPos += 4;
            }
            
            // 往表里复制 3 个分数
            for (int i = 0; i < 3; i++) {
                scoreTable[0][i] = (short)ByteCodec.decodeInt(data, nextPos);
                nextPos += 4;
            }
            // roundCount is 0 when seat 0's total is nonzero, and -1 otherwise.
            if (scoreTable[0][0] != 0) {
                roundCount = 0;
            } else {
                roundCount = -1;
            }
        }
    }
    
    public final void onServerMessage(byte[] payload, boolean boardLoaded) {
        try {
            if (payload == null || payload.length < 2) return;
            bidState = 0;
            cardDealer2.loadCards(payload);
            // The deal animation runs only for a seated player whose board is loaded, whose view
            // is not suspended and has no overlay, and whose table is ready and playing. Otherwise
            // the state below is set without animating.
            if (!autoPlay && boardLoaded && !TT365.mainView.suspended && !TT365View.hasOverlay() && isReady() && isPlaying()) {
                // Close any open menu, popup or drag and leave the split draw mode so the
                // animation is visible. autoSwitched records that drawMode was forced to 0 so it
                // can be restored after the deal.
                if (autoPlay3 || !fullScreen && drawMode == 1 || bidMenu != null && bidMenu.dragging || confirmPopup != null && confirmPopup.dragging || brightnessBar != null && brightnessBar.pressed || actionMenu != null && actionMenu.dragging || messageBox.dragging) {
                    if (this.autoPlay3) this.autoPlay3 = false;
                    if (!fullScreen && drawMode == 1) {
                        drawMode = 0;
                        this.autoSwitched = true;
                    }
                    if (this.bidMenu != null && this.bidMenu.dragging) this.bidMenu.dragging = false;
                    if (this.confirmPopup != null && this.confirmPopup.dragging) this.confirmPopup.dragging = false;
                    if (this.brightnessBar != null && this.brightnessBar.pressed) this.brightnessBar.pressed = false;
                    if (this.actionMenu != null && this.actionMenu.dragging) this.actionMenu.dragging = false;
                    if (messageBox.dragging) messageBox.dragging = false;
                    TT365.isCurrentMark((Resettable) this);
                }
                baseScore = 0;
                // Random order in which the 17 cards are shown during the deal animation
                cardIds = new int[17];
                int orig[] = new int[17];
                for (int i = 0; i < orig.length; i++) {
                    orig[i] = i;
                }
                Random random = new Random();
                int total = 17;
                int idx = 0;
                while (total > 0) {
                    int rv = random.nextInt();
                    if (rv < 0) rv = - rv;
                    int rnd = rv % total;
                    cardIds[idx] = orig[rnd];
                    for (int i = rnd; i < total - 1; i++) {
                        orig[i] = orig[i + 1];
                    }
                    --total;
                    idx++;
                }
                // busy stays true for the whole deal animation, so setPosition ignores ordinary
                // touch moves during it. The loop shows one more card every 200 ms: 17 frames take
                // 3.4 s, plus a 300 ms pause, about 3.7 s on the calling thread.
                busy = true;
                try {
                    while (baseScore < cardIds.length) {
                        ++baseScore;
                        paintFrame(true);
                        Thread.sleep(200L);
                    }
                    Thread.sleep(300L);
                } catch (Throwable t) {
                }
                busy = false;
                // Restore the split draw mode only if it was switched off for this deal.
                if (!this.fullScreen && this.autoSwitched) {
                    drawMode = 1;
                    this.autoSwitched = false;
                }
            }
            setCountdown(17);
            phase = 2;
            bidValues[0] = bidValues[1] = bidValues[2] = 0;
            previousSeat = currentSeat;
            // The seat named by landlordFlag takes the first turn. Only a seated player (not
            // autoPlay) in that seat gets the bid level and bidState 2.
            currentSeat = cardDealer2.landlordFlag;
            if (cardDealer2.landlordFlag == mySeat && !autoPlay) {
                updateBidLevel();
                bidState = 2;
            }
            TT365.isCurrentMark((Resettable) this);
            if (this.soundEnabled) {
                // The start sound plays only when the session has no pending messages.
                if (this.cardData.socketThread.session.pendingCount <= 0) {
                    TT365.recordEvent(R.raw.ddz_begin);
                }
            }
        } catch (Throwable t) {
        }
    }
        
    @Override
    public final void update() {
        // Closing the audience dialog hides the view and marks it for redraw.
        audienceDialog = null;
        this.setVisible(false);
        TT365.isCurrentMark((Resettable) this);
    }
    
    @Override
    public final void reset() {
        boolean avatarLoaded = false;
        ArrayList batch = null;
        for (int i = 0; i < 3; i++) {
            if (friendList[i] != null && friendList[i].timestamp > 0L) {
                long ts = friendList[i].timestamp;
                File avatarFile = new File(TT365.dirCacheA, ts + ".ttjpg");
                boolean isThumb = false;
                if (!avatarFile.exists()) {
                    avatarFile = new File(TT365.dirCacheG, ts + ".ttjpg");
                    isThumb = true;
                }
                // Request the avatar again when no file is cached, or when only the dirCacheG copy
                // exists and it is older than TT365.lastTickTime.
                if (!avatarFile.exists() || isThumb && avatarFile.lastModified() < TT365.lastTickTime) {
                    if (batch == null) batch = new ArrayList();
                    TimedText entry = new TimedText();
                    entry.text = friendList[i].title;
                    entry.time = friendList[i].timestamp;
                    batch.add(entry);
                }
                // Only empty avatar slots are loaded here, so avatars already shown are kept.
                if (avatars[i] == null && avatarFile.exists()) {
                    avatars[i] = FrameCursor.load(avatarFile);
                    avatarLoaded = true;
                }
            }
        }
        // Redraw only if a new avatar was loaded.
        if (avatarLoaded) {
            TT365.isCurrentMark((Resettable) this);
        }
        
        if (batch != null) {
            // lastLoadTime records when this fetch batch started.
            lastLoadTime = System.currentTimeMillis();
            ServerSyncThread thread = new ServerSyncThread(batch);
            thread.listener = this;
            thread.start();
        }
    }
}
