package com.tt365;
import android.util.Log;

import com.tt365.editor.FileCallback;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.util.BitmapHolder;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.MenuListener;
import com.tt365.widget.PopupListener;
import com.tt365.widget.ScrollableList;

/**
 * Board screen that routes touch presses and layout changes to whichever panel, overlay, button or
 * board cell currently owns them.
 */
public final class BoardView extends ChatLayout implements FileCallback, ToolbarListener, LeftPanel, Screen, RightPanel, BoardListener, MenuListener, PopupListener, SelectionListener, TabListener, PanelHost, TouchListener, PanelListener {
    /**
     * Compared with currentMode in setSize. modeBoard is tested first, so if both hold the same
     * value the modeDrag branch is never reached.
     */
    public static int modeBoard;
    public static int modeDrag;

    /**
     * The frame arrays and each cell's targets array must have at least slotCount entries, because
     * the hit tests index them from 0 to slotCount - 1.
     */
    public int slotCount = 3;
    public byte activeSlot = 1;
    public BitmapHolder backImage = null;
    public int columnCount2 = 2;
    public short hoverGroup = -1;
    public byte hoverSlot = 0;
    public int cursorEnd = -1;
    public int focusSlot2 = -1;
    public int boardOffsetX = 15;
    public int boardOffsetY = 5;
    public int minDragCount = 5;
    public int scrollOffset3 = 0;
    public int clickCount = 0;
    public int dragStartY = 0;
    public boolean awaitingReply = false;
    public boolean needsRefresh = false;
    public int moveCount = 0;
    public long eventStartTime = 0;
    public int cardsPerColumn = 0;
    public int columnCount = 0;
    public int cellHeight = 40;
    public int cellWidth = 40;
    public short defaultLevel = 2;
    public ItemSlot[] cells = new ItemSlot[0];
    public int[] frameLeft = null;
    public int[] frameTop = null;
    public int[] cellWidths = null;
    public int[] frameHeight = null;
    public int[] altLeft = null;
    public int[] altTop = null;
    public int[] altWidth = null;
    public int[] altHeight = null;
    public StartButton actionButton = null;
    public boolean actionButtonVisible = false;
    public InfoPopup tooltip = null;
    public boolean dialogShown = false;
    public int dragStart = 0;
    public int focusSlot = -1;
    public boolean needsRedraw = false;
    public CellView[] cursorIcons = new CellView[1];
    public int activeTrayIndex = -1;
    public CellView cancelButton = null;
    public CellView sendButton = null;
    public ScrollableList mainMenu = null;
    public Rect2 boardRect = new Rect2();
    public Rect2 leftPanelRect = new Rect2();
    public Rect2 hudBounds = new Rect2();
    public Rect2 dealerArea = new Rect2();
    public Rect2 bottomRect = new Rect2();
    public Rect2 dragRect = new Rect2();
    public int dragMode = -1;
    public boolean dragEnabled = false;
    public int dragLineY = -1;
    public int dragLineX = 0;
    public int dragStartLineY = 0;
    public int panelMode = -1;
    public GridTable leftPanelHandler = null;
    public boolean firstLayout = true;
    public boolean initInfoOnLoad = true;
    public boolean awaiting = false;
    public int currentMode = 1;
    public ChatInputPanel activeDialog = null;
    public SettingsMenu activePopup = null;
    public TimerView chatScreen = null;
    public Rect2 dirtyRect = new Rect2();
    public boolean dragging = false;
    public AppBase gameState = null;
    public boolean gameFlag = false;
    public ScrollableList backgroundMenu = null;
    public BrightnessPopup brightnessSlider = null;
    public ScrollableList brightnessMenu = null;
    public boolean isPressed = false;
    public QiPuPanel chatWindow = null;
    public RankListView actionPanel = null;
    public ProfileEditor dialogA = null;
    public WeiboPage detailScreen = null;
    public PhotoAlbumView dialogC = null;
    public ChatInputEditor activeLayer = null;
    public Rect2 dirtyRect2 = new Rect2();
    public InputToolbar actionList = null;
    public ChatInputEditor channel = null;
    public StyleBar effectLayer = null;
    public ScrollableList overlayA = null;
    public ScrollableList extraOverlayB = null;
    public TabBar animationLayer = null;
    public Button overlayC = null;
    public Rect2 cancelRect = new Rect2();
    public byte pendingFlag;
    public static BitmapHolder activeTile;
    public short lastCellRow;

    /**
     * Despite its name, this handles a press at (x, y). Each branch is tried in order and the
     * first match takes the press. Modal panels come first, then overlays and menus, then the
     * board.
     */
    @Override
    public final void setSize(int x, int y) {
        // Any Throwable is logged and swallowed, so a press never propagates out. Fields already
        // changed before the throw are not rolled back.
        try {
            boolean isCurrentMark = false;
            // Both flags are cleared on every press. They are set again only when a board press
            // starts a long event below.
            needsRefresh = false;
            awaitingReply = false;
            if (currentMode == modeBoard) {
                if (activeDialog != null) {
                    activeDialog.onPress(x, y);
                }
            } else if (currentMode == modeDrag) {
                if (activePopup != null) {
                    activePopup.handlePress(x, y);
                }
            } else {
                // isPressed is cleared here and set only when the press is used to dismiss
                // something, such as the tooltip, the floating menu or pending updates.
                isPressed = false;
                if (chatWindow != null && chatWindow.busy) {
                    chatWindow.setSize(x, y);
                } else if (actionPanel != null && actionPanel.enabled) {
                    actionPanel.setSize(x, y);
                } else if (dialogA != null && !dialogA.destroyed) {
                    dialogA.setSize(x, y);
                } else if (detailScreen != null && !detailScreen.closed) {
                    detailScreen.setSize(x, y);
                } else if (dialogC != null && !dialogC.closed) {
                    dialogC.setSize(x, y);
                } else {
                    // Any press clears overlayC before the overlays are hit-tested.
                    if (overlayC != null) {
                        overlayC = null;
                        TT365.isCurrentMark((Screen) this);
                    }

                    int row;
                    if (effectLayer != null && effectLayer.bounds.containsPoint(x, y)) {
                        effectLayer.onPress(x, y);
                    } else if (overlayA != null && overlayA.contains(x, y)) {
                        overlayA.onTouchDown(x, y);
                    } else if (extraOverlayB != null && extraOverlayB.contains(x, y)) {
                        extraOverlayB.onTouchDown(x, y);
                    } else if (animationLayer != null && animationLayer.bounds.containsPoint(x, y)) {
                        animationLayer.onPress(x, y);
                    } else if (activeLayer != null && activeLayer.editMenu != null && activeLayer.editMenu.dragging && activeLayer.editMenu.contains(x, y)) {
                        activeLayer.editMenu.onTouchDown(x, y);
                    } else if (activeLayer != null && activeLayer.pasteMenu != null && activeLayer.pasteMenu.dragging && activeLayer.pasteMenu.contains(x, y)) {
                        activeLayer.pasteMenu.onTouchDown(x, y);
                    } else if (channel != null && channel.editMenu != null && channel.editMenu.dragging && channel.editMenu.contains(x, y)) {
                        channel.editMenu.onTouchDown(x, y);
                    } else if (channel != null && channel.pasteMenu != null && channel.pasteMenu.dragging && channel.pasteMenu.contains(x, y)) {
                        channel.pasteMenu.onTouchDown(x, y);
                    } else if (brightnessMenu != null && brightnessMenu.dragging && brightnessMenu.contains(x, y)) {
                        brightnessMenu.onTouchDown(x, y);
                    } else if (brightnessSlider != null && brightnessSlider.pressed && brightnessSlider.contains(x, y)) {
                        brightnessSlider.onTouchDown(x, y);
                    } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.contains(x, y)) {
                        backgroundMenu.onTouchDown(x, y);
                    } else {
                        int col;
                        if (mainMenu.dragging && mainMenu.contains(x, y)) {
                            mainMenu.onTouchDown(x, y);
                        } else if (dialogShown) {
                            if (tooltip.contains(x, y)) {
                                tooltip.handleTouch(x, y);
                            } else {
                                if (dialogShown) {
                                    tooltip.scrolled = false;
                                    dialogShown = false;
                                    refreshFocus(true);
                                }

                                isPressed = true;
                            }
                        } else if (TT365.floatingMenu.visible) {
                            if (TT365.floatingMenu.contains(x, y)) {
                                TT365.floatingMenu.onTouchDown(x, y);
                            } else {
                                TT365.floatingMenu.visible = false;
                                isPressed = true;
                                TT365.mainView.repaint();
                            }
                        } else if (checkPendingUpdates()) {
                            isPressed = true;
                            if (awaiting && !gameState.loading) {
                                setDirty(true);
                            } else {
                                TT365.isCurrentMark((Screen) this);
                            }
                        } else if (TT365.getOpenItemCount() > 0 && TT365.itemTray.contains(x, y)) {
                            TT365.itemTray.pressed = true;
                            TT365.itemTray.activate();
                        } else {
                            int slot;
                            // The loop does not stop at the first hit. If cursor icons overlap,
                            // activeTrayIndex ends on the last matching index.
                            if (gameState.loading && hudBounds.containsPoint(x, y)) {
                                for (slot = 0; slot < cursorIcons.length; ++slot) {
                                    if (cursorIcons[slot].containsPoint(x, y)) {
                                        activeTrayIndex = slot;
                                        cursorIcons[slot].disabled = true;
                                        if (isReady()) {
                                            cursorIcons[slot].drawToSurface();
                                        }
                                    }
                                }
                            } else if (y >= boardRect.top + boardRect.height && panelMode <= 0 && !gameState.loading) {
                                row = hitTest(x, y);
                                // Only hit index 0 presses the top box.
                                if (row != -1 && row == 0) {
                                    topBox.disabled = true;
                                    if (isReady()) {
                                        topBox.drawToSurface();
                                    }
                                }
                            } else if (gameState.blocked && (gameState.loading || panelMode == 1) && sendButton.containsPoint(x, y)) {
                                sendButton.disabled = true;
                                if (isReady()) {
                                    sendButton.drawToSurface();
                                }
                            } else if (!gameState.blocked && panelMode != 2 || gameState.loading || panelMode <= 0 || !cancelButton.containsPoint(x, y)) {
                                if (actionButtonVisible && actionButton.containsPoint(x, y)) {
                                    actionButton.disabled = true;
                                    if (isReady()) {
                                        actionButton.drawToSurface();
                                    }
                                } else if (leftPanelRect.containsPoint(x, y) && (gameState.loading || panelMode == 2)) {
                                    leftPanelHandler.onTouchDown(x, y);
                                } else if (gameState.loading && dealerArea.hitEdge(x, y, 1, dragEnabled)) {
                                    dragMode = 1;
                                    dragRect.set(dealerArea);
                                    // clickCount and dragStartY hold the press coordinates here,
                                    // not counts.
                                    clickCount = x;
                                    dragStartY = y;
                                    dragLineX = x;
                                    dragStartLineY = y;
                                    if (dragEnabled) {
                                        dragLineY = 2;
                                        dragStartLineY = dragRect.top + 1;
                                    } else {
                                        dragLineY = 1;
                                        dragLineX = dragRect.left + 1;
                                    }

                                    // Runs only after the drag state is recorded, so the queued
                                    // view sees a complete dragRect.
                                    TT365.isCurrentMark((Screen) this);
                                    TT365.handlerH.post(this);
                                } else if (gameState.loading && bottomRect.hitEdge(x, y, 2, dragEnabled)) {
                                    dragMode = 2;
                                    dragRect.set(bottomRect);
                                    clickCount = x;
                                    dragStartY = y;
                                    dragLineX = x;
                                    dragStartLineY = y;
                                    if (dragEnabled) {
                                        dragLineY = 1;
                                        dragLineX = dragRect.left + 1;
                                    } else {
                                        dragLineY = 2;
                                        dragStartLineY = dragRect.top + 1;
                                    }

                                    TT365.isCurrentMark((Screen) this);
                                    TT365.handlerH.post(this);
                                } else if (gameState.blocked && chatScreen.bounds.containsPoint(x, y) && (gameState.loading || panelMode == 1)) {
                                    chatScreen.onTouchDown(x, y);
                                } else if (!gameState.blocked && dirtyRect.containsPoint(x, y) && (gameState.loading || panelMode == 1)) {
                                    dragging = true;
                                    // An edge hit on dirtyRect2 starts a vertical drag (mode 3).
                                    // It takes priority over the toolbar and editors inside
                                    // dirtyRect.
                                    if (dirtyRect2.hitEdge(x, y, 3, true)) {
                                        dragMode = 3;
                                        dragRect.set(dirtyRect2);
                                        clickCount = x;
                                        dragStartY = y;
                                        dragLineX = x;
                                        dragStartLineY = y;
                                        dragLineY = 2;
                                        dragStartLineY = dragRect.top + 1;
                                        if (isReady()) {
                                            processPendingUpdates();
                                        }

                                        TT365.handlerH.post(this);
                                    } else if (actionList.bounds.containsPoint(x, y)) {
                                        actionList.onTouchDown(x, y);
                                    } else if (activeLayer.bounds.containsPoint(x, y)) {
                                        activeLayer.onTouchDown(x, y);
                                    } else if (channel.bounds.containsPoint(x, y)) {
                                        channel.onTouchDown(x, y);
                                    }
                                } else if (y < boardRect.top + boardRect.height || gameState.loading) {
                                    row = countPages(y);
                                    col = countScrolledRows(x);
                                    // Cell origin in pixels. For example, with boardRect.left 0,
                                    // cellWidth 40, col 2 and boardOffsetX 15, baseX is 95.
                                    int baseX = boardRect.left + cellWidth * col + boardOffsetX;
                                    int baseY = boardRect.top + cellHeight * row + boardOffsetY + scrollOffset3;
                                    // Row-major index. With columnCount 4, row 2 and col 1 it is
                                    // 9. It must stay below gameState.timeout, and cells must have
                                    // an entry for every such index.
                                    int cellIndex = columnCount * row + col;
                                    if (cellIndex >= 0 && cellIndex < gameState.timeout) {
                                        cursorEnd = cellIndex;
                                        // The frame arrays and cells are read under this lock.
                                        synchronized (this) {
                                            // Find the slot whose alternate frame holds the point; -1 when none does
                                            for (slot = 0; slot < slotCount; ++slot) {
                                                if (x >= altLeft[slot] + baseX && x <= altLeft[slot] + baseX + altWidth[slot] && y >= altTop[slot] + baseY && y <= altTop[slot] + baseY + altHeight[slot]) {
                                                    break;
                                                }
                                            }
                                            if (slot >= slotCount) {
                                                slot = -1;
                                            }

                                            // focusSlot2 holds the alternate-frame hit, or the
                                            // regular-frame hit when there is no alternate hit.
                                            focusSlot2 = slot;
                                            if (slot == -1) {
                                                // Fall back to the regular frames
                                                for (slot = 0; slot < slotCount; ++slot) {
                                                    if (x >= frameLeft[slot] + baseX && x <= frameLeft[slot] + baseX + cellWidths[slot] && y >= frameTop[slot] + baseY && y <= frameTop[slot] + baseY + frameHeight[slot]) {
                                                        break;
                                                    }
                                                }
                                                if (slot >= slotCount) {
                                                    slot = -1;
                                                }

                                                focusSlot2 = slot;
                                                // A regular-frame hit refocuses only when the cell
                                                // has a target for that slot.
                                                if (slot != -1 && cells[cellIndex].targets[slot] != -1) {
                                                    dragStart = row;
                                                    // Slots are numbered in reverse within a column.
                                                    // With slotCount 3, col 2 and slot 0, focusSlot is 3
                                                    // * 2 + 3 - 1 - 0 = 8.
                                                    focusSlot = slotCount * col + slotCount - 1 - slot;
                                                    needsRedraw = false;
                                                    refreshFocus(false);
                                                    isCurrentMark = true;
                                                }
                                            } else if (cells[cellIndex].targets[slot] == -1) {
                                                if (hoverGroup != cellIndex || hoverSlot != slot) {
                                                    dragStart = row;
                                                    focusSlot = slotCount * col + slotCount - 1 - slot;
                                                    needsRedraw = false;
                                                    refreshFocus(false);
                                                    isCurrentMark = true;
                                                }
                                            } else if (!dialogShown || lastCellRow != cellIndex || pendingFlag != slot) {
                                                dragStart = row;
                                                focusSlot = slotCount * col + slotCount - 1 - slot;
                                                needsRedraw = false;
                                                refreshFocus(false);
                                                isCurrentMark = true;
                                            }
                                        }

                                        // Called after the lock is released, with the hoverGroup
                                        // as it stands after refreshFocus.
                                        if (isCurrentMark) {
                                            releaseSlotPair(cellIndex, hoverGroup);
                                        }
                                    }

                                    // Recorded for every press in the board area, even when no
                                    // cell was hit.
                                    gameFlag = TT365.connectionThread.track(this);
                                    // The press is forwarded to connectionThread only when
                                    // cardsPerColumn reaches minDragCount (5 by default). It goes
                                    // as a Layout event with flags 0 and index 0, and its start
                                    // time is kept in eventStartTime.
                                    if (cardsPerColumn >= minDragCount) {
                                        clickCount = x;
                                        dragStartY = y;
                                        needsRefresh = false;
                                        awaitingReply = true;
                                        TT365.connectionThread.setState(2);
                                        eventStartTime = System.currentTimeMillis();
                                        com.tt365.util.Layout event = new com.tt365.util.Layout();
                                        event.flags = 0;
                                        event.left = x;
                                        event.top = y;
                                        event.index = 0;
                                        TT365.connectionThread.dispatch(event);
                                    }
                                }
                            } else {
                                cancelButton.disabled = true;
                                if (isReady()) {
                                    cancelButton.drawToSurface();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.i("KKK", "ex1=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Only a change in position or size has any effect, so repeated calls with the same rectangle
     * do nothing.
     */
    @Override
    public final void setBounds4(int x, int y, int width, int height) {
        if (this.cancelRect.left != x || this.cancelRect.top != y || this.cancelRect.width != width || this.cancelRect.height != height) {
            this.cancelRect.left = x;
            this.cancelRect.top = y;
            this.cancelRect.width = width;
            this.cancelRect.height = height;
            // Forces the next layout pass to recompute from scratch. It also asks any open dialog
            // or popup to lay itself out again.
            this.firstLayout = true;
            this.initInfoOnLoad = true;
            if (this.activeDialog != null) {
                this.activeDialog.needsLayout = true;
            }

            if (this.activePopup != null) {
                this.activePopup.needsLayout = true;
            }
        }
    }

}
