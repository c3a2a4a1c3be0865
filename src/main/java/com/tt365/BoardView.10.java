package com.tt365;

import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.feed.FeedQuery;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatIcons;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.Screen;
import com.tt365.core.ScreenListener;
import com.tt365.util.BitmapHolder;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.util.TouchEvent;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

/**
 * View that routes each pointer release to whichever popup, overlay, list, button or table seat
 * owns it, and repaints the table and chat panels as loading progresses.
 */
public final class BoardView extends ChatLayout
        implements ScreenListener, ToolbarListener, Refreshable, LayoutPanel, GameListener, QiPuListener, MenuListener,
                   ItemClickListener, ListActionListener, TabListener,
                   PanelHost, ScrollListener, PanelListener {

    public static BitmapHolder[][] cachedTiles;
    public static BitmapHolder activeTile;
    public static int MODE_BOARD;
    public static int MODE_DRAG;
    public static String cmdReset;
    public static String cmdPlace;
    public static String addFriendLabel;
    public static String cmdSetPassword;
    public static String cmdOpenProfile;
    public static String cmdOpenRecord;
    public static String cmdOpenDetail;
    public static String cmdMoveAll;
    public static String cancelLabel;
    public int slotCount = 3;
    /**
     * Index into cells of the selected table; -1 means none, and the action button then sends no
     * status.
     */
    public short selectedIndex = -1;
    public byte activeSlot = 1;
    public int columnCount = 0;
    public short defaultLevel = 2;
    public ItemSlot[] cells = new ItemSlot[0];
    /**
     * Table index the seat menu was opened for; -1 once the menu is closed or its entry has been
     * handled.
     */
    public short lastCellRow;
    /**
     * Seat slot within cells[lastCellRow] that the seat menu refers to.
     */
    public byte pendingFlag;
    public BitmapHolder backImage = null;
    public int gridColumns = 2;
    public int cellHeight = 40;
    public int cellWidth = 40;
    public int gridRows = 2;
    public boolean dirty = false;
    public short hoverGroup = -1;
    public byte hoverSlot = 0;
    public int cursorStart = -1;
    public int cursorEnd = -1;
    public int focusSlot = -1;
    public int boardOffsetX = 15;
    public int boardOffsetY = 5;
    public int seatOffsetY = 0;
    public int clickCount = 0;
    public boolean awaitingReply = false;
    public boolean needsRefresh = false;
    public int moveCount = 0;
    public long eventStartTime = 0L;
    /**
     * Per-slot seat rectangles, relative to a table's seat origin and indexed by slot. They must
     * hold at least slotCount entries, or the hit tests below fail.
     */
    public int[] frameLeft = null;
    public int[] frameTop = null;
    public int[] cellWidths = null;
    public int[] frameHeight = null;
    /**
     * Per-slot rectangles tried first when a release lands on a table. The frame arrays above are
     * tried only when none of these match.
     */
    public int[] altLeft = null;
    public int[] altTop = null;
    public int[] altWidth = null;
    public int[] altHeight = null;
    public StartButton actionButton = null;
    public Packet outgoingMessage = null;
    public boolean actionButtonVisible = false;
    public InfoPopup tooltip = null;
    public boolean dialogShown = false;
    public UiWidget[] cursorIcons = new UiWidget[1];
    public int activeTrayIndex = -1;
    public UiWidget cancelButton = null;
    public UiWidget sendButton = null;
    public ScrollableList mainMenu = null;
    public Rect2 boardRect = new Rect2();
    public Rect2 hudBounds = new Rect2();
    public Rect2 bottomArea = new Rect2();
    public int dragMode = -1;
    public boolean dragEnabled = false;
    public int panelMode = -1;
    public GridTable leftPanelHandler = null;
    public boolean awaiting = false;
    public int currentMode = 1;
    public ChatInputPanel activeDialog = null;
    public SettingsMenu activePopup = null;
    public MessageLogView chatScreen = null;
    public boolean dragging = false;
    public GameRoom gameState = null;
    public BitmapHolder backgroundImage = null;
    public ScrollableList backgroundMenu = null;
    public BrightnessPopup brightnessSlider = null;
    public ScrollableList brightnessMenu = null;
    public Screen dialogView = null;
    public boolean disposed = false;
    public boolean isPressed = false;
    public Rect2 hitRect = new Rect2();

    public QiPuPanel chatWindow = null;
    public RankListView actionPanel = null;
    public String inputText = "";
    public ProfileEditor profileEditor = null;
    public WeiboPage detailScreen = null;
    public PhotoAlbumView albumView = null;
    public ChatInputEditor activeLayer = null;
    public InputToolbar actionList = null;
    public ChatInputEditor channel = null;
    public StyleBar effectLayer = null;
    public ScrollableList primaryOverlay = null;
    public ScrollableList secondaryOverlay = null;
    public TabBar animationLayer = null;

    @Override
    public final void pointerReleased(int x, int y) {
        // Exactly one branch handles a release, and they are tried in priority order. A release
        // first clears a press tracked by isPressed, then goes to mode handlers, popups, open
        // screens, dragged lists, buttons, and finally the table seats. Moving a branch changes
        // which component captures the release.
        try {
            boolean proceed = true;
            if (this.isPressed) {
                this.isPressed = false;
            } else if (this.currentMode == MODE_BOARD) {
                if (this.activeDialog != null) {
                    this.activeDialog.onRelease(x, y);
                }
            } else if (this.currentMode == MODE_DRAG) {
                if (this.activePopup != null) {
                    this.activePopup.handleRelease(x, y);
                }
            } else if (TT365.confirmPopup.pressed) {
                TT365.confirmPopup.pressed = false;
                if (TT365.confirmPopup.contains(x, y)) {
                    TT365.processNextOp(this);
                } else {
                    this.drawToSurface();
                }
            } else if (TT365.optionsPopup.visible) {
                TT365.optionsPopup.pointerReleased(x, y);
            } else if (this.chatWindow != null && this.chatWindow.visible) {
                this.chatWindow.pointerReleased(x, y);
            } else if (this.actionPanel != null && this.actionPanel.visible) {
                this.actionPanel.pointerReleased(x, y);
            } else if (this.profileEditor != null && !this.profileEditor.closed) {
                this.profileEditor.pointerReleased(x, y);
            } else if (this.detailScreen != null && !this.detailScreen.closed) {
                this.detailScreen.pointerReleased(x, y);
            } else if (this.albumView != null && !this.albumView.closed) {
                this.albumView.pointerReleased(x, y);
            } else if (this.activeLayer != null && this.activeLayer.upperList != null && this.activeLayer.upperList.dragging && this.activeLayer.upperList.touching) {
                this.activeLayer.upperList.onRelease(x, y);
            } else if (this.activeLayer != null && this.activeLayer.lowerList != null && this.activeLayer.lowerList.dragging && this.activeLayer.lowerList.touching) {
                this.activeLayer.lowerList.onRelease(x, y);
            } else if (this.channel != null && this.channel.upperList != null && this.channel.upperList.dragging && this.channel.upperList.touching) {
                this.channel.upperList.onRelease(x, y);
            } else if (this.channel != null && this.channel.lowerList != null && this.channel.lowerList.dragging && this.channel.lowerList.touching) {
                this.channel.lowerList.onRelease(x, y);
            } else if (this.primaryOverlay != null && this.primaryOverlay.touching) {
                this.primaryOverlay.onRelease(x, y);
            } else if (this.secondaryOverlay != null && this.secondaryOverlay.touching) {
                this.secondaryOverlay.onRelease(x, y);
            } else if (this.effectLayer != null && this.effectLayer.pressed) {
                this.effectLayer.onRelease(x, y);
            } else if (this.animationLayer != null && this.animationLayer.pressed) {
                this.animationLayer.onRelease(x, y);
            } else if (this.brightnessMenu != null && this.brightnessMenu.dragging && this.brightnessMenu.touching) {
                this.brightnessMenu.onRelease(x, y);
            } else if (this.brightnessSlider != null && this.brightnessSlider.shown && this.brightnessSlider.touching) {
                this.brightnessSlider.onTouchUp(x, y);
            } else if (this.backgroundMenu != null && this.backgroundMenu.dragging && this.backgroundMenu.touching) {
                this.backgroundMenu.onRelease(x, y);
            } else if (this.mainMenu.dragging && this.mainMenu.touching) {
                this.mainMenu.onRelease(x, y);
            } else if (this.leftPanelHandler.selectedRow != -1) {
                int row = this.leftPanelHandler.selectedRow;
                this.leftPanelHandler.selectedRow = -1;
                // Redraw only while the left panel is on screen, which is during loading or when
                // panelMode is 2.
                if (this.gameState.loading || this.panelMode == 2) {
                    this.leftPanelHandler.redraw();
                    this.flushPopups();
                }

                // The command runs only if the release is on the same row as the press. Example:
                // scrollY 0, top 100, header 20, rowHeight 30, y 175 gives (175-100-20)/30 = 1.
                if ((y - this.leftPanelHandler.scrollY - this.leftPanelHandler.bounds.top - this.leftPanelHandler.headerHeight) / this.leftPanelHandler.rowHeight == row) {
                    // A failing command is logged and does not abort the rest of the release
                    // handling.
                    try {
                        String command = this.leftPanelHandler.listData.commands[row];
                        this.leftPanelHandler.listData.handler.onCommand(command);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else if (this.gameState.loading && this.dragMode > 0) {
                TouchEvent event;
                (event = new TouchEvent()).action = 2;
                event.x = x;
                event.y = y;
                // Event time is measured from eventStartTime and narrowed to int, not taken as
                // wall-clock time.
                event.time = (int)(System.currentTimeMillis() - this.eventStartTime);
                TT365.roomEvents.enqueue(event);
            } else if (this.gameState.waiting && this.chatScreen.touching && (this.gameState.loading || this.panelMode == 1)) {
                this.chatScreen.onTouchUp(x, y);
            } else if (!this.gameState.waiting && this.dragging && (this.gameState.loading || this.panelMode == 1)) {
                // The drag ends here, whichever target then receives the release.
                this.dragging = false;
                if (this.dragMode == 3) {
                    TouchEvent event;
                    (event = new TouchEvent()).action = 2;
                    event.x = x;
                    event.y = y;
                    event.time = (int)(System.currentTimeMillis() - this.eventStartTime);
                    TT365.roomEvents.enqueue(event);
                } else if (this.actionList.visible) {
                    this.actionList.onTouchUp(x, y);
                } else if (this.activeLayer.active) {
                    this.activeLayer.onTouchUp(x, y);
                } else if (this.channel.active) {
                    this.channel.onTouchUp(x, y);
                }
            } else if (this.leftPanelHandler.touching && (this.gameState.loading || this.panelMode == 2)) {
                this.leftPanelHandler.onTouchUp(x, y);
            } else if ((this.gameState.waiting || this.panelMode == 2) && this.cancelButton.pressed && this.panelMode > 0 && !this.gameState.loading) {
                this.cancelButton.pressed = false;
                if (this.isReady()) {
                    this.cancelButton.drawToSurface();
                }

                if (this.cancelButton.containsPoint(x, y)) {
                    this.closePanel();
                }
            } else if (this.gameState.waiting && this.sendButton.pressed && (this.gameState.loading || this.panelMode == 1)) {
                this.sendButton.pressed = false;
                if (this.isReady()) {
                    this.sendButton.drawToSurface();
                }

                if (this.sendButton.containsPoint(x, y)) {
                    String text;
                    // Empty input is not sent. The user gets a message instead.
                    if ((text = TT365.chatInput.getText().toString()) != null && !text.equals("")) {
                        // The draft and the input state are reset before sending, so the typed
                        // text is not kept as the next draft.
                        this.inputText = "";
                        TT365.mainView.setInputState("TT_InputE2", "C");
                        // Sending needs gameState.enabled. It is forced on for sendChat, and chat
                        // state is restored afterwards only if it was off before.
                        boolean enabled = this.gameState.enabled;
                        this.gameState.enabled = true;
                        this.gameState.sendChat(text);
                        if (!enabled) {
                            this.gameState.restoreChatState();
                        }
                    } else {
                        TT365.mainView.showMessage("请输入发言内容！", 0, null);
                    }
                }
            } else if (this.awaitingReply && this.needsRefresh) {
                // Both flags are cleared before forwarding, so only one release is sent to
                // boardEvents per pending reply.
                this.awaitingReply = false;
                this.needsRefresh = false;
                TouchEvent event;
                (event = new TouchEvent()).action = 2;
                event.x = x;
                event.y = y;
                event.time = (int)(System.currentTimeMillis() - this.eventStartTime);
                TT365.boardEvents.enqueue(event);
            } else {
                // Every release that reaches this branch clears a pending reply, even if no button
                // handles it.
                this.awaitingReply = false;
                this.needsRefresh = false;
                if (this.actionButton.pressed) {
                    this.actionButton.pressed = false;
                    // A release outside the button still clears its pressed state and redraws it,
                    // but sends nothing.
                    if (this.actionButton.containsPoint(x, y)) {
                        this.actionButton.highlighted = false;
                        if (this.isReady()) {
                            this.actionButton.drawToSurface();
                        }

                        if (this.selectedIndex != -1) {
                            this.gameState.onStatus(this.selectedIndex, this.activeSlot);
                        }
                    } else if (this.isReady()) {
                        this.actionButton.drawToSurface();
                    }

                    // Whether or not the status was sent, the action button's state is hidden.
                    this.actionButtonVisible = false;
                } else if (this.dialogShown) {
                    this.tooltip.pressedRow = -1;
                    if (this.tooltip.contains(x, y)) {
                        // Menu row is (y - top - 2) / rowHeight. Example: tooltip.y 100, rowHeight
                        // 20, y 145 gives 43/20 = row 2.
                        int offset = y - this.tooltip.y - 2;
                        this.tooltip.selectedRow = offset / this.tooltip.rowHeight;
                        if ((this.tooltip.selectedRow == 0 || this.tooltip.selectedRow >= 5) && Math.abs(x - this.tooltip.x) > 25) {
                            Math.abs(this.tooltip.x + this.tooltip.width - x);
                        }

                        // proceed stays true only for entries that leave the menu state to the opened screen
                        menu: {
                            // A row past the last item falls through with proceed false, like an
                            // unknown label.
                            if (this.tooltip.selectedRow < this.tooltip.items.size()) {
                                String label = (String) this.tooltip.items.get(this.tooltip.selectedRow);
                                if (label != null) {
                                    // Labels are compared by value against the static command
                                    // strings, so two entries sharing one label would always run
                                    // the first match.
                                    if (label.equals(cancelLabel)) {
                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                        proceed = false;
                                        break menu;
                                    }
                                    // Reset keeps proceed true, so the panel is not redrawn here.
                                    if (label.equals(cmdReset)) {
                                        this.clearSelection();
                                        this.lastCellRow = -1;
                                        break menu;
                                    }
                                    if (label.equals(this.gameState.watchLabel)) {
                                        // Watching is refused while the user is seated at a table
                                        // that has players.
                                        if (this.gameState.waiting && this.gameState.getPlayerCount() > 0) {
                                            TT365.mainView.showMessage("您正在" + this.gameState.playLabel + "，请先关闭游戏桌，再执行此操作！", 0, null);
                                        } else {
                                            this.tooltip.visible = false;
                                            this.dialogShown = false;
                                            TT365.redrawPanel(this);
                                            // A seat is taken only if the menu still refers to a
                                            // table and seat.
                                            if (this.lastCellRow != -1 && this.pendingFlag != -1) {
                                                this.cursorStart = this.lastCellRow;
                                                this.gameState.onSeatTaken(this.lastCellRow, this.pendingFlag);
                                            }
                                        }

                                        this.lastCellRow = -1;
                                        break menu;
                                    }
                                    if (label.equals(cmdOpenProfile)) {
                                        // Any failure here leaves dialogShown true, so the menu
                                        // stays open and nothing is redrawn. This covers a bad
                                        // index, an unknown id, or a failing screen constructor.
                                        try {
                                            short id = this.cells[this.lastCellRow].targets[this.pendingFlag];
                                            Book info = this.gameState.findInfoById(id);
                                            SaveData peer = ChatManager.getPeerInfo(info.title);
                                            UserEntry entry = new UserEntry();
                                            entry.title = info.title;
                                            entry.timestamp = info.timestamp;
                                            // The new screen is created with its bounds and
                                            // registered with ChatManager before it loads. Once
                                            // opened, the earlier pointer branches route releases
                                            // to it while it is not closed.
                                            this.profileEditor = new ProfileEditor(entry, peer, true, this, 0);
                                            this.profileEditor.setBounds(0, TT365.titleBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.titleBarHeight);
                                            ChatManager.putGroupInfo(entry.title, this.profileEditor);
                                            this.profileEditor.loadProfile();
                                        } catch (Throwable e) {
                                            proceed = false;
                                            break menu;
                                        }

                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                        break menu;
                                    }
                                    if (label.equals(cmdOpenRecord)) {
                                        try {
                                            short id = this.cells[this.lastCellRow].targets[this.pendingFlag];
                                            Book info = this.gameState.findInfoById(id);
                                            this.albumView = new PhotoAlbumView(info.title, info.timestamp, true, this, 0);
                                            this.albumView.setFolderId(info.timestamp);
                                            this.albumView.setBounds(0, TT365.titleBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.titleBarHeight);
                                            ChatManager.putProfile(info.title, this.albumView);
                                            this.albumView.loadList();
                                        } catch (Throwable e) {
                                            proceed = false;
                                            break menu;
                                        }

                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                        break menu;
                                    }
                                    if (label.equals(cmdOpenDetail)) {
                                        try {
                                            short id = this.cells[this.lastCellRow].targets[this.pendingFlag];
                                            Book info = this.gameState.findInfoById(id);
                                            FeedQuery query = new FeedQuery();
                                            query.title = info.title;
                                            this.detailScreen = new WeiboPage(info.title, info.timestamp, query, 2, this, 0);
                                            this.detailScreen.setBounds(0, TT365.titleBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.titleBarHeight);
                                            ChatManager.putContact(info.title, this.detailScreen);
                                            this.detailScreen.loadPage();
                                        } catch (Throwable e) {
                                            proceed = false;
                                            break menu;
                                        }

                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                        break menu;
                                    }
                                    if (label.equals(cmdPlace)) {
                                        // activeSlot -1 means no active slot, and the action is
                                        // skipped. The menu still closes.
                                        if (this.activeSlot != -1) {
                                            this.gameState.onAction(this.lastCellRow, this.activeSlot, this.pendingFlag);
                                        }

                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                        proceed = false;
                                        break menu;
                                    }
                                    if (label.equals(addFriendLabel)) {
                                        try {
                                            short id = this.cells[this.lastCellRow].targets[this.pendingFlag];
                                            TT365.startAddFriendNotice(this.gameState.findInfoById(id));
                                            this.dialogShown = false;
                                            this.lastCellRow = -1;
                                            proceed = false;
                                            break menu;
                                        } catch (Throwable e) {
                                            proceed = false;
                                            break menu;
                                        }
                                    }
                                    if (label.equals(cmdSetPassword)) {
                                        this.outgoingMessage = new Packet();
                                        // The packet type is prepared before requesting input.
                                        // inputListener is set to this view so that the entered
                                        // password returns here.
                                        this.outgoingMessage.type = 58;
                                        TT365.mainView.inputListener = this;
                                        this.dialogShown = false;
                                        TT365.mainView.requestInput("TT_NDTSetPass");
                                        proceed = false;
                                        break menu;
                                    }
                                    if (label.equals(cmdMoveAll)) {
                                        // allReady stays true only if every slot of the menu's
                                        // table is occupied and has count 2.
                                        boolean allReady = true;

                                        for (int slot = 0; slot < this.slotCount; ++slot) {
                                            if (this.cells[this.lastCellRow].targets[slot] == -1 || this.cells[this.lastCellRow].counts[slot] != 2) {
                                                allReady = false;
                                                break;
                                            }
                                        }

                                        // occupied counts taken seats at the selected table. The
                                        // move needs at least one free seat there.
                                        int occupied = 0;

                                        for (int slot = 0; slot < this.slotCount; ++slot) {
                                            if (this.cells[this.selectedIndex].targets[slot] != -1) {
                                                ++occupied;
                                            }
                                        }

                                        // The move is sent only when the source table is not all
                                        // ready, the target has room, and the two tables differ.
                                        if (!allReady && occupied < this.slotCount && this.lastCellRow != this.selectedIndex) {
                                            this.gameState.onMove(this.gameState.currentTurn, this.cells[this.lastCellRow].targets[this.pendingFlag], this.selectedIndex);
                                        }

                                        this.dialogShown = false;
                                        this.lastCellRow = -1;
                                    }
                                }
                            }

                            // Every path that reaches here, including the move entry and unmatched
                            // rows, ends with proceed false.
                            proceed = false;
                        }

                        // The panel is redrawn once the menu is closed, unless an entry handed the
                        // screen over (proceed still true).
                        if (!this.dialogShown && !proceed) {
                            TT365.redrawPanel(this);
                        }
                    }
                } else if (this.activeTrayIndex != -1 && this.gameState.loading) {
                    // Tray press state is cleared before redrawing, and activeTrayIndex is reset
                    // before the menu opens.
                    this.cursorIcons[this.activeTrayIndex].pressed = false;
                    if (this.isReady()) {
                        this.cursorIcons[this.activeTrayIndex].drawToSurface();
                    }

                    int tray = this.activeTrayIndex;
                    this.activeTrayIndex = -1;
                    if (tray == 0) {
                        // The menu is anchored at the horizontal centre of the icon. Example: left
                        // 10, width 40 gives x 30. It drops 1 pixel below the icon, or from
                        // hudBounds.top when dragging is enabled.
                        int menuY = this.hudBounds.top;
                        if (!this.dragEnabled) {
                            menuY = this.cursorIcons[tray].top + this.cursorIcons[tray].height + 1;
                        }

                        int left = this.cursorIcons[tray].left;
                        this.showMenuAt(this.cursorIcons[tray].width / 2 + left, menuY, this.dragEnabled ? false : proceed);
                        this.mainMenu.redraw();
                    }
                } else if (super.topBox.pressed && !this.gameState.loading) {
                    super.topBox.pressed = false;
                    if (this.isReady()) {
                        super.topBox.drawToSurface();
                    }

                    // Hit area 0 of the top box navigates back to returnTarget.
                    if (this.hitTest(x, y) == 0) {
                        this.navigateTo(this.returnTarget);
                    }
                } else {
                    // hit test against the seats of the table under the pointer
                    int row = this.rowAt(y);
                    int column = this.columnAt(x);
                    // Seat origin for a table. Example: boardRect.left 0, cellWidth 40, column 1,
                    // boardOffsetX 15 gives seatLeft 55. seatTop adds boardOffsetY and seatOffsetY
                    // the same way.
                    int cellLeft = this.boardRect.left + this.cellWidth * column;
                    int seatLeft = this.boardOffsetX + cellLeft;
                    int cellTop = this.boardRect.top + this.cellHeight * row + this.boardOffsetY;
                    int seatTop = this.seatOffsetY + cellTop;
                    // Table index is row-major. Example: columnCount 3, row 2, column 1 gives 7.
                    // Anything outside 0..tableCount-1 is ignored.
                    int cell = row * this.columnCount + column;
                    if (cell >= 0 && cell < this.gameState.tableCount) {
                        int slot;
                        int seatCode;
                        boolean openMenu;
                        // Seat lookup and the updates to the selection and hover state happen
                        // while holding this view's monitor. The early return below releases it as
                        // usual.
                        synchronized(this) {
                            for (slot = 0; slot < this.slotCount; ++slot) {
                                // Rectangles are inclusive on all edges, and the first slot that
                                // matches wins.
                                if (x >= this.altLeft[slot] + seatLeft && x <= this.altLeft[slot] + seatLeft + this.altWidth[slot] && y >= this.altTop[slot] + seatTop && y <= this.altTop[slot] + seatTop + this.altHeight[slot]) {
                                    break;
                                }
                            }

                            if (slot >= this.slotCount) {
                                slot = -1;
                            }

                            // A seat reacts only if the release lands on the same table and slot
                            // recorded in cursorEnd and focusSlot.
                            if (slot != -1 && this.cursorEnd == cell && this.focusSlot == slot) {
                                // An empty seat (-1) is a sit-down request. It is refused while
                                // the user is at a table with players.
                                if (this.cells[cell].targets[slot] == -1) {
                                    if (this.gameState.waiting && this.gameState.getPlayerCount() > 0) {
                                        TT365.mainView.showMessage("您现在正在" + this.gameState.playLabel + "，请您先退出游戏桌，然后才可以坐上凳子！", 0, null);
                                        return;
                                    }

                                    seatCode = 33;
                                    openMenu = false;
                                } else if (this.dialogShown && this.lastCellRow == cell && this.pendingFlag == slot) {
                                    openMenu = false;
                                    seatCode = 0;
                                } else {
                                    // An occupied seat records its table and slot and opens the
                                    // seat menu.
                                    this.lastCellRow = (short) cell;
                                    this.pendingFlag = (byte) slot;
                                    openMenu = true;
                                    seatCode = 0;
                                }

                                // A seat is taken only for an empty seat that differs from the
                                // current hover seat. Anything else clears proceed, so no seat
                                // event is sent.
                                if (!openMenu && seatCode != 0 && (this.hoverGroup != cell || this.hoverSlot != slot)) {
                                    short previousGroup = this.hoverGroup;
                                    this.hoverGroup = (short) cell;
                                    this.hoverSlot = (byte) slot;
                                    this.gameState.status = (byte) slot;
                                } else {
                                    proceed = false;
                                }
                            } else {
                                openMenu = false;
                                proceed = false;
                                seatCode = 0;
                            }
                        }

                        if (openMenu) {
                            this.showTooltip();
                        } else if (proceed) {
                            // The seat event is sent after the hover seat has been moved to this
                            // table. cursorStart is set before onEvent.
                            this.releaseSlotPair(cell, this.hoverGroup);
                            this.cursorStart = cell;
                            this.gameState.onEvent((short) cell, (byte) slot);
                        } else if (seatCode == 0) {
                            // Fallback when no seat was taken: the frame rectangles are searched.
                            // If none matches, the slot found above is used, which may be -1.
                            int frameSlot;
                            for (frameSlot = 0; frameSlot < this.slotCount; ++frameSlot) {
                                if (x >= this.frameLeft[frameSlot] + seatLeft && x <= this.frameLeft[frameSlot] + seatLeft + this.cellWidths[frameSlot] && y >= this.frameTop[frameSlot] + seatTop && y <= this.frameTop[frameSlot] + seatTop + this.frameHeight[frameSlot]) {
                                    break;
                                }
                            }

                            if (frameSlot >= this.slotCount) {
                                frameSlot = slot;
                            }

                            // The menu opens only for an occupied seat that matches the recorded
                            // press table and slot.
                            if (frameSlot != -1 && this.cursorEnd == cell && this.focusSlot == frameSlot && this.cells[cell].targets[frameSlot] != -1) {
                                this.lastCellRow = (short) cell;
                                this.pendingFlag = (byte) frameSlot;
                                this.showTooltip();
                            }

                            return;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure drops the release and shows the exception text in a message.
            e.printStackTrace();
            TT365.mainView.showMessage("NDT, pointerReleased, ex=" + e.toString(), 0, null);
        }

    }

    @Override
    public final boolean confirm(boolean invalidate) {
        boolean applied = false;
        // An attachment applies only while the channel is selecting. Otherwise this returns false
        // and nothing is invalidated.
        if (this.channel != null && this.channel.selecting) {
            applied = this.channel.applyAttachment(TT365.pendingAttachment);
            // The view is invalidated only when the attachment was applied and the caller asked
            // for it.
            if (applied && invalidate) {
                this.channel.invalidateView();
            }
        }

        return applied;
    }

    @Override
    public final BitmapHolder[] getIcons() {
        // Icons load lazily on first use. Slot 0 being null is taken to mean none are loaded.
        if (ChatIcons.icons[0] == null) {
            ChatIcons.load();
        }

        // Order is icon 1, icon 0, icon 2. Callers depend on this position order.
        return new BitmapHolder[]{ChatIcons.icons[1], ChatIcons.icons[0], ChatIcons.icons[2]};
    }

    @Override
    public final void dispose() {
        // Safe to call more than once, because the flag makes every later call return at once.
        if(disposed) return;
        disposed = true;
        // Bitmaps are recycled and their references cleared, so the view keeps no recycled images.
        BitmapHolder.recycle(backImage);backImage=null;
        BitmapHolder.recycle(backgroundImage);backgroundImage=null;

        try{
            // A failing release is ignored, and dialogView is cleared either way.
            if (dialogView != null) {
                try {
                    dialogView.release();
                } catch (Throwable ignored) {
                }

                dialogView = null;
            }
        }catch(Throwable ignored) {}

        if (activeLayer != null) {
            activeLayer.destroy();
        }

        if (channel != null) {
            channel.destroy();
        }

    }

    public final void refresh(boolean immediate) {
        boolean firstShow = false;
        // Nothing is drawn until a loader exists.
        if (TT365.loader != null) {
            if (this.gameState.loading) {
                this.awaiting = false;
                if (immediate) {
                    TT365.redrawPanel(this);
                } else if (this.isReady() && !this.hasOpenPanel() && (TT365.loader.loadedCount >= TT365.loader.targetCount || TT365.loader.loadedCount >= TT365.loader.maxCount)) {
                    // Loader stages below 3 are advanced first. Panels repaint only after stage 3.
                    if (TT365.loader.stage < 3) {
                        TT365.loader.advance();
                    } else {
                        // The chat screen or the table panel is repainted, depending on the
                        // waiting state. Popups are flushed after either one.
                        if (this.gameState.waiting) {
                            this.chatScreen.repaint();
                        } else {
                            this.refreshPanel();
                        }

                        this.flushPopups();
                    }
                }
            } else {
                this.awaiting = false;
                // panelMode 2 blocks this path. If the view cannot refresh now, awaiting is set so
                // the refresh can be retried later.
                if (this.isReady() && !this.hasOpenPanel() && this.panelMode != 2) {
                    // firstShow must be computed before panelMode is forced to 1, or it would only
                    // depend on inputBarMode.
                    if (this.panelMode <= 0 || TT365.inputBarMode == 0) {
                        firstShow = true;
                    }

                    this.panelMode = 1;
                    if (immediate) {
                        TT365.loader.advance();
                    } else if (TT365.loader.loadedCount >= TT365.loader.targetCount || TT365.loader.loadedCount >= TT365.loader.maxCount) {
                        if (TT365.loader.stage < 3) {
                            TT365.loader.advance();
                        } else {
                            if (this.gameState.waiting) {
                                this.chatScreen.repaint();
                            } else {
                                this.refreshPanel();
                            }

                            this.flushPopups();
                            // On first show while waiting, the input box area and its send and
                            // cancel buttons are repainted too.
                            if ((this.panelMode <= 0 || TT365.inputBarMode == 0) && this.gameState.waiting) {
                                MessageLogView.paintBox(this.bottomArea);
                                this.sendButton.drawToSurface();
                                this.cancelButton.drawToSurface();
                            }
                        }
                    }

                    // Input box bounds, draft text and input state are set up only on first show
                    // while waiting. The saved inputText is used as the draft.
                    if (this.gameState.waiting && firstShow) {
                        this.layoutButtons();
                        TT365.inputBox.setBounds(this.hitRect);
                        TT365.inputDraft = this.inputText;
                        TT365.inputCallback = null;
                        TT365.mainView.setInputState("TT_InputE2", "Y" + InputIds.chatInputCode);
                    }
                } else {
                    this.awaiting = true;
                }
            }

        }
    }

}
