package com.tt365.table;
import android.graphics.Paint;

import com.tt365.Book;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.MessageLogView;
import com.tt365.PacketData;
import com.tt365.PendingItem;
import com.tt365.Refreshable;
import com.tt365.SaveData;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.UpdateListener;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.net.weibo.AccountManager;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class DoudizhuTable extends ChatLayout
        implements FileCallback, VisibilityListener, Refreshable,
                   LayoutPanel, Updatable, MenuListener,
                   ItemClickListener, ValueHolder,
                   ScrollListener, UpdateListener, Runnable {

    public static HitBox primaryHitBox = null;
    public static HitBox secondaryHitBox = null;
    public int layoutLeft;
    public int layoutTop;
    public int layoutWidth;
    public int layoutHeight;
    public BitmapHolder[] seatBitmaps = new BitmapHolder[3];
    public FrameCursor[] seatCursors = new FrameCursor[3];
    public int lastSeat2 = -1;
    public Book[] friendList = new Book[3];
    public TableInfo tableInfo = null;
    public byte[] pendingData = new byte[0];
    public int roundValue = 0;
    public int scoreValue = 0;
    public int stepValue = 0;
    public int timeValue = 18;
    public CellView[] widgets = new CellView[4];
    public PacketData lastPacket = null;
    public int markedIndex = -1;
    public byte resultCode = -1;
    public String[] seatNames = new String[3];
    public byte phase = 0;
    public int[] cardValues = new int[0];
    public boolean autoPlay;
    public ArrayList blockedNames;
    public ScrollableList messageBox;
    public MessageLogView chatPanel2;
    public GridTable bidPanel;
    public boolean layoutDirty;
    public boolean layoutDirty2;
    public boolean boundsDirty;
    public DoudizhuGame cardData;
    public ListItem currentScreen;
    public short cursorIndex;
    /** Index of the current background picture; -1 when none is chosen. */
    public int backgroundIndex;
    public String configName;
    public boolean hasCustomSkin;
    public int filterMode;
    public int backgroundY;
    public ScrollableList bidMenu;
    public BrightnessPopup brightnessBar;
    public ScrollableList actionMenu;
    public GameScreen animator2;
    public ScrollableList confirmPopup;
    public int colorIndex;
    public boolean backgroundChanged;
    public ArgbColor timerA;
    public ArgbColor timerB;
    public ArgbColor timerC;
    public boolean hasStoredFlag;
    public boolean chatAccepted;
    public boolean soundEnabled;
    public ChatInputPanel overlay;
    public ContactListView audienceDialog;
    public boolean fullScreen;
    public ProfileEditor animator;
    public WeiboPage cardDealer;
    public PhotoAlbumView albumDialog;
    public byte avatarAnimFlag;

    /**
     * Handles a selection in one of the table's menus: the main menu, the background menu,
     * the brightness level menu and the player menu.
     */
    @Override
    public final void onItemClick(int index, String label, Object source) {
        if (source == messageBox) {
            // Items are matched by their label text, so a renamed label must be renamed here as
            // well.
            if (label.equals("得分")) {
                clearPendingPopup(false);
                this.refreshScoreTable();
            } else if (label.equals("聊天")) {
                clearPendingPopup(false);
                this.onActionButton(true);
            } else if (label.equals("旁观者")) {
                clearPendingPopup(false);
                try {
                    // The dialog is built only once; while it exists, choosing this item does
                    // nothing more.
                    if (this.audienceDialog == null) {
                        int size = this.blockedNames.size();
                        ArrayList spectators = new ArrayList();

                        for (int i = 0; i < size; ++i) {
                            String id = (String) this.blockedNames.get(i);
                            // The spectator list holds ids as strings. An id that is not a short
                            // throws, and the catch below then abandons the dialog.
                            Book player = this.cardData.findPlayer(Short.parseShort(id));
                            if (player != null) {
                                spectators.add(player);
                            } else {
                                // Unknown spectator: ask the server for the details and show a placeholder meanwhile
                                short playerId = Short.parseShort(id);
                                this.cardData.sendPacket(ByteArrayStream.playerInfoCommand, DoudizhuGame.encodeShort(playerId));
                                // The placeholder keeps the dialog in the same order as
                                // blockedNames while the details are fetched.
                                spectators.add(new Book());
                            }
                        }

                        this.audienceDialog = new ContactListView(this, this, 0);
                        // It fills the screen below the top bar.
                        this.audienceDialog.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        this.audienceDialog.setFriends(spectators);
                        ListItem selected = TT365View.getSelectedPanel();
                        // The table is disabled only when it is the panel currently shown.
                        if (selected != null && selected == this.currentScreen) {
                            this.setEnabled(false);
                            TT365.isCurrentMark((LayoutPanel) this);
                        }

                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (label.equals("接受聊天")) {
                // The flag and its checkbox are kept equal, then saved.
                this.chatAccepted = !this.chatAccepted;
                if (this.chatAccepted) {
                    this.messageBox.checked[index] = true;
                } else {
                    this.messageBox.checked[index] = false;
                }

                TT365.isCurrentMark((LayoutPanel) this);
                this.savePreferences();
            } else if (label.equals("开声音")) {
                this.soundEnabled = !this.soundEnabled;
                if (this.soundEnabled) {
                    this.messageBox.checked[index] = true;
                } else {
                    this.messageBox.checked[index] = false;
                }

                TT365.isCurrentMark((LayoutPanel) this);
                this.savePreferences();
                // Unlike chat, the sound toggle also resyncs the half-screen state.
                this.syncHalfScreen();
            } else if (label.equals("背景")) {
                clearPendingPopup(false);
                this.showMenuPopup(0, 0);
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (label.equals("帮助")) {
                clearPendingPopup(false);
                if (this.overlay == null) {
                    StringBuffer buffer = new StringBuffer()
                            .append("触摸屏手机：用触笔点牌来抽牌。\n\n");
                    this.overlay = new ChatInputPanel(this, 0);
                    this.overlay.setText(buffer.toString());
                    this.overlay.title = "帮助";
                    ListItem selected = TT365View.getSelectedPanel();
                    if (selected != null && selected == this.currentScreen) {
                        this.setEnabled(false);
                        TT365.isCurrentMark((LayoutPanel) this);
                    }
                }
            } else if (label.equals("半屏模式")) {
                // The checkbox state is copied into fullScreen below. Every menu scrolls back to
                // the top because the panel sizes change.
                this.messageBox.checked[index] = !this.messageBox.checked[index];
                if (this.bidMenu != null) {
                    this.bidMenu.scrollOffset = 0;
                }

                if (this.confirmPopup != null) {
                    this.confirmPopup.scrollOffset = 0;
                }

                if (this.actionMenu != null) {
                    this.actionMenu.scrollOffset = 0;
                }

                if (this.messageBox != null) {
                    this.messageBox.scrollOffset = 0;
                }

                boolean checked = this.messageBox.checked[index];
                // Layout flags are set and preferences saved only when the mode actually changes.
                if (this.fullScreen != checked) {
                    this.fullScreen = checked;
                    this.layoutDirty = true;
                    this.boundsDirty = true;
                    this.layoutDirty2 = true;
                    this.chatPanel2.scrollOffset = 0;
                    this.bidPanel.scrollX = 0;
                    this.bidPanel.scrollY = 0;
                    if (this.overlay != null) {
                        this.overlay.needsLayout = true;
                    }

                    if (this.audienceDialog != null) {
                        this.audienceDialog.needsLayout = true;
                    }

                    this.savePreferences();
                }

                // This runs even when the mode did not change.
                if (this.fullScreen) {
                    this.relayoutPanels();
                    this.relayoutHand();
                    this.setVisible(false);
                } else {
                    this.setEnabled(true);
                }

                clearPendingPopup(true);
            } else if (label.equals("取消")) {
                clearPendingPopup(true);
            } else if (label.equals("离去")) {
                // The penalty warning appears only in phase 2 or 3 and only when autoPlay is off.
                // Any other state gets the plain confirmation.
                String message = this.phase != 2 && this.phase != 3 || this.autoPlay ? "确认离去吗？"
                        : "逃跑罚分，退出吗？";

                clearPendingPopup(true);
                // The event payload is colon-separated: user name, cursor index, then the message.
                TT365.mainView.postEvent("TT_AskDia2", "BD_Left:" + this.cardData.userName + ":" + (int) this.cursorIndex + ":" + message);
            }
        } else if (source == this.bidMenu) {
            clearPopupFlags();
            // Layout of this menu, with n = backgroundNames.length: 0..n-1 are backgrounds, n
            // picks a file, n+1 adjusts brightness, n+2 toggles hasStoredFlag, n+3..n+5 choose
            // colours, and any other index just clears the popup. A negative index means nothing
            // was chosen.
            if (index < 0) {
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (index < TT365.backgroundNames.length) {
                // Choosing a built-in background drops any custom picture name.
                this.configName = null;
                this.backgroundIndex = index;
                this.brightnessBar.selectedIndex = 0;
                this.brightnessBar.brightness = 0;
                this.brightnessBar.contrast = 0;
                int[] colors = ThemeStore.readTheme("doudz3", TT365.argsList[this.backgroundIndex]);
                // A theme needs at least five ints, in this order: filter mode, filter level, and
                // three timer colours. A missing or short saved theme falls back to the defaults
                // for this background.
                if (colors == null || colors.length < 5) {
                    colors = ThemeStore.getThemeColors(this.backgroundIndex);
                }

                if (colors != null && colors.length > 4) {
                    this.filterMode = colors[0];
                    this.backgroundY = colors[1];
                    this.timerA = new ArgbColor(colors[2], false);
                    this.timerB = new ArgbColor(colors[3], false);
                    this.timerC = new ArgbColor(colors[4], false);
                    // A level of zero or less forces filter mode 0, so an empty level never
                    // selects the brightness or contrast row. Mode 1 maps to row 1 with the level
                    // as brightness, and mode -1 maps to row 2 with the level as contrast.
                    if (this.backgroundY <= 0) {
                        this.filterMode = 0;
                    }

                    if (this.filterMode == 1) {
                        this.brightnessBar.selectedIndex = 1;
                        this.brightnessBar.brightness = this.backgroundY;
                    } else if (this.filterMode == -1) {
                        this.brightnessBar.selectedIndex = 2;
                        this.brightnessBar.contrast = this.backgroundY;
                    }
                } else if (index < 3) {
                    this.filterMode = 0;
                    this.backgroundY = 0;
                } else {
                    this.filterMode = -1;
                    this.backgroundY = 50;
                }

                this.backgroundChanged = false;
                this.hasCustomSkin = true;
                // Marks the chosen background row in the menu.
                this.bidMenu.hoverRow = index;
                this.bidMenu.dragging = false;
                TT365.isCurrentMark((LayoutPanel) this);
            } else if (index == TT365.backgroundNames.length) {
                this.bidMenu.dragging = false;
                TT365View.setFileCallback((FileCallback) this);
            } else if (index == TT365.backgroundNames.length + 1) {
                // Brightness can only be adjusted once a custom picture or a built-in background
                // is chosen. Otherwise the return below is skipped and a dialog is shown.
                if (this.configName != null || this.backgroundIndex != -1) {
                    // Rows are about five thirds of a line high. For example, with lineHeight 30
                    // each row is 30 + 20 = 50, and three labels give a popup height of 3 * 50 +
                    // 10 = 160.
                    int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight * 2 / 3;
                    this.brightnessBar.itemHeight = itemHeight;
                    int popupHeight = itemHeight * this.brightnessBar.labels.length + 10;
                    int popupWidth = 120;
                    Paint paint = ChatLayout.paintBelow1;

                    for (int i = 0; i < this.brightnessBar.labels.length; ++i) {
                        // Each label needs two and a half line heights plus its text width, and
                        // the popup is never narrower than 120. With lineHeight 30, that is 75
                        // plus the text width.
                        int width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2 + (int) paint.measureText(this.brightnessBar.labels[i]);
                        if (popupWidth < width) {
                            popupWidth = width;
                        }
                    }

                    // Place the popup to the right of the selected row and keep it on screen
                    int x = this.bidMenu.bounds.left + this.bidMenu.bounds.width;
                    // The popup is centred on the clicked row: the row's top plus 3, plus half a
                    // row, minus half the popup height. The next line then lifts it by a fifth of
                    // its height.
                    int rowCenter = this.bidMenu.bounds.top + 3 + this.bidMenu.getRowHeight() * index + this.bidMenu.getRowHeight() / 2 - popupHeight / 2;
                    // Clamp to the right edge first, then to the left. A popup wider than the
                    // screen ends up at x = 0.
                    if (x + popupWidth > screenWidth) {
                        x = screenWidth - popupWidth;
                    }

                    if (x < 0) {
                        x = 0;
                    }

                    int y = rowCenter - popupHeight / 5;
                    if (y < TT365.topBarHeight) {
                        y = TT365.topBarHeight;
                    }

                    // Clamp order matters. The top bar is checked, then dividerY, then the top bar
                    // again. If the popup is taller than the space between them, the last check
                    // wins: the popup starts at the top bar and its height shrinks to fit above
                    // dividerY.
                    if (y + popupHeight > dividerY) {
                        y = dividerY - popupHeight;
                    }

                    if (y < TT365.topBarHeight) {
                        y = TT365.topBarHeight;
                        popupHeight = dividerY - y;
                    }

                    // The brightness rows are reset and then rebuilt from the current filter,
                    // using the same rule as when a background is chosen.
                    this.brightnessBar.selectedIndex = 0;
                    this.brightnessBar.brightness = 0;
                    this.brightnessBar.contrast = 0;
                    if (this.backgroundY <= 0) {
                        this.filterMode = 0;
                    }

                    if (this.filterMode == 1) {
                        this.brightnessBar.selectedIndex = 1;
                        this.brightnessBar.brightness = this.backgroundY;
                    } else if (this.filterMode == -1) {
                        this.brightnessBar.selectedIndex = 2;
                        this.brightnessBar.contrast = this.backgroundY;
                    }

                    this.brightnessBar.setBounds(x, y, popupWidth, popupHeight);
                    this.brightnessBar.pressed = true;
                    this.bidMenu.dragging = true;
                    TT365.isCurrentMark((LayoutPanel) this);
                    return;
                }
                TT365.mainView.showDialog("未选定背景图片，不需要进行亮度调整！", 0, null);
            } else if (index == TT365.backgroundNames.length + 2) {
                this.hasStoredFlag = !this.hasStoredFlag;
                if (this.hasStoredFlag) {
                    this.bidMenu.checked[TT365.backgroundNames.length + 2] = true;
                } else {
                    this.bidMenu.checked[TT365.backgroundNames.length + 2] = false;
                }

                TT365.isCurrentMark((LayoutPanel) this);
            } else if (index != TT365.backgroundNames.length + 3 && index != TT365.backgroundNames.length + 4 && index != TT365.backgroundNames.length + 5) {
                clearPopupFlags();
                TT365.isCurrentMark((LayoutPanel) this);
            } else {
                // Maps the three colour items to 0..2. For example, with n = 6, index 10 gives
                // colorIndex 1.
                this.colorIndex = index - TT365.backgroundNames.length - 3;
                TT365View.colorSource = this;
                this.bidMenu.dragging = false;
                TT365.isCurrentMark((LayoutPanel) this);
                TT365.mainView.log("TT_ColorPDia");
            }
        } else if (source == this.actionMenu) {
            if (this.brightnessBar.selectedIndex == 1) {
                // A menu index becomes a level of (index + 1) * 2, so index 0 gives 2 and index 4
                // gives 10. Whether it sets brightness or contrast depends on the row chosen in
                // brightnessBar; row 0 changes nothing.
                this.brightnessBar.setBrightness((index + 1) * 2);
            } else if (this.brightnessBar.selectedIndex == 2) {
                this.brightnessBar.setContrast((index + 1) * 2);
            }

            this.actionMenu.dragging = false;
            TT365.isCurrentMark((LayoutPanel) this);
        } else if (source == this.confirmPopup) {
            // Without a send thread, only items 4 and above still work; the first four need the
            // connection.
            if (ChatManager.sendThread == null && index < 4) {
                this.confirmPopup.dragging = false;
                TT365.mainView.showDialog("您目前TT已离线，无法执行此操作！", 0, null);
            } else {
                PendingItem item;
                // lastSeat2 == -1 means no seat is chosen, and then every item only closes the
                // popup. Otherwise friendList at that seat must hold a player.
                if (this.lastSeat2 != -1) {
                    item = new PendingItem();
                    item.text = this.friendList[this.lastSeat2].title;
                } else {
                    item = null;
                }

                if (item != null) {
                    if (label.equals("加为TT好友")) {
                        this.confirmPopup.dragging = false;
                        TT365.startAddFriend(item);
                    } else if (label.equals("看资料")) {
                        this.confirmPopup.dragging = false;
                        SaveData info = ChatManager.getPeerInfo(item.text);
                        TreeNode node = new TreeNode();
                        node.text = item.text;
                        node.timestamp = this.friendList[this.lastSeat2].timestamp;
                        this.animator = new ProfileEditor(node, info, true, this, 0);
                        this.animator.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        ChatManager.putGroupInfo(node.text, this.animator);
                        this.animator.loadProfile();
                    } else if (label.equals("看相册")) {
                        this.confirmPopup.dragging = false;
                        this.albumDialog = new PhotoAlbumView(item.text, item.time, true, this, 0);
                        this.albumDialog.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        ChatManager.putProfile(item.text, this.albumDialog);
                        this.albumDialog.loadList();
                    } else if (label.equals("看微博")) {
                        this.confirmPopup.dragging = false;
                        AccountManager account = new AccountManager();
                        account.title = item.text;
                        this.cardDealer = new WeiboPage(item.text, item.time, account, 2, this, 0);
                        this.cardDealer.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
                        ChatManager.putContact(item.text, this.cardDealer);
                        this.cardDealer.loadPosts();
                    } else if (label.equals("头像动画")) {
                        // avatarAnimFlag follows the checkbox: 1 when checked, 0 otherwise.
                        this.confirmPopup.checked[index] = !this.confirmPopup.checked[index];
                        if (this.confirmPopup.checked[index]) {
                            this.avatarAnimFlag = 1;
                        } else {
                            this.avatarAnimFlag = 0;
                        }

                        this.confirmPopup.redraw();

                        // Store both settings in doudz3/stores/ints.tt
                        try {
                            // mkdir creates only one level, so each directory is made in turn.
                            File gameDir = new File(TT365.storageDir, "doudz3");
                            if (!gameDir.exists()) {
                                gameDir.mkdir();
                            }

                            File storesDir = new File(gameDir, "stores");
                            if (!storesDir.exists()) {
                                storesDir.mkdir();
                            }

                            // The file is rebuilt from scratch as two bytes: byte 0 is
                            // hasStoredFlag (1 or 0) and byte 1 is avatarAnimFlag. Failures are
                            // silently ignored, while the in-memory flag and the checkbox keep the
                            // new state.
                            File file = new File(storesDir, "ints.tt");
                            if (file.exists()) {
                                file.delete();
                            }

                            file.createNewFile();
                            FileOutputStream stream = null;

                            try {
                                stream = new FileOutputStream(file);
                                byte[] data = new byte[2];
                                if (this.hasStoredFlag) {
                                    data[0] = 1;
                                } else {
                                    data[0] = 0;
                                }

                                data[1] = this.avatarAnimFlag;
                                stream.write(data);
                                stream.flush();
                            } catch (Throwable e) {
                            }

                            // This sits outside the inner try, so it runs even when opening or
                            // writing failed.
                            FileUtil.syncAndClose(stream);
                        } catch (Throwable e) {
                        }
                    } else {
                        this.confirmPopup.dragging = false;
                        TT365.mainView.isReady2();
                    }
                } else {
                    this.confirmPopup.dragging = false;
                    TT365.mainView.isReady2();
                }
            }
        }
    }
}
