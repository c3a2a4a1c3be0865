package com.tt365.chess3;

import android.graphics.Paint;

import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ChatPane;
import com.tt365.LayoutPanel;
import com.tt365.PeerProfile;
import com.tt365.PendingItem;
import com.tt365.PlayerInfo;
import com.tt365.Refreshable;
import com.tt365.Screen;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TextPanel;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.UserCard;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.board.ui2.BoardScreen;
import com.tt365.editor.FileCallback;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.PanelHost;
import com.tt365.capture.TabListener;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.net.weibo.WeiboTarget;
import com.tt365.storage.ChatFontStore;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.Bounds;
import com.tt365.util.FontTable;
import com.tt365.util.PanelListener;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.ArrayList;

/**
 * Chess room panel that also hosts the chat, menus and pop-up views; onMenuItem routes each
 * selection by which menu sent it, then by item label or index.
 */
public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable,
        LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener,
        PanelListener, Runnable {
    public int cellSize;
    public int boardTop;
    public int boardLeft;
    int stepCount;
    byte resultCode;
    byte gameState;
    public RoomConnection connection;
    public int fontSize = 22;
    public byte level = 1;
    public byte round = 1;
    public boolean paused = false;
    public boolean active = false;
    /**
     * Starts empty and is shared by reference; never replaced in the code here.
     */
    public ArrayList history = new ArrayList<>();
    public BoardModel board2 = null;
    byte phase = 0;
    int selectedX = -1;
    int selectedY = -1;
    int selectedPiece = -1;
    boolean firstDraw = true;
    boolean flipped = false;
    public PlayerInfo[] players = new PlayerInfo[2];
    boolean drawOffered = false;
    boolean forfeited = false;
    /**
     * Slots 0, 1 and 2 gate the take-back, draw-offer and resign commands; the command is sent
     * only when its slot is true.
     */
    boolean[] menuEnabled = new boolean[4];
    public ScrollableList mainMenu = null;
    /**
     * -1 means no player is picked, and the context menu then only closes; otherwise it indexes
     * players, so it must stay 0 or 1.
     */
    public int selectedPlayer = -1;
    public Bounds boardRect = new Bounds();
    public ChatPane aiPlayer = null;
    public boolean needsLayout = true;
    public boolean needsRepaint = true;
    public GameRecord saveData = null;
    /**
     * 1 while the "maximize board" item is checked, 0 otherwise.
     */
    public int boardFlag = 1;
    public short gameNumber = 0;
    public Screen connection2;
    public boolean canUndo;
    public boolean soundOn;
    public int backgroundIndex;
    public String backgroundFileName;
    public boolean dirty;
    public int brightnessMode;
    public int brightnessValue;
    public ScrollableList backgroundMenu;
    public BrightnessPopup brightnessPopup;
    public ScrollableList boardSizeMenu;
    public ScrollableList contextMenu;
    public int colorSlot;
    public boolean changed;
    public BoardScreen settingsScreen;
    public ViewPanel viewPanel;
    public TextPanel helpPanel;
    public ChatInputPanel chatInput;
    public boolean chatOpen;
    public ArgbColor themeColor1;
    public ArgbColor themeColor2;
    public ArgbColor themeColor3;
    public ArgbColor themeColor4;
    public boolean canSave;
    public ProfileEditor profileEditor;
    public WeiboPage blogView;
    public PhotoAlbumView albumView;
    public ScrollableList fontNameMenu;
    public ScrollableList fontSizeMenu;
    public byte animLevel;

    @Override
    public final void onMenuItem(int index, String label, Object source) {
        if (source == mainMenu) {
            if (label.equals("悔棋")) {
                endPendingAnimation(true);
                if (menuEnabled[0]) {
                    // Command format is roomId:gameNumber:AG:code:0:0, e.g. room 12, game 3 gives
                    // "12:3:AG:73:0:0".
                    String command = new StringBuilder(String.valueOf(connection.roomId)).append(":").append(gameNumber)
                            .append(":AG:73").append(":0:0").toString();
                    TT365View view = TT365.mainView;
                    TT365View.sendDBF(command);
                }
            } else if (label.equals("提和")) {
                endPendingAnimation(true);
                if (menuEnabled[1]) {
                    String command = new StringBuilder(String.valueOf(connection.roomId)).append(":").append(gameNumber)
                            .append(":AG:46").append(":0:0").toString();
                    TT365View view = TT365.mainView;
                    TT365View.sendDBF(command);
                }
            } else if (label.equals("认负")) {
                endPendingAnimation(true);
                if (menuEnabled[2]) {
                    String command = new StringBuilder(String.valueOf(connection.roomId)).append(":").append(gameNumber)
                            .append(":AG:44").append(":0:0").toString();
                    TT365View view = TT365.mainView;
                    TT365View.sendDBF(command);
                }
            } else if (label.equals("保存棋谱")) {
                endPendingAnimation(true);
                if (active) {
                    // A failed load clears saveData so no save request is sent; when the game is
                    // not active, an earlier saveData is still sent.
                    try {
                        loadSaved(4);
                    } catch (Throwable error) {
                        saveData = null;
                        error.printStackTrace();
                    }
                }
                if (saveData != null) {
                    String command = new StringBuilder(String.valueOf(connection.roomId)).append(":").append(gameNumber)
                            .append(":AG2:Save:").toString();
                    TT365View view = TT365.mainView;
                    TT365View.sendDBF(command);
                }
            } else if (label.equals("查看")) {
                endPendingAnimation(false);
                // The view panel is built only once; while it exists, picking this item again does
                // nothing.
                if (viewPanel == null) {
                    viewPanel = new ViewPanel(this);
                    viewPanel.setBounds(0, TT365.topOffset, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topOffset);
                    Screen selected = TT365View.getSelectedPanel();
                    if (selected != null && selected == connection2) {
                        setEnabled(false);
                        TT365 app = TT365.instance;
                        TT365.isCurrentMark((LayoutPanel) this);
                    }
                }
            } else if (label.equals("聊天")) {
                endPendingAnimation(false);
                requestMove(true);
            } else if (label.equals("旁观者")) {
                endPendingAnimation(false);
                showRecordList(false);
            } else if (label.equals("接受聊天")) {
                // This item toggles canUndo, and the check mark mirrors the new value.
                canUndo = !canUndo;
                if (canUndo) {
                    mainMenu.checked[index] = true;
                } else {
                    mainMenu.checked[index] = false;
                }
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
                refreshView();
                refreshPlayers();
            } else if (label.equals("开声音")) {
                soundOn = !soundOn;
                if (soundOn) {
                    mainMenu.checked[index] = true;
                } else {
                    mainMenu.checked[index] = false;
                }
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
                refreshView();
            } else if (label.equals("走子动画")) {
                canSave = !canSave;
                if (canSave) {
                    mainMenu.checked[index] = true;
                } else {
                    mainMenu.checked[index] = false;
                }
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
                refreshView();
            } else if (label.equals("背景")) {
                endPendingAnimation(false);
                showPopupMenu(screenWidth, dividerY);
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (label.equals("设置")) {
                endPendingAnimation(false);
                this.settingsScreen = new BoardScreen(this);
                BoardScreen screen = this.settingsScreen;
                int left = boardRect.left;
                int top = boardRect.top;
                int width = boardRect.width;
                // The screen reaches from the board's top edge down to the bottom of the screen.
                int height = ChatLayout.screenHeight - boardRect.top;
                // Bounds are rewritten only when they differ, so layoutChanged is raised only for
                // a real geometry change.
                if (screen.bounds.left != left || screen.bounds.top != top || screen.bounds.width != width
                        || screen.bounds.height != height) {
                    screen.bounds.left = left;
                    screen.bounds.top = top;
                    screen.bounds.width = width;
                    screen.bounds.height = height;
                    screen.layoutChanged = true;
                }
                this.settingsScreen.active = true;
                Screen selected = TT365View.getSelectedPanel();
                if (selected != null && selected == connection2) {
                    setEnabled(false);
                    TT365 app = TT365.instance;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            } else if (label.equals("裁判")) {
                endPendingAnimation(false);
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (label.equals("帮助")) {
                endPendingAnimation(false);
                if (helpPanel == null) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("如何走子？\n");
                    buffer.append("当轮您下棋时，用手指点棋子，再点目的地。\n\n");
                    buffer.append("只有轮您下棋时，您才能悔棋。\n\n");
                    buffer.append("在聊天时，有几个图标按钮，它们是什么功能？\n");
                    buffer.append("如果您不知道某个图标按钮的功能，用手指按住它，然后拖动，就会弹出它的功能提示。\n\n");
                    buffer.append("在聊天时，如何进行文字输入？\n");
                    buffer.append("如果聊天框附近有键盘图标按钮，用手指点键盘图标按钮，就弹出软键盘；如果聊天框附近没有键盘图标按钮，用手指点聊天输入框，就弹出软键盘。\n");
                    helpPanel = new TextPanel(this, 0);
                    helpPanel.setText(buffer.toString());
                    helpPanel.title = "帮助";
                    Screen selected = TT365View.getSelectedPanel();
                    if (selected != null && selected == connection2) {
                        setEnabled(false);
                        TT365 app = TT365.instance;
                        TT365.isCurrentMark((LayoutPanel) this);
                    }
                }
            } else if (label.equals("半屏模式")) {
                mainMenu.checked[index] = !mainMenu.checked[index];
                // Every menu scrolls back to the top because the available height changes with the
                // mode.
                if (backgroundMenu != null) {
                    backgroundMenu.scrollOffset = 0;
                }
                if (contextMenu != null) {
                    contextMenu.scrollOffset = 0;
                }
                if (boardSizeMenu != null) {
                    boardSizeMenu.scrollOffset = 0;
                }
                if (mainMenu != null) {
                    mainMenu.scrollOffset = 0;
                }
                boolean halfScreen = mainMenu.checked[index];
                // Layout flags are raised only when the mode really changes; the layout calls
                // after this run either way.
                if (chatOpen != halfScreen) {
                    chatOpen = halfScreen;
                    needsLayout = true;
                    needsRepaint = true;
                    if (aiPlayer != null) {
                        aiPlayer.scrollX = 0;
                        aiPlayer.scrollY = 0;
                    }
                    if (this.settingsScreen != null) {
                        this.settingsScreen.layoutChanged = true;
                    }
                    if (viewPanel != null) {
                        viewPanel.needsLayout = true;
                    }
                    if (helpPanel != null) {
                        helpPanel.needsRedraw = true;
                    }
                    if (chatInput != null) {
                        chatInput.needsLayout = true;
                    }
                    refreshView();
                }
                if (chatOpen) {
                    layoutViews();
                    layoutBoard();
                    setVisible(false);
                } else {
                    setEnabled(true);
                }
                endPendingAnimation(true);
            } else if (label.equals("最大化棋盘")) {
                endPendingAnimation(false);
                mainMenu.checked[index] = !mainMenu.checked[index];
                if (mainMenu.checked[index]) {
                    boardFlag = 1;
                } else {
                    boardFlag = 0;
                }
                needsRepaint = true;
                TT365.mainView.refresh();
                refreshView();
            } else if (label.equals("取消")) {
                endPendingAnimation(true);
            } else if (label.equals("离去")) {
                drawOffered = true;
                String question = "确认离去吗？";
                // Leaving a running game that is neither paused nor forfeited asks with the
                // penalty warning instead of the plain confirmation.
                if (active && !paused && !forfeited) {
                    question = "逃跑罚分，退出吗？";
                }
                endPendingAnimation(true);
                // The dialog payload carries roomId and gameNumber, so the reply can be matched to
                // this game.
                TT365.mainView.askDialog("TT_AskDia2",
                        "BD_Left:" + connection.roomId + ":" + (int) gameNumber + ":" + question);
            }
        } else if (source == backgroundMenu) {
            consumeFlags();
            // The index layout for n = backgroundNames.length is: 0..n-1 built-in backgrounds, n
            // opens the file picker, n+1 opens the brightness pop-up, n+2..n+5 open the four
            // colour slots. Anything else only clears flags.
            if (index < 0) {
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (index < TT365.backgroundNames.length) {
                // Picking a built-in background drops any custom file and resets the pop-up to no
                // adjustment before the saved theme is applied.
                backgroundFileName = null;
                this.backgroundIndex = index;
                brightnessPopup.selectedIndex = 0;
                brightnessPopup.brightness = 0;
                brightnessPopup.contrast = 0;
                int[] theme = ThemeStore.readTheme("cchess", TT365.backgroundKeys[this.backgroundIndex]);
                // A stored theme needs at least six ints: mode, value and four ARGB colours. A
                // shorter one falls back to the default theme for this index.
                if (theme == null || theme.length < 6) {
                    theme = ThemeStore.getThemeColors(this.backgroundIndex);
                }
                if (theme != null && theme.length > 5) {
                    brightnessMode = theme[0];
                    brightnessValue = theme[1];
                    themeColor1 = new ArgbColor(theme[2], false);
                    themeColor2 = new ArgbColor(theme[3], false);
                    themeColor3 = new ArgbColor(theme[4], false);
                    themeColor4 = new ArgbColor(theme[5], false);
                    // A value of zero or less means no adjustment, whatever mode was stored.
                    if (brightnessValue <= 0) {
                        brightnessMode = 0;
                    }
                    if (brightnessMode == 1) {
                        brightnessPopup.selectedIndex = 1;
                        brightnessPopup.brightness = brightnessValue;
                    } else if (brightnessMode == -1) {
                        brightnessPopup.selectedIndex = 2;
                        brightnessPopup.contrast = brightnessValue;
                    }
                } else if (index < 3) {
                    brightnessMode = 0;
                    brightnessValue = 0;
                } else {
                    brightnessMode = -1;
                    brightnessValue = 50;
                }
                changed = false;
                dirty = true;
                backgroundMenu.hoverRow = index;
                backgroundMenu.dragging = false;
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (index == TT365.backgroundNames.length) {
                backgroundMenu.dragging = false;
                TT365View view = TT365.mainView;
                TT365View.openFilePicker((FileCallback) this);
            } else if (index == TT365.backgroundNames.length + 1) {
                // Brightness applies only when a custom file or a built-in background is set;
                // otherwise the method falls through to the toast.
                if (backgroundFileName != null || this.backgroundIndex != -1) {
                    // Each item is about 5/3 of a line, e.g. lineHeight 30 gives 30 + 20 = 50;
                    // with 3 labels the height is 50 * 3 + 10 = 160.
                    int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight * 2 / 3;
                    brightnessPopup.itemHeight = itemHeight;
                    int popupHeight = itemHeight * brightnessPopup.labels.length + 10;
                    int popupWidth = 120;
                    Paint paint = ChatLayout.textPaint;
                    for (int i = 0; i < brightnessPopup.labels.length; i++) {
                        // The width is at least 120, or 2.5 lines plus the widest label if that is
                        // larger.
                        int labelWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2
                                + (int) paint.measureText(brightnessPopup.labels[i]);
                        if (popupWidth < labelWidth) {
                            popupWidth = labelWidth;
                        }
                    }
                    // The pop-up opens to the right of the background menu, pushed back left if it
                    // would leave the screen.
                    int popupX = backgroundMenu.bounds.left + backgroundMenu.bounds.width;
                    // Vertically it centres on the clicked row, then moves up a fifth of its
                    // height.
                    int rowCenterY = backgroundMenu.bounds.top + 3 + backgroundMenu.getRowHeight() * index
                            + backgroundMenu.getRowHeight() / 2 - popupHeight / 2;
                    if (popupX + popupWidth > screenWidth) {
                        popupX = screenWidth - popupWidth;
                    }
                    if (popupX < 0) {
                        popupX = 0;
                    }
                    int popupY = rowCenterY - popupHeight / 5;
                    // The clamps run in this order: top, then bottom, then top again. If the
                    // pop-up is taller than the room between topOffset and dividerY, it is pinned
                    // to the top and cut to fit.
                    if (popupY < TT365.topOffset) {
                        popupY = TT365.topOffset;
                    }
                    if (popupY + popupHeight > dividerY) {
                        popupY = dividerY - popupHeight;
                    }
                    if (popupY < TT365.topOffset) {
                        popupY = TT365.topOffset;
                        popupHeight = dividerY - popupY;
                    }
                    brightnessPopup.selectedIndex = 0;
                    brightnessPopup.brightness = 0;
                    brightnessPopup.contrast = 0;
                    // The pop-up's selection is rebuilt from the current mode with the same rules
                    // as when a theme is loaded.
                    if (brightnessValue <= 0) {
                        brightnessMode = 0;
                    }
                    if (brightnessMode == 1) {
                        brightnessPopup.selectedIndex = 1;
                        brightnessPopup.brightness = brightnessValue;
                    } else if (brightnessMode == -1) {
                        brightnessPopup.selectedIndex = 2;
                        brightnessPopup.contrast = brightnessValue;
                    }
                    brightnessPopup.setBounds(popupX, popupY, popupWidth, popupHeight);
                    brightnessPopup.pressed = true;
                    backgroundMenu.dragging = true;
                    TT365 app = TT365.instance;
                    TT365.isCurrentMark((LayoutPanel) this);
                    // Returns early so the "no background selected" toast is not shown.
                    return;
                }
                TT365.mainView.showToast("未选定背景图片，不需要进行亮度调整！", 0, null);
            } else if (index >= TT365.backgroundNames.length + 2 && index < TT365.backgroundNames.length + 6) {
                // Maps the index to colour slot 0..3; colorTarget must be set before the colour
                // dialog opens.
                colorSlot = index - TT365.backgroundNames.length - 2;
                TT365View.colorTarget = this;
                backgroundMenu.dragging = false;
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
                TT365.mainView.openDialog("TT_ColorPDia");
            } else {
                consumeFlags();
                TT365 app = TT365.instance;
                TT365.isCurrentMark((LayoutPanel) this);
            }
        } else if (source == boardSizeMenu) {
            if (brightnessPopup.selectedIndex == 1) {
                // Rows map to even values, e.g. index 4 gives 10. With selection 0 (no adjustment)
                // the row is ignored.
                brightnessPopup.setBrightness((index + 1) * 2);
            } else if (brightnessPopup.selectedIndex == 2) {
                brightnessPopup.setContrast((index + 1) * 2);
            }
            boardSizeMenu.dragging = false;
            TT365 app = TT365.instance;
            TT365.isCurrentMark((LayoutPanel) this);
        } else if (source == contextMenu) {
            // While offline (no send thread), the first four items are refused with a toast; the
            // later items still run.
            if (ChatManager.sendThread == null && index < 4) {
                contextMenu.dragging = false;
                TT365.mainView.showToast("您目前TT已离线，无法执行此操作！", 0, null);
            } else {
                PendingItem item;
                if (selectedPlayer != -1) {
                    item = new PendingItem();
                    item.text = players[selectedPlayer].title;
                } else {
                    item = null;
                }
                if (item != null) {
                    if (label.equals("加为TT好友")) {
                        contextMenu.dragging = false;
                        TT365.startAddFriend(item);
                    } else if (label.equals("看资料")) {
                        contextMenu.dragging = false;
                        PeerProfile profile = ChatManager.getPeerInfo(item.text);
                        UserCard card = new UserCard();
                        card.account = item.text;
                        card.timestamp = players[selectedPlayer].timestamp;
                        profileEditor = new ProfileEditor(card, profile, true, this, 0);
                        profileEditor.setBounds(0, TT365.topOffset, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topOffset);
                        ChatManager.registerView(card.account, profileEditor);
                        profileEditor.loadProfile();
                    } else if (label.equals("看相册")) {
                        contextMenu.dragging = false;
                        albumView = new PhotoAlbumView(item.text, item.time, true, this, 0);
                        albumView.setBounds(0, TT365.topOffset, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topOffset);
                        ChatManager.registerView(item.text, albumView);
                        albumView.loadList();
                    } else if (label.equals("看微博")) {
                        contextMenu.dragging = false;
                        WeiboTarget target = new WeiboTarget();
                        target.account = item.text;
                        blogView = new WeiboPage(item.text, item.time, target, 2, this, 0);
                        blogView.setBounds(0, TT365.topOffset, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topOffset);
                        ChatManager.registerView(item.text, blogView);
                        blogView.loadPosts();
                    } else if (label.equals("头像动画")) {
                        contextMenu.checked[index] = !contextMenu.checked[index];
                        if (contextMenu.checked[index]) {
                            animLevel = 1;
                        } else {
                            animLevel = 0;
                        }
                        contextMenu.redraw();
                        // The avatar animation choice is saved right away.
                        saveIntSettings();
                    } else {
                        contextMenu.dragging = false;
                        TT365.mainView.refresh();
                    }
                } else {
                    contextMenu.dragging = false;
                    TT365.mainView.refresh();
                }
            }
        } else if (source == fontNameMenu) {
            // The label is the font name itself; clampFont runs after the change, before the font
            // is saved.
            TT365.chatFont.a = label;
            FontTable.clampFont(TT365.chatFont);
            ChatFontStore.saveChatFont();
            // The menu reference is dropped so it is built again next time.
            fontNameMenu = null;
            confirm(false);
            TT365 app = TT365.instance;
            TT365.isCurrentMark((LayoutPanel) this);
        } else if (source == fontSizeMenu) {
            // The label must be a plain integer, or parseInt throws NumberFormatException.
            int size = Integer.parseInt(label);
            TT365.chatFont.b = size;
            FontTable.clampFont(TT365.chatFont);
            ChatFontStore.saveChatFont();
            fontSizeMenu = null;
            confirm(false);
            TT365 app = TT365.instance;
            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    // Places the back row, cannons and pawns for the given side (0 or 1).
    public final void placePieces(int side, boolean update) {
        int column = 0;
        // The back row is symmetric: codes 5,4,3,2,1,2,3,4,5 across the nine files.
        int[] backRow = {5, 4, 3, 2, 1, 2, 3, 4, 5};
        for (int i = 0; i < 9; i++) {
            // Side 0 uses row 9 and codes offset by 8, so column 0 gets 13; side 1 uses row 0 with
            // no offset, so column 0 gets 5.
            board2.setCell(i, 9 - side * 9, (1 - side) * 8 + backRow[i]);
        }
        // Cannons go on files 1 and 7, in row 7 for side 0 and row 2 for side 1.
        board2.setCell(1, 7 - side * 5, (1 - side) * 8 + 6);
        board2.setCell(7, 7 - side * 5, (1 - side) * 8 + 6);
        // Pawns go on files 0, 2, 4, 6 and 8, in row 6 for side 0 and row 3 for side 1.
        for (; column < 9; column += 2) {
            board2.setCell(column, 6 - side * 3, (1 - side) * 8 + 7);
        }
        returnToMenu(update);
    }
}
