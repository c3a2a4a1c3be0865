package com.tt365.game2;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.util.Log;

import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.FileCacheItem;
import com.tt365.GridTable;
import com.tt365.LayoutPanel;
import com.tt365.Packet;
import com.tt365.Refreshable;
import com.tt365.RoundButton;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.editor.EditorSession;
import com.tt365.editor.FileCallback;
import com.tt365.game2.chess.ChessOverlay;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.ArrayList;

public final class GameScreen extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable {
    public int offsetX;
    public int offsetY;
    public int boardPixelWidth;
    private byte[][] board;
    public int boardPixelHeight;
    public short[][] captureCounts;
    public byte[][] cardFlags;
    public AppContext connection;
    public int cellSize = 22;
    public int boardPadding = 10;
    public int count = 0;
    public int stepCount = 0;
    public int highlightIndex = 0;
    public int boardSize = 19;
    private int lastRow = -1;
    private int lastCol = -1;
    public int dianStage = 0;
    public int currentTurn = -1;
    public byte currentPlayer = 0;
    boolean[] sideFlags = new boolean[2];
    public boolean finished = false;
    public boolean playing = false;
    public ArrayList blockedNames = new ArrayList<>();
    public boolean active = true;
    public byte activePlayer = -1;
    public byte lastActive = -1;
    int[] blackScores = new int[2];
    int[] groupSizes = new int[2];
    int[] bidTotals = new int[2];
    public int focusRow = -1;
    public int focusCol = -1;
    int chainLength = 0;
    boolean busyLoading = false;
    int[] elapsedMs = new int[2];
    int[] lastSums = new int[2];
    int historyIndex = 0;
    long lastMoveTime = 0L;
    CellView dialog = null;
    CellView[] infoSprite = new CellView[1];
    int menuIndex = -1;
    boolean[] chainReady = new boolean[6];
    public ScrollableList clock = null;
    public FrameCursor[] avatars = new FrameCursor[2];
    public HitBox[] cardBounds = new HitBox[2];
    public int pressedCard = -1;
    public int selectedCard = -1;
    public BitmapHolder backgroundImage = null;
    public boolean sfxOn = true;
    public ImageInfo boardSource = null;
    public ImageInfo pieceSource = null;
    public Frame bottomArea = new Frame();
    public boolean canMove = false;
    public boolean isHorizontal = false;
    public int dragMode = -1;
    public GridTable boardView = null;
    public boolean layoutDirty = true;
    public FileCacheItem panelView = null;
    public short initialState = 0;
    public ScrollableList menuList;
    public BrightnessPopup brightnessPopup;
    public ScrollableList optionList;
    public EditorSession editorSession;
    public ScrollableList actionList;
    public int dl;
    public boolean swallowRelease;
    public BitmapHolder background;
    public ChessOverlay overlay;
    public GameEngine banner;
    public ChatInputPanel chatOverlay;
    public ContactListView contactList;
    public int chatState;
    public AlertDialog confirmDialog;
    public String subjectText;
    public boolean timeoutPending;
    public boolean compactMode;
    public ArgbColor buttonRectA;
    public ArgbColor buttonRectB;
    public ArgbColor buttonRectC;
    public ArgbColor buttonRectD;
    public boolean backgroundLoaded;
    public ProfileEditor aboutScreen;
    public WeiboPage chatPanel;
    public PhotoAlbumView emojiPanel;
    public ChatInputEditor inputEditor;
    public ChatInputEditor styleEditor;
    public StyleBar boardLayout;
    public ScrollableList fontList;
    public ScrollableList levelSelectPanel;
    public TabBar effect;
    public RoundButton leftButton;
    public RoundButton minusButton;
    public double cellScale;
    public int boardOriginX;
    public int boardOriginY;
    public boolean dragActive;
    public boolean dragConfirmed;
    public long dragStartTime;
    public boolean replayMode;
    public boolean asyncBusy;
    public CellView[] buttons;
    public int activePointer;
    public SavedGame playback;
    public int moveCount;
    public int movePosition;

    @Override
    public final void onTouchUp(int n, int n2) {
        try {
            int mustCancel = 1;
            int hitIndex = -1;
            int index = 0;
            // In replay mode the release is resolved only against the replay buttons, and every
            // other handler below is skipped. The pressed button is cleared and redrawn before
            // hit-testing, so it never stays drawn as pressed, even when the finger slides off.
            if (replayMode && this.activePointer != -1) {
                int activePointer = this.activePointer;
                this.activePointer = -1;
                buttons[activePointer].disabled = false;
                if (isReady()) {
                    buttons[activePointer].drawToSurface();
                }
                for (; index < buttons.length; index++) {
                    if (buttons[index].containsPoint(n, n2)) {
                        hitIndex = index;
                        break;
                    }
                }
                // A button acts only when the release lands on the same button that took the
                // press. Releasing over another button or over empty space does nothing.
                if (hitIndex == activePointer) {
                    // The last button always closes this panel, whatever the number of buttons.
                    // Buttons 0 to 4 keep fixed meanings, so new buttons must go before the last
                    // slot.
                    if (hitIndex == buttons.length - 1) {
                        try {
                            TT365View.removePanelByListener((LayoutPanel) this);
                            TT365.mainView.refresh();
                            return;
                        } catch (Throwable t) {
                            t.printStackTrace();
                            return;
                        }
                    }
                    if (hitIndex == 0) {
                        if (playback != null && playback.moves != null) {
                            System.out.println("next, currpos=" + movePosition);
                            // This steps forward one recorded move, only while movePosition is
                            // below moveCount. Buttons 1 to 3 are disabled during the step, and
                            // movePosition advances only after the move has been shown.
                            if (movePosition < moveCount) {
                                buttons[1].enabled = false;
                                buttons[2].enabled = false;
                                buttons[3].enabled = false;
                                showMenu(playback.moves[movePosition].x, playback.moves[movePosition].y, true);
                                movePosition++;
                                updateTimerSlots(false);
                                TT365.requestRedraw((LayoutPanel) this);
                                return;
                            }
                        }
                        return;
                    }
                    if (hitIndex == 1) {
                        redoMoves();
                        return;
                    }
                    if (hitIndex == 2) {
                        undoMove();
                        return;
                    }
                    if (hitIndex == 3) {
                        // The flag is read under the object lock and copied to a local variable,
                        // so the check uses one consistent value. Restart runs only when the flag
                        // is set.
                        boolean asyncBusy;
                        synchronized (this) {
                            asyncBusy = this.asyncBusy;
                        }
                        if (asyncBusy) {
                            restart();
                            resetClocks(false);
                            movePosition = 0;
                            updateTimerSlots(false);
                            TT365.requestRedraw((LayoutPanel) this);
                        }
                        return;
                    }
                    if (hitIndex == 4) {
                        // Adding 2 mod 3 steps backwards through 0, 2, 1: 0 becomes 2, 2 becomes
                        // 1, and 1 becomes 0.
                        highlightIndex = (highlightIndex + 2) % 3;
                        TT365.requestRedraw((LayoutPanel) this);
                        return;
                    }
                }
                return;
            }
            // Release handlers are tried in priority order, overlays and open lists first, and
            // only the first matching branch gets the event. Moving a branch changes which widget
            // receives a release when several are active.
            if (this.overlay != null && this.overlay.showing) {
                ChessOverlay overlay = this.overlay;
                overlay.running = false;
                if (overlay.dragState == 1) {
                    Layout layout = new Layout();
                    layout.flags = 2;
                    layout.left = n;
                    layout.top = n2;
                    layout.index = (int) (System.currentTimeMillis() - overlay.startTime);
                    TT365.touchHandler.dispatch(layout);
                } else if (overlay.leftPanel.resizeMode) {
                    overlay.leftPanel.onTouchUp(n, n2);
                } else if (overlay.rightPanel.visible) {
                    overlay.rightPanel.onTouchUp(n, n2);
                } else if (overlay.controller.busy) {
                    overlay.controller.onRelease(n, n2);
                }
            } else if (banner != null) {
                banner.onTouchUp(n, n2);
            } else if (chatOverlay != null) {
                chatOverlay.onRelease(n, n2);
            } else if (aboutScreen != null && !aboutScreen.destroyed) {
                aboutScreen.onTouchUp(n, n2);
            } else if (chatPanel != null && !chatPanel.closed) {
                chatPanel.onTouchUp(n, n2);
            } else if (emojiPanel != null && !emojiPanel.closed) {
                emojiPanel.onTouchUp(n, n2);
            } else if (contactList != null) {
                contactList.onTouchUp(n, n2);
            } else if (fontList != null && fontList.touching) {
                fontList.onRelease(n, n2);
            } else if (levelSelectPanel != null && levelSelectPanel.touching) {
                levelSelectPanel.onRelease(n, n2);
            } else if (boardLayout != null && boardLayout.pressed) {
                boardLayout.onRelease(n, n2);
            } else if (effect != null && effect.pressed) {
                effect.onRelease(n, n2);
            } else if (inputEditor != null && inputEditor.primaryList != null && inputEditor.primaryList.visible && inputEditor.primaryList.pressed) {
                inputEditor.primaryList.onRelease(n, n2);
            } else if (inputEditor != null && inputEditor.secondaryList != null && inputEditor.secondaryList.visible && inputEditor.secondaryList.pressed) {
                inputEditor.secondaryList.onRelease(n, n2);
            } else if (styleEditor != null && styleEditor.primaryList != null && styleEditor.primaryList.visible && styleEditor.primaryList.pressed) {
                styleEditor.primaryList.onRelease(n, n2);
            } else if (styleEditor != null && styleEditor.secondaryList != null && styleEditor.secondaryList.visible && styleEditor.secondaryList.pressed) {
                styleEditor.secondaryList.onRelease(n, n2);
            } else if (swallowRelease) {
                swallowRelease = false;
            } else if (TT365.contextMenu.pending) {
                TT365.contextMenu.pending = false;
                if (TT365.contextMenu.handleTouch(n, n2)) {
                    TT365.processNextOp((Refreshable) this);
                } else {
                    release();
                }
            } else if (TT365.inputPanel.showing) {
                TT365.inputPanel.onTouchUp(n, n2);
            } else if (optionList != null && optionList.dragging && optionList.touching) {
                optionList.onRelease(n, n2);
            } else if (brightnessPopup != null && brightnessPopup.visible && brightnessPopup.pressed) {
                brightnessPopup.onTouchUp(n, n2);
            } else if (menuList != null && menuList.dragging && menuList.touching) {
                menuList.onRelease(n, n2);
            } else if (actionList != null && actionList.dragging && actionList.touching) {
                actionList.onRelease(n, n2);
            } else if (clock != null && clock.dragging && clock.touching) {
                clock.onRelease(n, n2);
            } else if (dialog != null && dialog.visible && dialog.disabled) {
                // For the buttons below, the pressed state is always cleared and redrawn. The
                // action runs only if the release is still inside the widget.
                dialog.disabled = false;
                if (isReady()) {
                    dialog.drawToSurface();
                }
                if (dialog.containsPoint(n, n2)) {
                    dialog.visible = false;
                    TT365.requestRedraw((LayoutPanel) this);
                    sendWaitNotice(false);
                }
            } else if (minusButton != null && minusButton.visible && minusButton.pressed) {
                minusButton.pressed = false;
                if (isReady()) {
                    minusButton.drawToSurface();
                }
                // Zooming out divides by 1.25 only while cellScale is above 0.9. From 1.0 that
                // gives one step to 0.8, and then it stops.
                if (minusButton.containsPoint(n, n2) && cellScale > 0.9) {
                    cellScale /= 1.25;
                    layoutDirty = true;
                    TT365.mainView.stage = 0;
                    TT365.requestRedraw((LayoutPanel) this);
                }
            } else if (leftButton != null && leftButton.visible && leftButton.pressed) {
                leftButton.pressed = false;
                if (isReady()) {
                    leftButton.drawToSurface();
                }
                // Zooming in multiplies by 1.25 while the scaled cell is smaller than two line
                // heights. With cellSize 22 and lineHeight 20: 22 becomes 27.5, then 34.4, then
                // 43.0, and after that it stops.
                if (leftButton.containsPoint(n, n2) && cellSize * cellScale < ChatLayout.lineHeight + ChatLayout.lineHeight) {
                    cellScale *= 1.25;
                    layoutDirty = true;
                    TT365.mainView.stage = 0;
                    TT365.requestRedraw((LayoutPanel) this);
                }
            } else if (topBox != null && topBox.disabled && chatState <= 0 && !compactMode) {
                if (topBox.disabled) {
                    topBox.disabled = false;
                    if (isReady()) {
                        topBox.drawToSurface();
                    }
                } else {
                    index = -1;
                }
                if (index == onTouchDownIndex(n, n2)) {
                    showPopupAt(moveType);
                }
            } else if (compactMode && dragMode > 0) {
                Layout layout = new Layout();
                layout.flags = 2;
                layout.left = n;
                layout.top = n2;
                TT365.touchHandler.dispatch(layout);
            } else if (canMove && (compactMode || chatState == 1)) {
                sendMove(n, n2);
            } else if (boardView != null && boardView.tracking && compactMode) {
                boardView.onTouchUp(n, n2);
            } else if (dragActive && dragConfirmed) {
                Layout layout = new Layout();
                layout.flags = 2;
                layout.left = n;
                layout.top = n2;
                layout.index = (int) (System.currentTimeMillis() - dragStartTime);
                TT365.touchHandler.dispatch(layout);
            } else if (this.menuIndex != -1 && compactMode) {
                infoSprite[this.menuIndex].disabled = false;
                if (isReady()) {
                    infoSprite[this.menuIndex].drawToSurface();
                }
                int menuIndex = this.menuIndex;
                this.menuIndex = -1;
                if (menuIndex == 0) {
                    int areaTop = bottomArea.top;
                    int menuY = !isHorizontal ? infoSprite[menuIndex].top + infoSprite[menuIndex].height + 1 : areaTop;
                    int menuX = infoSprite[menuIndex].left;
                    showMenu(infoSprite[menuIndex].width / 2 + menuX, menuY, !isHorizontal ? true : index != 0);
                    clock.redraw();
                }
            } else if (focusRow != -1 && focusCol != -1) {
                if (!replayMode && !replayMode && focusRow != -1 && focusCol != -1) {
                    if (!finished && playing) {
                        synchronized (this) {
                            // A placement is allowed in stage 0 only on this player's own turn, in
                            // stage 2 only when currentTurn equals this player, and never in
                            // stages 1 or 3. Any other case only re-lays the top box.
                            if ((this.currentPlayer == activePlayer || dianStage != 0) && dianStage != 1 && dianStage != 3 && (dianStage != 2 || currentTurn == this.currentPlayer)) {
                                mustCancel = 0;
                            }
                        }
                        if (mustCancel != 0) {
                            layoutTopBox();
                        } else {
                            // This turns screen pixels into a cell index. With origin 0, offset 0,
                            // padding 10 and cellSize 22, x = 120 gives (120-10)/22 = 5. Integer
                            // division truncates toward zero, so a touch up to one cell left of or
                            // above the padding also gives 0.
                            int cellX = (n - boardOriginX - this.offsetX - boardPadding) / cellSize;
                            int cellY = (n2 - boardOriginY - this.offsetY - boardPadding) / cellSize;
                            if (cellX >= 0 && cellX <= boardSize - 1 && cellY >= 0 && cellY <= boardSize - 1) {
                                // the board is drawn rotated for player 0
                                if (this.currentPlayer == 0) {
                                    // This mirrors both axes. On a 19-line board, index 3 becomes
                                    // 15, so focusRow and focusCol are compared in board
                                    // coordinates.
                                    cellY = boardSize - 1 - cellY;
                                    cellX = boardSize - 1 - cellX;
                                }
                                // A stone is sent only when the release lands on the cell already
                                // held in focusRow/focusCol. A release on any other cell just
                                // re-lays the top box.
                                if (focusRow == cellX && focusCol == cellY) {
                                    synchronized (this) {
                                        if (dianStage == 0) {
                                            if (board[cellX][cellY] != 0) {
                                                return;
                                            }
                                            // In stage 0 an occupied cell is ignored. A repeat on
                                            // the last played point is refused when isKoMove
                                            // reports it for this player.
                                            if (cellX == lastRow && cellY == lastCol && isKoMove(this.currentPlayer)) {
                                                System.out.println("?, 6, return");
                                                return;
                                            }
                                        }
                                    }
                                    if (dianStage == 0) {
                                        if (activePlayer == this.currentPlayer) {
                                            long currentTimeMillis = System.currentTimeMillis();
                                            synchronized (this) {
                                                // activePlayer is set to -1 under the lock before
                                                // anything is sent. The activePlayer ==
                                                // currentPlayer check then fails for later taps, so
                                                // only one move packet goes out until activePlayer
                                                // is set again.
                                                lastActive = activePlayer;
                                                activePlayer = -1;
                                                // Once chainLength - 1 reaches groupSizes[1], the
                                                // bid total is reset to blackScores[1], and the time
                                                // sum and chain length return to 0. In that case
                                                // historyIndex is 0, so nothing is added.
                                                if (busyLoading && chainLength - 1 >= groupSizes[1]) {
                                                    bidTotals[this.currentPlayer] = blackScores[1];
                                                    historyIndex = 0;
                                                    lastSums[this.currentPlayer] = 0;
                                                    elapsedMs[this.currentPlayer] = 0;
                                                    chainLength = 0;
                                                } else if (currentTimeMillis > lastMoveTime) {
                                                    historyIndex = (int) (currentTimeMillis - lastMoveTime);
                                                } else {
                                                    historyIndex = 100;
                                                }
                                                lastSums[this.currentPlayer] += historyIndex;
                                                elapsedMs[this.currentPlayer] = lastSums[this.currentPlayer];
                                                chainReady[0] = false;
                                                chainReady[1] = false;
                                            }
                                            // move packet: table id, player, x, y, bid total, elapsed time, chain length
                                            Packet packet = new Packet();
                                            packet.type = 77;
                                            // Byte layout: 0-1 initialState, 2 player, 3 focusRow,
                                            // 4 focusCol, 5-8 bidTotals, 9-12 lastSums, 13-14
                                            // chainLength. The row and column are narrowed to
                                            // bytes.
                                            byte[] payload = new byte[15];
                                            System.arraycopy(ByteCodec.encodeShort(initialState), 0, payload, 0, 2);
                                            payload[2] = this.currentPlayer;
                                            payload[3] = (byte) focusRow;
                                            payload[4] = (byte) focusCol;
                                            byte[] encodeInt = ByteCodec.encodeInt(bidTotals[this.currentPlayer]);
                                            byte[] encodeInt2 = ByteCodec.encodeInt(lastSums[this.currentPlayer]);
                                            System.arraycopy(encodeInt, 0, payload, 5, 4);
                                            System.arraycopy(encodeInt2, 0, payload, 9, 4);
                                            System.arraycopy(ByteCodec.encodeShort(chainLength), 0, payload, 13, 2);
                                            packet.payload = payload;
                                            // The same packet object is queued locally and then
                                            // sent. Its payload must not be changed after this
                                            // point.
                                            queueEvent(packet);
                                            connection.sendPacket(packet);
                                        }
                                    } else if (cardFlags[cellX][cellY] != 0) {
                                        if (cardFlags[cellX][cellY] > 4) {
                                            cardFlags[cellX][cellY] -= 4;
                                        } else {
                                            cardFlags[cellX][cellY] += 4;
                                        }
                                        TT365.requestRedraw((LayoutPanel) this);
                                    }
                                } else {
                                    layoutTopBox();
                                }
                            } else {
                                layoutTopBox();
                            }
                        }
                    } else {
                        System.out.println("?, 1, return");
                        layoutTopBox();
                    }
                }
            } else if (this.pressedCard != -1) {
                // The card press is cleared first. A card is selected only if the release is
                // inside the bounds of the card that was pressed.
                int pressedCard = this.pressedCard;
                this.pressedCard = -1;
                if (cardBounds[pressedCard].contains(n, n2)) {
                    selectedCard = pressedCard;
                    onValueSelected(n, n2);
                }
                TT365.requestRedraw((LayoutPanel) this);
            }
        } catch (Throwable t) {
            // Any throwable from touch handling is printed and dropped, so one failing handler
            // does not break later touch events.
            t.printStackTrace();
        }
    }

    public final void removeBlockedName(String s) {
        // Null input is ignored, and only the first matching name is removed.
        if (s != null && blockedNames != null) {
            for (int i = 0; i < blockedNames.size(); i++) {
                String str = (String) blockedNames.get(i);
                if (str != null && str.equals(s)) {
                    blockedNames.remove(i);
                    return;
                }
            }
        }
    }

    @Override
    public final boolean confirm(boolean b) {
        boolean applyStyle = false;
        // This returns whether the style was applied. The view is invalidated only when it was
        // applied and the argument is true.
        if (styleEditor != null && styleEditor.styleEnabled) {
            applyStyle = styleEditor.applyStyle(TT365.fontSettings);
            if (applyStyle && b) {
                styleEditor.invalidateView();
            }
        }
        return applyStyle;
    }

    @Override
    public final BitmapHolder[] getPanels() {
        // Tool icons load lazily when slot 0 is empty. They are returned in the order 1, 0, 2.
        if (ChatFrame.toolIcons[0] == null) {
            ChatFrame.loadToolIcons();
        }
        return new BitmapHolder[]{ChatFrame.toolIcons[1], ChatFrame.toolIcons[0], ChatFrame.toolIcons[2]};
    }

    @Override
    public final int getValue() {
        // dl 0, 1 and 2 pick A, B and C. Any other value, negatives included, picks D.
        return dl == 0 ? buttonRectA.getArgb() : dl == 1 ? buttonRectB.getArgb() : dl == 2 ? buttonRectC.getArgb() : buttonRectD.getArgb();
    }

    @Override
    public final void dispose() {
        // The flag makes this run once, and later calls do nothing. Each close is wrapped
        // separately, so one failure does not stop the remaining resources from being released.
        if (!backgroundLoaded) {
            backgroundLoaded = true;
            BitmapHolder.recycle(backgroundImage);
            backgroundImage = null;
            if (boardSource != null) {
                AnimatedImage.recycleFrames(boardSource.frames);
                boardSource.frames = null;
                AnimatedImage.recycleFrames(boardSource.hoverFrames);
                boardSource.hoverFrames = null;
                boardSource = null;
            }
            if (pieceSource != null) {
                AnimatedImage.recycleFrames(pieceSource.frames);
                pieceSource.frames = null;
                AnimatedImage.recycleFrames(pieceSource.hoverFrames);
                pieceSource.hoverFrames = null;
                pieceSource = null;
            }
            if (editorSession != null) {
                try {
                    editorSession.close();
                } catch (Throwable t) {}
                editorSession = null;
            }
            BitmapHolder.recycle(background);
            background = null;
            if (overlay != null) {
                try {
                    overlay.destroy();
                } catch (Throwable t) {}
                overlay = null;
            }
            if (confirmDialog != null) {
                try {
                    confirmDialog.dismiss();
                } catch (Throwable t) {}
                confirmDialog = null;
            }
            if (contactList != null) {
                try {
                    contactList.close();
                } catch (Throwable t) {}
                contactList = null;
            }
            // This loop assumes both avatar slots exist. avatars is created with length 2.
            for (int i = 0; i < 2; i++) {
                FrameCursor.release(avatars[i]);
            }
            if (leftButton != null) {
                leftButton.recycle();
            }
            if (minusButton != null) {
                minusButton.recycle();
            }
            if (inputEditor != null) {
                inputEditor.destroy();
            }
            if (styleEditor != null) {
                styleEditor.destroy();
            }
        }
    }

    public final void showConfirmPrompt(String subjectText) {
        Log.i("KKK", "showAG2, param=" + subjectText);
        this.subjectText = subjectText;
        // Only text containing ":" opens a dialog. The part before the first colon picks the
        // action. A null argument throws here.
        int index = subjectText.indexOf(":");
        if (index != -1) {
            String action = subjectText.substring(0, index);
            String message = "";
            // For "Save" the message names the cache file. If building it throws, the exception
            // text is shown as the message instead.
            if (action.equals("Save")) {
                try {
                    message = "将把本局棋保存为：" + panelView.cacheFile.getName() + "，确定保存吗？";
                } catch (Throwable t) {
                    message = "ex2=" + t.toString();
                }
            } else if (action.equals("MeDM") || action.equals("HeDM")) {
                message = subjectText.substring(index + 1);
            }
            AlertDialog alert = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage(message)
                    .setPositiveButton("同意", new SaveOrMenuListener(this, action)).setNegativeButton("放弃", new ModeSelectListener(this, action))
                    .create();
            // The dialog cannot be dismissed by an outside touch or by cancel. Only the two
            // buttons or the key listener close it.
            alert.setCanceledOnTouchOutside(false);
            alert.setCancelable(false);
            alert.setOnKeyListener(new ExitKeyListener(this));
            alert.show();
        }
    }

    public final void setSfxEnabled(boolean sfxOn) {
        this.sfxOn = sfxOn;
        // A failure to save is ignored, and the new value stays in effect for this session.
        try {
            saveIntSettings();
        } catch (Throwable t) {}
    }

    @Override
    public final void onBack() {
        int labelIndex = 0;
        // The font list is built on first use. After that, only its checks are reset to the
        // current font. In both cases at most the first matching label is checked.
        if (fontList == null) {
            fontList = new ScrollableList(1, ChatLayout.lineHeight, 0);
            fontList.checkable = true;
            String[] labels = {"sans", "serif", "monospace"};
            fontList.labels = labels;
            boolean[] checked = new boolean[3];
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].equals(TT365.fontSettings.fontName)) {
                    checked[i] = true;
                    break;
                }
            }
            fontList.checked = checked;
            fontList.listener = this;
        } else {
            for (int j = 0; j < fontList.checked.length; j++) {
                fontList.checked[j] = false;
            }
            for (int k = 0; k < fontList.labels.length; k++) {
                if (fontList.labels[k].equals(TT365.fontSettings.fontName)) {
                    fontList.checked[k] = true;
                    break;
                }
            }
        }
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        fontList.setRowHeight(rowHeight);
        // With lineHeight 20, the row is 40 and three labels give 40*3+5 = 125 pixels of height.
        int listHeight = rowHeight * fontList.labels.length + 5;
        int top = boardLayout.bounds.bottom - listHeight;
        int width = boardLayout.items[0].width;
        int left = boardLayout.items[0].x;
        Paint smallPaint = ChatLayout.smallPaint;
        for (; labelIndex < fontList.labels.length; labelIndex++) {
            // The width grows to fit the widest label. With lineHeight 20, smallLineHeight 15 and
            // a 60-pixel label, that is 20+20+12+60 = 112.
            int needed = ChatLayout.lineHeight + 20 + ChatLayout.smallLineHeight * 4 / 5 + (int) smallPaint.measureText(fontList.labels[labelIndex]);
            if (width < needed) {
                width = needed;
            }
        }
        // The list opens upward from the bottom of boardLayout. If that would rise above
        // minMenuTop, the top is clamped and the height shrinks to fit.
        if (top < TT365.minMenuTop) {
            top = TT365.minMenuTop;
            listHeight = boardLayout.bounds.bottom - top;
        }
        fontList.setBounds(left, top, width, listHeight);
        fontList.dragging = true;
        fontList.redraw();
    }

    public final void handleTimeout(boolean b) {
        // In compact mode the pending flag is always cleared, and the redraw is skipped if the
        // screen is not ready. Otherwise a busy screen keeps the timeout pending for later.
        if (compactMode) {
            timeoutPending = false;
            if (TT365.surfaceView != null) {
                if (b) {
                    TT365.requestRedraw((LayoutPanel) this);
                } else if (isReady() && !hasDialogs() && (TT365.mainView.frameCounter >= TT365.mainView.maxFrames || TT365.mainView.frameCounter >= TT365.mainView.minFrames)) {
                    if (TT365.mainView.stage < 3) {
                        TT365.mainView.refresh();
                    } else {
                        drawFrame();
                        flushTimers();
                    }
                }
            }
        } else {
            timeoutPending = false;
            if (isReady() && !hasDialogs()) {
                chatState = 1;
                if (TT365.surfaceView != null) {
                    if (b) {
                        TT365.requestRedraw((LayoutPanel) this);
                    } else if (TT365.mainView.frameCounter >= TT365.mainView.maxFrames || TT365.mainView.frameCounter >= TT365.mainView.minFrames) {
                        if (TT365.mainView.stage < 3) {
                            TT365.mainView.refresh();
                        } else {
                            drawFrame();
                            flushTimers();
                        }
                    }
                }
            } else {
                timeoutPending = true;
            }
        }
    }

    @Override
    public final boolean isFinished() {
        // Back handling closes the first open layer in this order. It returns false when nothing
        // was open, so the caller can handle back itself.
        boolean handled = true;
        if (consumeFlags()) {
            setVisible(false);
            TT365.mainView.refresh();
        } else if (chatState > 0) {
            chatState = -1;
            TT365.mainView.refresh();
        } else if (overlay != null && overlay.showing) {
            overlay.showing = false;
            overlay.destroy();
            overlay = null;
            setVisible(false);
            TT365.mainView.refresh();
        } else if (banner != null) {
            banner = null;
            setVisible(false);
            TT365.mainView.refresh();
        } else if (chatOverlay != null) {
            chatOverlay = null;
            setVisible(false);
            TT365.mainView.refresh();
        } else if (contactList != null) {
            contactList = null;
            setVisible(false);
            TT365.mainView.refresh();
        } else {
            handled = false;
        }
        return handled;
    }

    public final void sendWaitNotice(boolean b) {
        if (b) {
            TT365.mainView.postEventWithLevel("请稍等", "等待对手开始", TT365View.waitType);
        }
        // The notice is shown only when the argument is true, but the packet is always sent.
        // Payload: 0-1 initialState, 2-3 playerId, 4 player.
        Packet packet = new Packet();
        packet.type = 25;
        packet.payload = new byte[5];
        System.arraycopy(ByteCodec.encodeShort(initialState), 0, packet.payload, 0, 2);
        System.arraycopy(ByteCodec.encodeShort(connection.playerId), 0, packet.payload, 2, 2);
        packet.payload[4] = this.currentPlayer;
        connection.sendPacket(packet);
    }
}
