package com.tt365;

import com.tt365.chat.OptionDialog;
import com.tt365.chat.detail.DetailScreen;
import com.tt365.chat.frame.ChatPanel;
import com.tt365.chat.frame.EffectLayer;
import com.tt365.chat.frame.GameEvent;
import com.tt365.chat.frame.panel.AnimationLayer;
import com.tt365.capture.TabListener;
import com.tt365.chat.profile.ProfileScreen;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.dialog.MenuListener;
import com.tt365.widget.ScrollableList;
import com.tt365.editor.FileCallback;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;

import java.io.File;

/**
 * Board screen that takes touch moves, divider drags, file results and seat updates. Seat arrays
 * in cells are indexed by group and then by slot, and -1 in targets marks an empty seat.
 */
public final class BoardView extends ChatLayout implements FileCallback, ToolbarListener, Refreshable, Resettable, Listener, QiPuListener, MenuListener, ItemClickListener, ListActionListener, TabListener, GameEvent, ScrollListener, PanelListener {
    public static BitmapHolder[][] cachedTiles;
    public static BitmapHolder activeTile;
    public static int dialogMode;
    public static int popupMode;
    /**
     * First two payload bytes of a type 58 request. sendInputText resets it to -1 after any
     * non-empty text.
     */
    public short lastCellRow;
    public byte pendingFlag;

    /**
     * Seats per group. setSlot and clearSlot index targets, counts, levels and flags with slots 0
     * to slotCount - 1.
     */
    public int slotCount = 3;
    /**
     * Starts at -1. setSlot stores here the group of the seat taken by this user's own id.
     */
    public short slotIndex = -1;
    public byte slotStatus = 1;

    public int groupsPerRow = 2;
    /**
     * -1 means no hovered seat. setSlot clears it when the hovered seat is filled.
     */
    public short hoverGroup = -1;
    public byte hoverSlot = 0;
    public int boardOffsetY = 5;

    public int clickCount = 0;
    public int dragStartY = 0;
    public boolean awaitingReply = false;
    public boolean pendingMove = false;
    public int moveCount = 0;
    public long eventStartTime = 0L;

    public short defaultLevel = 2;
    public ItemSlot[] cells = new ItemSlot[0];
    public StartButton actionButton = null;
    public Packet outgoingMessage = null;
    public boolean needsRedraw = false;

    public ScrollableList mainMenu = null;

    public Rect2 boardRect = new Rect2();
    public Rect2 leftPanelRect = new Rect2();

    public Rect2 hudBounds = new Rect2();
    public Rect2 bottomArea = new Rect2();
    public Rect2 dealerArea = new Rect2();
    public Rect2 bottomRect = new Rect2();
    public Rect2 dragRect = new Rect2();
    /**
     * -1 means no divider drag. finishDrag handles 1, 2 and 3 and always resets it to -1.
     */
    public int dragMode = -1;
    public boolean dragEnabled = false;
    public int dragLineY = -1;

    public int panelMode = -1;
    public GridTable leftPanelHandler = null;
    public boolean boardInitialized = true;
    public boolean awaiting = false;
    public int mode = 1;
    public ModalDialog activeDialog = null;
    public ImagePopup activePopup = null;
    public ChatScreen chatScreen = null;
    public Rect2 dirtyRect = new Rect2();
    public boolean chatPanelShown = false;
    public Room gameState = null;
    public boolean gameFlag = false;
    public String customBackgroundName = null;
    public boolean backgroundDirty = true;
    public int anchorX = 0;
    public int anchorY = 0;
    public ScrollableList backgroundMenu = null;
    public BrightnessPopup brightnessSlider = null;
    public ScrollableList brightnessMenu = null;
    public boolean layoutDone = false;
    public boolean touchLocked = false;
    public Rect2 hitRect = new Rect2();
    public ChatWindow chatWindow = null;
    public ActionPanel actionPanel = null;
    public String inputText = "";
    public OptionDialog optionDialog = null;
    public DetailScreen detailScreen = null;
    public ProfileScreen profileScreen = null;
    public ChatPanel activeLayer = null;
    public Rect2 dirtyRect2 = new Rect2();
    public ActionList actionList = null;
    public ChatPanel channel = null;
    public EffectLayer effectLayer = null;
    public ScrollableList primaryOverlay = null;
    public ScrollableList secondaryOverlay = null;
    public AnimationLayer animationLayer = null;
    public Button popupButton = null;


    /**
     * Does nothing if there is no stored packet or userId is null. Empty text shows a message and
     * keeps lastCellRow and the stored packet. Text bytes use the platform default charset.
     */
    public final void sendInputText(String userId, int sessionIdentifier) {
        if (null != outgoingMessage && null != userId) {
            if (userId.length() <= 0) {
                TT365.mainView
                        .showMessage("操作失败！密码不能为空！");
                return;
            } else {
                // 58: build the request from both ids; 59: forward the stored packet with the text appended
                if (outgoingMessage.type == 58) {
                    // Type 58 payload is row (2 bytes), selfId (2), pendingFlag (1), text length
                    // (1), then the text. For 3 text bytes the payload is 9 bytes.
                    byte[] sourceBuf = ByteCodec.encodeShort(lastCellRow);
                    byte[] targetBuf = ByteCodec
                            .encodeShort(gameState.selfId);
                    byte[] bData = userId.getBytes();

                    outgoingMessage.payload = new byte[bData.length + 6];

                    System.arraycopy(sourceBuf, 0,
                            outgoingMessage.payload, 0, 2);
                    System.arraycopy(targetBuf, 0,
                            outgoingMessage.payload, 2, 2);
                    outgoingMessage.payload[4] = pendingFlag;
                    // The length is a single byte. Text over 127 bytes stores a negative value,
                    // and over 255 the stored length no longer matches the bytes copied.
                    outgoingMessage.payload[5] = (byte) bData.length;
                    System.arraycopy(bData, 0,
                            outgoingMessage.payload, 6, bData.length);
                    gameState.onPacket(outgoingMessage);
                }
                else if (outgoingMessage.type == 59) {
                    byte[] bData = userId.getBytes();
                    Packet packet = new Packet();
                    // For type 59, the first byte of the stored payload becomes the type of the
                    // forwarded packet, and the stored packet stays unchanged.
                    packet.type = outgoingMessage.payload[0];

                    // The first byte is dropped and one length byte is added, so the size is
                    // stored length plus text length. With 5 stored bytes and 3 text bytes this
                    // gives 4 shifted bytes, 1 length byte and 3 text bytes, 8 in all.
                    packet.payload = new byte[outgoingMessage.payload.length
                            + bData.length];

                    System.arraycopy(outgoingMessage.payload, 1,
                            packet.payload, 0,
                            outgoingMessage.payload.length - 1);
                    int index = outgoingMessage.payload.length - 1;
                    packet.payload[index + 0] = (byte) bData.length;
                    System.arraycopy(bData, 0, packet.payload, index + 1,
                            bData.length);

                    gameState.onPacket(packet);

                }
                // Runs for any non-empty text, including types other than 58 and 59.
                // outgoingMessage itself is not cleared.
                lastCellRow = -1;
            }
        }
    }

    @Override
    public final void showPopup(String text, int x, int y, int width,
                                int height, boolean focus) {
        popupButton = new Button(0);
        popupButton.text = text;
        popupButton.setBounds(x, y, width, height);
        popupButton.redraw();
    }

    @Override
    public final void onFileReady(String fileDirName, File sourceFile) {
        if (sourceFile.exists()) {
            File file = null;
            File desFile = new File(TT365.downloadDir, fileDirName);
            if (desFile.exists()) {
                try {
                    String bgName = "";
                    String postFix = "";
                    String regex = ".";
                    // indexOf matches the literal ".", not a regex. The split is at the first dot,
                    // so "a.b.jpg" gives name "a" and extension "b.jpg".
                    int boxIndex = fileDirName.indexOf(regex);
                    if (boxIndex != -1) {
                        postFix = fileDirName.substring(boxIndex + 1);
                        bgName = fileDirName.substring(0, boxIndex);
                    } else {
                        bgName = fileDirName;
                    }
                    // find the first free name of the form name_N.ext
                    int i = 2;
                    String newBgName = "";
                    while (true) {
                        // With "bg.jpg" taken, this tries "bg_2.jpg", then "bg_3.jpg", and so on
                        // until a name is free.
                        newBgName = bgName + "_" + i;

                        if (!postFix.equals("")) {
                            newBgName += "." + postFix;
                        }

                        File file2 = new File(TT365.downloadDir, newBgName);
                        if (!file2.exists()) {
                            file = file2;
                            break;
                        }

                        i++;
                    }
                    fileDirName = newBgName;

                } catch (Throwable e) {
                    file = desFile;
                }
            } else {
                file = desFile;
            }

            // A failed copy returns before the source is deleted and before the background
            // switches, so the current background stays.
            try {
                file.createNewFile();

                FileUtil.copyFile(sourceFile, file);

            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }

            // A failed delete is ignored because the copy is already in place.
            try {
                sourceFile.delete();
            } catch (Throwable e) {
            }

            customBackgroundName = fileDirName;

            // Clears the anchor and layout flags so the next draw lays out the new background from
            // scratch.
            anchorX = 0;
            anchorY = 0;
            layoutDone = false;
            backgroundDirty = true;
            // Keeps the menu length equal to backgroundNames once the new file is listed.
            if (null != backgroundMenu
                    && backgroundMenu.itemCount != TT365.backgroundNames.length) {
                backgroundMenu.itemCount = TT365.backgroundNames.length;
            }
            if (null != brightnessSlider) {
                if (brightnessSlider.visible) {
                    brightnessSlider.visible = false;
                }
            }
            TT365.mainView.selectedIndex = 0;
            TT365.mainView.refresh();

        }
    }

    @Override
    public final void setMode(short type) {
    }

    @Override
    public final void setVisible(boolean show) {


        // Nothing is shown while a dialog or popup mode is active or while chatWindow or
        // actionPanel covers the screen.
        if (mode == dialogMode || mode == popupMode) {
            return;
        }

        if (null != chatWindow && chatWindow.shown) {
            return;
        }
        if (null != actionPanel && actionPanel.shown) {
            return;
        }

        if (1 == panelMode) {
            awaiting = true;
        }
        // awaiting is one-shot and is cleared here. It is set by panelMode 1 or by setEnabled.
        if (awaiting || gameState.splitView) {
            awaiting = false;
            // Split view keeps its own panelMode, and only the single-panel layout switches to
            // panel 1.
            if (!(gameState.splitView)) {
                panelMode = 1;
            }
            if (show) {
                TT365.mainView.refresh();
            }
            if (gameState.textChat) {
                layoutButtons();
                // Pairs with setEnabled: that method saves inputText and sends "N", and this
                // restores the text and sends "Y" with the chat id.
                TT365.configHolder.set(hitRect);
                TT365.bannerText = inputText;
                TT365.keyboardCallback = null;
                TT365.mainView.sendCommand("TT_InputE2",
                        "Y" + InputIds.CHAT);
            }
        }
        // Channel and active layer are redrawn whenever the panel is on screen, even when the
        // branch above was skipped.
        if (gameState.splitView || 1 == panelMode) {
            if (!(gameState.textChat) && null != channel) {
                channel.onShow();
                channel.scheduleRedraw();
            }
            if (null != activeLayer) {
                activeLayer.scheduleRedraw();
            }
        }
    }

    /**
     * uInfo must hold exactly {user id, group, slot}. Out-of-range group or slot, or user id 0, is
     * ignored.
     */
    public final void clearSlot(short[] uInfo) {

        try {
            if (null == uInfo || uInfo.length != 3) {
                return;
            }
            if (uInfo[1] < 0 || uInfo[1] > (gameState.groupCount - 1)) {
                return;
            } else if (uInfo[2] < 0 || uInfo[2] > (slotCount - 1)) {
                return;
            }
            if (uInfo[0] == 0) {
                return;
            }
            synchronized (this) {
                // A seat that is already empty returns without calling releaseSlotPair.
                if (cells[uInfo[1]].targets[uInfo[2]] == -1) {
                    return;
                }
                cells[uInfo[1]].targets[uInfo[2]] = -1;
                cells[uInfo[1]].counts[uInfo[2]] = 0;
                clampScroll(uInfo[1]);
            }

            // A failure while removing the player's page does not stop releaseSlotPair below.
            try {
                Player userInfo = gameState
                        .findInfoById(uInfo[0]);
                if (null != userInfo) {
                    Player.removePage(userInfo, uInfo[1]);
                }
            } catch (Throwable e) {
            }

            releaseSlotPair(uInfo[1], -1);
        } catch (Throwable e) {
        }

    }

    /**
     * uInfo is {user id, group, slot}, and extra elements are ignored. Only the group is
     * range-checked here. A bad slot throws, and the outer catch prints it.
     */
    public final void setSlot(short[] uInfo, int type, byte status) {

        if (null == uInfo) {
            return;
        }
        if (uInfo.length < 3) {
            return;
        }
        try {
            if (uInfo[1] < 0 || uInfo[1] > (gameState.groupCount - 1)) {
                return;
            }
            boolean updated = false;
            synchronized (this) {
                if (hoverGroup == uInfo[1] && hoverSlot == uInfo[2]) {
                    hoverGroup = -1;
                }
                // Type 0 always takes the seat. Other types only fill a seat that is still empty,
                // but counts is updated either way.
                if (type == 0) {
                    cells[uInfo[1]].targets[uInfo[2]] = uInfo[0];
                } else {
                    if (cells[uInfo[1]].targets[uInfo[2]] == -1) {
                        cells[uInfo[1]].targets[uInfo[2]] = uInfo[0];
                    }
                }
                // counts holds type + 1, so type 0 stores 1 and type 1 stores 2. clearSlot writes
                // 0, so non-zero means occupied.
                cells[uInfo[1]].counts[uInfo[2]] = (byte) (type + 1);
                clampScroll(uInfo[1]);

                Player userInfo = null;
                try {
                    userInfo = gameState
                            .findInfoById(uInfo[0]);
                    if (null == userInfo) {
                        // An unknown id is reported as gone only when the screen is 480 or more in
                        // either dimension. Otherwise the passed status is stored as the level.
                        if (ChatLayout.screenWidth >= 480
                                || ChatLayout.screenHeight >= 480) {
                            gameState.onUserLeft(uInfo[0]);
                        }
                    }

                    if (null != userInfo) {

                        cells[uInfo[1]].levels[uInfo[2]] = userInfo.status;

                        if (null != userInfo.author
                                && userInfo.author.equals("PC")) {
                            cells[uInfo[1]].flags[uInfo[2]] = true;
                        } else {
                            cells[uInfo[1]].flags[uInfo[2]] = false;
                        }

                        Player.addPage(userInfo, uInfo[1],
                                (byte) uInfo[2]);
                    } else {
                        cells[uInfo[1]].levels[uInfo[2]] = status;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (gameState.textChat) {
                    // a user sits in one seat only: clear the other seats holding the same id
                    try {
                        for (int i = 0; i < cells.length; i++) {
                            for (int j = 0; j < slotCount; j++) {
                                // Skips the seat just set, so only other seats holding the same id
                                // are cleared.
                                if (i == uInfo[1] && j == uInfo[2]) {

                                } else {
                                    if (cells[i].targets[j] == uInfo[0]) {
                                        cells[i].targets[j] = -1;
                                        cells[i].counts[j] = 0;
                                        // Pages are removed only for other groups, because this
                                        // group's page was just added above.
                                        if (i != uInfo[1]) {
                                            Player.removePage(userInfo,
                                                    (short) i);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                    }
                }

                // When the seat belongs to this user, the group, slot and game status follow it. A
                // type 0 seat also selects actionButton.
                if (uInfo[0] == gameState.selfId) {
                    slotIndex = uInfo[1];
                    slotStatus = (byte) uInfo[2];
                    gameState.status = (byte) uInfo[2];
                    if (0 == type) {
                        actionButton.selected = true;
                    }
                    needsRedraw = true;
                    refreshFocus(false);
                }
            }

            // A cleared duplicate needs a full mark of this view. Otherwise only this group's pair
            // is released.
            if (updated) {
                TT365
                        .isCurrentMark((Resettable) this);
            } else {
                releaseSlotPair(uInfo[1], -1);
            }

            // The bottom item or box is updated only in the single-panel layout when no panel is
            // open.
            if (!(gameState.splitView) && panelMode <= 0) {
                if (currentScreen == mainScreen) {
                    if (isReady()) {
                        bottomItem.update();
                    }
                } else if (isReady()) {
                    bottomBox.update();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void release2() {
        animationLayer = null;

        TT365
                .isCurrentMark((Resettable) this);
    }

    @Override
    public final void setPosition(int x, int y) {
        try {
            if (touchLocked) {
                return;
            }
            if (mode == dialogMode) {

                if (null != activeDialog) {
                    activeDialog.onTouchMove(x, y);
                }

            } else if (mode == popupMode) {
                if (null != activePopup) {
                    ImagePopup popup = activePopup;
                    try {
                        // Popup drags start only with the toolbar collapsed, no side button
                        // pressed and a touch in progress.
                        if (!popup.toolbar.expanded && !popup.leftButton.pressed
                                && !popup.rightButton.pressed && popup.touching) {
                            // start dragging only after moving past the threshold
                            if (!popup.dragging) {
                                int dis;
                                if (y > popup.lastY) {
                                    dis = y - popup.lastY;
                                } else {
                                    dis = popup.lastY - y;
                                }
                                int move = 0;
                                if (x > popup.lastX) {
                                    move = popup.lastX - x;
                                } else {
                                    move = x - popup.lastX;
                                }
                                // Only vertical distance counts. With lineHeight 20, a 19 px move
                                // is swallowed and a 20 px move starts the drag.
                                if (dis < ChatLayout.lineHeight) {
                                    return;
                                }
                                popup.dragging = true;
                                // Clearing the selection and tapPending below stops the release
                                // from acting as a tap on an item.
                                popup.selectedIndex = -1;
                            }
                            popup.lastX = x;
                            popup.lastY = y;
                            Layout info = new Layout();
                            info.action = 1;
                            info.x = x;
                            info.y = y;
                            // Milliseconds since the touch began, narrowed to int.
                            info.time = (int) (System.currentTimeMillis() - popup.touchStartTime);
                            TT365.connectionThread.enqueue(info);
                            popup.tapPending = false;
                        }
                    } catch (Throwable e) {
                    }
                }
            } else if (null != chatWindow && chatWindow.shown) {
                chatWindow.setPosition(x, y);
            } else if (null != actionPanel && actionPanel.shown) {
                actionPanel.setPosition(x, y);
            } else if (null != optionDialog && !(optionDialog.closed)) {
                optionDialog.onTouchMove(x, y);
            } else if (null != detailScreen && !(detailScreen.closed)) {
                detailScreen.onTouchMove(x, y);
            } else if (null != profileScreen && !profileScreen.closed) {
                profileScreen.onTouchMove(x, y);
            } else if (null != primaryOverlay && primaryOverlay.touching) {
                primaryOverlay.onTouchMove(x, y);
            } else if (null != secondaryOverlay && secondaryOverlay.touching) {
                secondaryOverlay.onTouchMove(x, y);
            } else if (null != effectLayer && effectLayer.active) {
                effectLayer.onTouchMove(x, y);
            } else if (null != animationLayer && animationLayer.active) {
                animationLayer.onTouchMove(x, y);
            } else if (null != activeLayer && null != activeLayer.topList
                    && activeLayer.topList.visible && activeLayer.topList.touching) {
                activeLayer.topList.onTouchMove(x, y);
            } else if (null != activeLayer && null != activeLayer.bottomList
                    && activeLayer.bottomList.visible && activeLayer.bottomList.touching) {
                activeLayer.bottomList.onTouchMove(x, y);
            } else if (null != channel && null != channel.topList
                    && channel.topList.visible && channel.topList.touching) {
                channel.topList.onTouchMove(x, y);
            } else if (null != channel && null != channel.bottomList
                    && channel.bottomList.visible && channel.bottomList.touching) {
                channel.bottomList.onTouchMove(x, y);
            } else if (null != brightnessMenu && brightnessMenu.visible
                    && brightnessMenu.touching) {
                brightnessMenu.onTouchMove(x, y);
            } else if (null != brightnessSlider
                    && brightnessSlider.visible && brightnessSlider.touching) {
                // The slider gets no coordinates here, only warmUp.
                BrightnessPopup.warmUp();
            } else if (null != backgroundMenu && backgroundMenu.visible
                    && backgroundMenu.touching) {
                backgroundMenu.onTouchMove(x, y);
            } else if (mainMenu.visible && mainMenu.touching) {
                mainMenu.onTouchMove(x, y);
            } else if (gameState.splitView && dragMode > 0) {
                Layout info = new Layout();

                info.action = 1;
                info.x = x;
                info.y = y;
                info.time = (int) (System.currentTimeMillis() - eventStartTime);
                TT365.dividerHandler.enqueue(info);
            } else if (gameState.textChat && chatScreen.shown
                    && (gameState.splitView || panelMode == 1)) {
                chatScreen.onTouchMove(x, y);
            } else if (!gameState.textChat && chatPanelShown
                    && (gameState.splitView || panelMode == 1)) {
                // Mode 3 is the divider inside the chat panel, which also goes to dividerHandler.
                if (dragMode == 3) {
                    Layout info = new Layout();

                    info.action = 1;
                    info.x = x;
                    info.y = y;
                    info.time = (int) (System.currentTimeMillis() - eventStartTime);
                    TT365.dividerHandler.enqueue(info);
                } else {
                    // Only one child gets the move, checked in the order action list, active
                    // layer, channel.
                    if (actionList.dragging) {
                        actionList.onTouchMove(x, y);
                    } else if (activeLayer.dragging) {
                        activeLayer.onTouchMove(x, y);
                    } else if (channel.dragging) {
                        channel.onTouchMove(x, y);
                    }
                }
            } else if (leftPanelHandler.shown
                    && (gameState.splitView || panelMode == 2)) {
                leftPanelHandler.onTouchMove(x, y);
            } else if (awaitingReply) {
                if (pendingMove) {
                } else {
                    int dis;
                    if (y > dragStartY) {
                        dis = y - dragStartY;
                    } else {
                        dis = dragStartY - y;
                    }
                    int move = 0;
                    if (x > clickCount) {
                        move = clickCount - x;
                    } else {
                        move = x - clickCount;
                    }
                    if (dis < ChatLayout.lineHeight) {
                        return;
                    }
                    pendingMove = true;
                }
                clickCount = x;
                dragStartY = y;
                Layout info = new Layout();
                info.action = 1;
                info.x = x;
                info.y = y;
                info.time = (int) (System.currentTimeMillis() - eventStartTime);
                TT365.connectionThread.enqueue(info);
                gameFlag = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void finishDrag(Layout info) {

        if (dragMode == 3) {
            // Example: dirtyRect y 100, h 300, divider y 200, h 10 gives activeLayer height 100
            // and actionList y 210. With list height 40, channel gets y 250 and height 150.
            if (dragRect.y != dirtyRect2.y) {
                dirtyRect2.set(dragRect);
                activeLayer.bounds.height = dirtyRect2.y - dirtyRect.y;
                actionList.bounds.y = dirtyRect2.y + dirtyRect2.height;
                channel.bounds.y = actionList.bounds.y
                        + actionList.bounds.height;
                channel.bounds.height = dirtyRect.y + dirtyRect.height
                        - channel.bounds.y;
            }
        } else {
            // dragEnabled means the stacked layout, where mode 1 moves the horizontal divider
            // under the board and mode 2 the vertical divider between the lower panels.
            if (dragEnabled) {
                if (dragMode == 1) {
                    if (dragRect.y != dealerArea.y) {
                        dealerArea.set(dragRect);
                        boardRect.height = dealerArea.y
                                - boardRect.y;
                        boardInitialized = true;
                        bottomRect.y = dealerArea.y
                                + dealerArea.height;
                        bottomRect.height = screenHeight
                                - bottomRect.y;
                        dirtyRect.y = bottomRect.y;
                        if (gameState.textChat) {
                            dirtyRect.height = bottomRect.height
                                    - bottomArea.height;
                        } else {
                            dirtyRect.height = bottomRect.height;
                            activeLayer.bounds.y = dirtyRect.y;
                            // Lower blocks are only pushed down to stay below the one above, never
                            // pulled back up.
                            if (activeLayer.bounds.y > dirtyRect2.y) {
                                dirtyRect2.y = activeLayer.bounds.y;
                            }
                            activeLayer.bounds.height = dirtyRect2.y
                                    - activeLayer.bounds.y;
                            if (dirtyRect2.y + dirtyRect2.height > actionList.bounds.y) {
                                actionList.bounds.y = dirtyRect2.y
                                        + dirtyRect2.height;
                            }
                            if (actionList.bounds.y
                                    + actionList.bounds.height > channel.bounds.y) {
                                channel.bounds.y = actionList.bounds.y
                                        + actionList.bounds.height;
                                channel.bounds.height = dirtyRect.y
                                        + dirtyRect.height
                                        - channel.bounds.y;
                            }
                        }
                        leftPanelRect.y = bottomRect.y;
                        leftPanelRect.height = hudBounds.y
                                - bottomRect.y;
                    }
                }
                else if (dragMode == 2) {
                    if (dragRect.x != bottomRect.x) {
                        bottomRect.set(dragRect);
                        dirtyRect.width = bottomRect.x
                                - dirtyRect.x;
                        if (gameState.textChat) {
                            bottomArea.width = dirtyRect.width;
                            chatScreen.panelWidth = dirtyRect.width;
                        } else {
                            activeLayer.bounds.width = dirtyRect.width;
                            dirtyRect2.width = dirtyRect.width;
                            actionList.bounds.width = dirtyRect.width;
                            channel.bounds.width = dirtyRect.width;
                        }
                        leftPanelRect.x = bottomRect.x
                                + bottomRect.width;
                        leftPanelRect.width = screenWidth
                                - leftPanelRect.x;
                        hudBounds.x = leftPanelRect.x;
                        hudBounds.width = leftPanelRect.width;

                    }
                }
            } else {
                // Side-by-side layout, where mode 1 moves the vertical divider beside the board
                // and mode 2 the horizontal divider on the right side.
                if (dragMode == 1) {
                    if (dragRect.x != dealerArea.x) {
                        dealerArea.set(dragRect);
                        boardRect.width = dealerArea.x - boardRect.x;
                        boardInitialized = true;
                        bottomRect.x = dealerArea.x + dealerArea.width;
                        bottomRect.width = screenWidth - bottomRect.x;

                        leftPanelRect.x = bottomRect.x;
                        leftPanelRect.width = bottomRect.width;

                        hudBounds.x = leftPanelRect.x;
                        hudBounds.width = leftPanelRect.width;

                        dirtyRect.x = bottomRect.x;
                        dirtyRect.width = bottomRect.width;

                        if (gameState.textChat) {
                            chatScreen.panelWidth = dirtyRect.width;
                            bottomArea.x = bottomRect.x;
                            bottomArea.width = bottomRect.width;
                        } else {
                            activeLayer.bounds.width = dirtyRect.width;
                            dirtyRect2.width = dirtyRect.width;
                            actionList.bounds.width = dirtyRect.width;
                            channel.bounds.width = dirtyRect.width;
                        }
                    }
                } else if (dragMode == 2) {
                    if (dragRect.y != bottomRect.y) {
                        bottomRect.set(dragRect);
                        leftPanelRect.height = bottomRect.y
                                - leftPanelRect.y;
                        dirtyRect.y = bottomRect.y
                                + bottomRect.height;
                        if (gameState.textChat) {
                            dirtyRect.height = bottomArea.y
                                    - dirtyRect.y;
                        } else {
                            dirtyRect.height = screenHeight
                                    - dirtyRect.y;
                            activeLayer.bounds.y = dirtyRect.y;
                            if (activeLayer.bounds.y > dirtyRect2.y) {
                                dirtyRect2.y = activeLayer.bounds.y;
                            }
                            activeLayer.bounds.height = dirtyRect2.y
                                    - activeLayer.bounds.y;
                            if (dirtyRect2.y + dirtyRect2.height > actionList.bounds.y) {
                                actionList.bounds.y = dirtyRect2.y
                                        + dirtyRect2.height;
                            }
                            if (actionList.bounds.y
                                    + actionList.bounds.height > channel.bounds.y) {
                                channel.bounds.y = actionList.bounds.y
                                        + actionList.bounds.height;
                                channel.bounds.height = dirtyRect.y
                                        + dirtyRect.height
                                        - channel.bounds.y;
                            }
                        }
                    }
                }
            }
        }

        // The mode is saved first because setEnabled and setVisible below must run with dragMode
        // already -1.
        int dragmod_bak = dragMode;
        dragLineY = -1;
        dragMode = -1;

        if (dragmod_bak == 3) {
            if (isReady()) {
                refreshPanel();
            }
        } else {
            if (gameState.textChat) {
                chatScreen.bounds.set(dirtyRect);
            }
            drawPanelContents();
            if (gameState.textChat) {
                layoutButtons();
            }
            // Hiding and then showing again re-lays out the panels and reopens text input with the
            // saved text.
            setEnabled(true);
            setVisible(false);
            TT365
                    .isCurrentMark((Resettable) this);
        }
    }

    @Override
    public final void setEnabled(boolean refresh) {

        // Equal to panelMode 1 without split view. Split view does not need awaiting, because
        // setVisible checks splitView itself.
        if ((1 == panelMode || gameState.splitView) && !gameState.splitView) {
            awaiting = true;
        }

        if (null != TT365.surfaceView && TT365.surfaceView.shown) {
            TT365.mainView.closePopup();
        }
        // refresh forces the text to be saved even when no panel is open.
        if (gameState.textChat
                && (panelMode == 1 || gameState.splitView
                || refresh)) {
            inputText = TT365.inputField2
                    .getText().toString();
            // Keeps inputText non-null for the banner set in setVisible.
            if (null == inputText) {
                inputText = "";
            }
            TT365.keyboardCallback = null;
            TT365.mainView.sendCommand("TT_InputE2",
                    "N");
        }
        // Stops the channel and layer timers while the panel is hidden. setVisible restarts the
        // channel with onShow.
        if (null != channel) {
            channel.onHide();
            channel.cancelTimer();
        }
        if (null != activeLayer) {
            activeLayer.cancelTimer();
        }
    }
}
