package com.tt365.table2;

import android.graphics.Paint;

import com.tt365.Book;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.ContactSaveData;
import com.tt365.GridTable;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.PendingItem;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.TreeNode;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.PanelHost;
import com.tt365.capture.TabListener;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.storage.ChatFontStore;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.HitBox;
import com.tt365.util.PanelListener;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class DoudizhuTable extends ChatLayout
    implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable
{

    public int originX;
    public int originY;
    public int spanHeight;
    /**
     * Indexed by seat, 0 to 2.
     */
    public Book players[] = new Book[3];
    public HitBox avatarBounds[] = new HitBox[3];
    public int turnTimeout = 60;
    /**
     * -1 when no seat is focused, otherwise an index into players.
     */
    public int focusedSeat = -1;
    /**
     * Starts empty, never null.
     */
    public Card handCards[] = new Card[0];
    public int drawnCount = 0;
    public int bidRound2 = 0;
    public int backCount = 0;
    public int flagCount = 0;
    public int cardSpacing = 12;
    public int cardHeightHalf = 10;
    public int bottomGap = 26;
    public CellView seatPanels[] = new CellView[4];
    public int activeBidIndex = -1;
    public byte bidValues[] = new byte[3];
    public byte currentTurn = -1;
    public byte dealer = -1;

    public byte phase = 0;

    public byte bombCount = 0;

    public boolean autoPlay;

    public ArrayList chatMessages;
    public ScrollableList menuPanel;
    public GridTable handView;

    public boolean dirtyFlagA;
    public boolean dirtyFlagB;
    public boolean dirtyFlagC;

    public TableManager connection;

    public ListItem currentPage;

    public short gameId;

    public int backgroundIndex;
    public String currentFileName;
    public boolean backgroundLoaded;
    public int bankerType;
    public int bankerCount;
    public ScrollableList chatPanel;
    public BrightnessPopup busyBar;
    public ScrollableList cancelButton;
    public GameScreen levelNames;
    public ScrollableList actionMenu;
    public int colorIndex;
    public boolean backgroundChanged;
    public ArgbColor colorRed;
    public ArgbColor colorYellow;
    public ArgbColor bottomNameStyle;
    public boolean hasChat;
    public boolean acceptChat;
    public boolean soundEnabled;
    public ChatInputPanel popup;
    public ContactListView overlay;
    public boolean fullScreenMode;
    public ProfileEditor menu;
    public WeiboPage aboutScreen;
    public PhotoAlbumView albumDialog;

    public ScrollableList dialogH;

    public ScrollableList bottomButton;

    public byte avatarAnimFlag;

    /**
     * Routes a click by which list sent it, then by the row's label or row index. Menu rows are
     * matched on their exact label text, so renaming a label without changing the matching string
     * here silently disables that action.
     */
    @Override
    public final void onItemClick(int i, String s, Object obj)
    {
        if(obj == menuPanel)
        {
            if(s.equals("\u5F97\u5206"))
            {
                finishDialog(false);
                refreshScoreBoard();
            } else
            if(s.equals("\u804A\u5929"))
            {
                finishDialog(false);
                onCountdown(true);
            } else
            if(s.equals("\u65C1\u89C2\u8005"))
            {
                finishDialog(false);
                try
                {
                    if(overlay == null)
                    {
                        // Each entry is a player id held as a decimal string. A non-numeric entry
                        // makes the parse throw, the catch below prints it, and no overlay is
                        // built.
                        int size = chatMessages.size();
                        ArrayList list = new ArrayList<>();
                        for(int index = 0; index < size; index++)
                        {
                            String id = (String)chatMessages.get(index);
                            Book book = connection.getPlayer(Short.parseShort(id));
                            if(book != null)
                            {
                                list.add(book);
                            } else
                            {
                                // Unknown ids still get a blank Book, so the list keeps one entry
                                // per id in the same order.
                                Short.parseShort(id);
                                list.add(new Book());
                            }
                        }

                        overlay = new ContactListView(this, this, 0);
                        overlay.setBounds4(0, TT365.countAp, ChatLayout.width, ChatLayout.height - TT365.countAp);
                        overlay.setFriends(list);
                        ListItem page = TT365View.getCurrentPage();
                        // The view is only disabled and redrawn when this table is the page on
                        // screen. Otherwise the overlay is built but the current display is left
                        // alone.
                        if(page != null && page == currentPage)
                        {
                            setEnabled(false);
                            TT365.isCurrentMark((LayoutPanel)this);
                        }
                        return;
                    }
                }
                catch(Throwable throwable)
                {
                    throwable.printStackTrace();
                }
            } else
            if(s.equals("\u63A5\u53D7\u804A\u5929"))
            {
                // The check mark mirrors the flag, and the change is applied locally only. The
                // sound toggle below also sends the settings out.
                acceptChat = !acceptChat;
                if(acceptChat)
                    menuPanel.checked[i] = true;
                else
                    menuPanel.checked[i] = false;
                TT365.isCurrentMark((LayoutPanel)this);
                applySettings();
            } else
            if(s.equals("\u5F00\u58F0\u97F3"))
            {
                soundEnabled = !soundEnabled;
                if(soundEnabled)
                    menuPanel.checked[i] = true;
                else
                    menuPanel.checked[i] = false;
                TT365.isCurrentMark((LayoutPanel)this);
                applySettings();
                sendSettings();
            } else
            if(s.equals("\u80CC\u666F"))
            {
                finishDialog(false);
                showInfoPanel(0, 0);
                TT365.isCurrentMark((LayoutPanel)this);
            } else
            if(s.equals("\u5E2E\u52A9"))
            {
                finishDialog(false);
                if(popup == null)
                {
                    StringBuffer stringbuffer = (new StringBuffer()).append("\u5982\u4F55\u9009\u724C\uFF1F\n\u7528\u624B\u6307\u70B9\u724C\u6765\u62BD\u724C\u3002\n\n").append("\u5728\u804A\u5929\u65F6\uFF0C\u6709\u51E0\u4E2A\u56FE\u6807\u6309\u94AE\uFF0C\u5B83\u4EEC\u662F\u4EC0\u4E48\u529F\u80FD\uFF1F\n").append("\u5982\u679C\u60A8\u4E0D\u77E5\u9053\u67D0\u4E2A\u56FE\u6807\u6309\u94AE\u7684\u529F\u80FD\uFF0C\u7528\u624B\u6307\u6309\u4F4F\u5B83\uFF0C\u7136\u540E\u62D6\u52A8\uFF0C\u5C31\u4F1A\u5F39\u51FA\u5B83\u7684\u529F\u80FD\u63D0\u793A\u3002\n\n").append("\u5728\u804A\u5929\u65F6\uFF0C\u5982\u4F55\u8FDB\u884C\u6587\u5B57\u8F93\u5165\uFF1F\n").append("\u5982\u679C\u804A\u5929\u6846\u9644\u8FD1\u6709\u952E\u76D8\u56FE\u6807\u6309\u94AE\uFF0C\u7528\u624B\u6307\u70B9\u952E\u76D8\u56FE\u6807\u6309\u94AE\uFF0C\u5C31\u5F39\u51FA\u8F6F\u952E\u76D8\uFF1B\u5982\u679C\u804A\u5929\u6846\u9644\u8FD1\u6CA1\u6709\u952E\u76D8\u56FE\u6807\u6309\u94AE\uFF0C\u7528\u624B\u6307\u70B9\u804A\u5929\u8F93\u5165\u6846\uFF0C\u5C31\u5F39\u51FA\u8F6F\u952E\u76D8\u3002\n");
                    popup = new ChatInputPanel(this, 0);
                    popup.setText(stringbuffer.toString());
                    popup.title = "\u5E2E\u52A9";
                    ListItem page = TT365View.getCurrentPage();
                    if(page != null && page == currentPage)
                    {
                        setEnabled(false);
                        TT365.isCurrentMark((LayoutPanel)this);
                    }
                }
            } else
            if(s.equals("\u534A\u5C4F\u6A21\u5F0F"))
            {
                // The scroll offsets are reset on every toggle. The layout rebuild only runs when
                // the mode actually changes, and it sets all three dirty flags and resets the hand
                // view's scroll.
                boolean aflag[] = menuPanel.checked;
                boolean flag;
                if(!aflag[i])
                    flag = true;
                else
                    flag = false;
                aflag[i] = flag;
                if(chatPanel != null)
                    chatPanel.scrollOffset = 0;
                if(actionMenu != null)
                    actionMenu.scrollOffset = 0;
                if(cancelButton != null)
                    cancelButton.scrollOffset = 0;
                if(menuPanel != null)
                    menuPanel.scrollOffset = 0;
                boolean flag2 = menuPanel.checked[i];
                if(fullScreenMode != flag2)
                {
                    fullScreenMode = flag2;
                    dirtyFlagA = true;
                    dirtyFlagC = true;
                    dirtyFlagB = true;
                    handView.scrollX = 0;
                    handView.scrollY = 0;
                    if(popup != null)
                        popup.needsLayout = true;
                    if(overlay != null)
                        overlay.needsLayout = true;
                    applySettings();
                }
                // Entering the mode flushes the pending X and Y work before hiding. Leaving it
                // re-enables the view instead.
                if(fullScreenMode)
                {
                    flushPendingX();
                    flushPendingY();
                    setVisible(false);
                } else
                {
                    setEnabled(true);
                }
                finishDialog(true);
            } else
            if(s.equals("\u53D6\u6D88"))
                finishDialog(true);
            else
            if(s.equals("\u79BB\u53BB"))
            {
                String s1;
                // Leaving during play costs points unless auto-play is on
                if(phase != 2 && phase != 3 || autoPlay)
                    s1 = "\u786E\u8BA4\u79BB\u53BB\u5417\uFF1F";
                else
                    s1 = "\u9003\u8DD1\u7F5A\u5206\uFF0C\u9000\u51FA\u5417\uFF1F";
                finishDialog(true);
                // The dialog key carries "BD_Left:<roomId>:<gameId>:<message>". gameId is widened
                // to int so it prints as a number, not a char.
                TT365.mainView.showAskDialog("TT_AskDia2", (new StringBuilder()).append("BD_Left:").append(connection.roomId).append(":").append((int)gameId).append(":").append(s1).toString());
            }
        } else
        if(obj == chatPanel)
        {
            consumeDirtyFlags();
            if(i < 0)
            {
                // A negative row selects nothing and only redraws.
                TT365.isCurrentMark((LayoutPanel)this);
            } else
            if(i < TT365.backgroundNames.length)
            {
                // Picking a built-in background drops any picked file, so backgroundIndex alone
                // decides the image from here on.
                currentFileName = null;
                backgroundIndex = i;
                busyBar.selectedIndex = 0;
                busyBar.brightness = 0;
                busyBar.contrast = 0;
                int ai[] = ThemeStore.readTheme("doudz3", TT365.argsList[backgroundIndex]);
                // A saved theme needs at least five ints: type, amount, then three ARGB colors.
                // Anything shorter falls back to the built-in colors for this index.
                if(ai == null || ai.length < 5)
                    ai = ThemeStore.getThemeColors(backgroundIndex);
                if(ai != null && ai.length > 4)
                {
                    bankerType = ai[0];
                    bankerCount = ai[1];
                    colorRed = new ArgbColor(ai[2], false);
                    colorYellow = new ArgbColor(ai[3], false);
                    bottomNameStyle = new ArgbColor(ai[4], false);
                    // An amount of zero or less disables the adjustment. Type 1 means brightness
                    // and -1 means contrast, and the popup's selected row follows that (1 or 2).
                    if(bankerCount <= 0)
                        bankerType = 0;
                    if(bankerType == 1)
                    {
                        busyBar.selectedIndex = 1;
                        busyBar.brightness = bankerCount;
                    } else
                    if(bankerType == -1)
                    {
                        busyBar.selectedIndex = 2;
                        busyBar.contrast = bankerCount;
                    }
                } else
                if(i < 3)
                {
                    bankerType = 0;
                    bankerCount = 0;
                } else
                {
                    bankerType = -1;
                    bankerCount = 50;
                }
                backgroundChanged = false;
                backgroundLoaded = true;
                chatPanel.hoverRow = i;
                chatPanel.dragging = false;
                TT365.isCurrentMark((LayoutPanel)this);
            } else
            if(i == TT365.backgroundNames.length)
            {
                chatPanel.dragging = false;
                TT365View.pickFile((FileCallback)this);
            } else
            if(i == TT365.backgroundNames.length + 1)
            {
                // Brightness can only be adjusted once a background is chosen, either a picked
                // file or a built-in index.
                if(currentFileName != null || backgroundIndex != -1)
                {
                    // The row is about 5/3 of the font height. With fontHeight 18 that is 18 + 12
                    // = 30, so three labels give 30 * 3 + 10 = 100 px of height.
                    int rowHeight = ChatLayout.fontHeight + ChatLayout.fontHeight * 2 / 3;
                    busyBar.rowHeight = rowHeight;
                    int popupHeight = rowHeight * busyBar.labels.length + 10;
                    int popupWidth = 120;
                    Paint paint = ChatLayout.paintBelow1;
                    for(int index = 0; index < busyBar.labels.length; index++)
                    {
                        // Each label needs 2.5 font heights of padding plus its text width, and
                        // the popup is never narrower than 120. With fontHeight 18 that is 45 px
                        // plus the text.
                        int labelWidth = ChatLayout.fontHeight * 2 + ChatLayout.fontHeight / 2 + (int)paint.measureText(busyBar.labels[index]);
                        if(popupWidth < labelWidth)
                            popupWidth = labelWidth;
                    }

                    // The popup opens right of the list and is pulled back inside the screen
                    // width, then pinned at x 0 if it is still too wide.
                    int popupX = chatPanel.bounds.x + chatPanel.bounds.width;
                    int rowCenterY = chatPanel.bounds.y + 3 + chatPanel.rowHeight() * i + chatPanel.rowHeight() / 2 - popupHeight / 2;
                    if(popupX + popupWidth > width)
                        popupX = width - popupWidth;
                    if(popupX < 0)
                        popupX = 0;
                    // The popup sits a fifth of its height above the row centre. It is clamped to
                    // the top first, then to contentBottom, and then the top is checked again. If
                    // it still starts above countAp, it is taller than the space, so it is
                    // shortened instead.
                    int popupY = rowCenterY - popupHeight / 5;
                    if(popupY < TT365.countAp)
                        popupY = TT365.countAp;
                    if(popupY + popupHeight > contentBottom)
                        popupY = contentBottom - popupHeight;
                    if(popupY < TT365.countAp)
                    {
                        popupY = TT365.countAp;
                        popupHeight = contentBottom - popupY;
                    }
                    busyBar.selectedIndex = 0;
                    busyBar.brightness = 0;
                    busyBar.contrast = 0;
                    if(bankerCount <= 0)
                        bankerType = 0;
                    if(bankerType == 1)
                    {
                        busyBar.selectedIndex = 1;
                        busyBar.brightness = bankerCount;
                    } else
                    if(bankerType == -1)
                    {
                        busyBar.selectedIndex = 2;
                        busyBar.contrast = bankerCount;
                    }
                    busyBar.setBounds(popupX, popupY, popupWidth, popupHeight);
                    busyBar.pressed = true;
                    chatPanel.dragging = true;
                    TT365.isCurrentMark((LayoutPanel)this);
                    return;
                }
                TT365.mainView.showMessage("\u672A\u9009\u5B9A\u80CC\u666F\u56FE\u7247\uFF0C\u4E0D\u9700\u8981\u8FDB\u884C\u4EAE\u5EA6\u8C03\u6574\uFF01", 0, null);
            } else
            if(i == TT365.backgroundNames.length + 2)
            {
                hasChat = !hasChat;
                // (7 + length) - 5 is length + 2, which is this row's own index, so the check mark
                // lands on the clicked row.
                int checkIndex = 7 + TT365.backgroundNames.length;
                if(hasChat)
                {
                    boolean aflag3[] = chatPanel.checked;
                    checkIndex -= 5;
                    aflag3[checkIndex] = true;
                } else
                {
                    boolean aflag4[] = chatPanel.checked;
                    checkIndex -= 5;
                    aflag4[checkIndex] = false;
                }
                TT365.isCurrentMark((LayoutPanel)this);
            } else
            if(i != TT365.backgroundNames.length + 3 && i != TT365.backgroundNames.length + 4 && i != TT365.backgroundNames.length + 5)
            {
                consumeDirtyFlags();
                TT365.isCurrentMark((LayoutPanel)this);
            } else
            {
                // Gives 0, 1 or 2 for the three color rows. The color dialog reports back through
                // colorSource.
                colorIndex = i - TT365.backgroundNames.length - 3;
                TT365View.colorSource = this;
                chatPanel.dragging = false;
                TT365.isCurrentMark((LayoutPanel)this);
                TT365.mainView.showDialog("TT_ColorPDia");
            }
        } else
        if(obj == cancelButton)
        {
            // Row i sets the value to (i + 1) * 2, so row 0 gives 2 and row 4 gives 10. When
            // neither mode is selected, the click does nothing.
            if(busyBar.selectedIndex == 1)
                busyBar.setBrightness((i + 1) * 2);
            else
            if(busyBar.selectedIndex == 2)
                busyBar.setContrast((i + 1) * 2);
            cancelButton.dragging = false;
            TT365.isCurrentMark((LayoutPanel)this);
        } else
        if(obj == actionMenu)
        {
            // Rows below 4 need the send thread and are refused while it is null. Later rows still
            // run offline.
            if(ChatManager.sendThread == null && i < 4)
            {
                actionMenu.dragging = false;
                TT365.mainView.showMessage("\u60A8\u76EE\u524DTT\u5DF2\u79BB\u7EBF\uFF0C\u65E0\u6CD5\u6267\u884C\u6B64\u64CD\u4F5C\uFF01", 0, null);
            } else
            {
                PendingItem pendingitem;
                // focusedSeat -1 means no player is picked. The menu then just closes.
                if(focusedSeat != -1)
                {
                    pendingitem = new PendingItem();
                    pendingitem.text = players[focusedSeat].title;
                } else
                {
                    pendingitem = null;
                }
                if(pendingitem != null)
                {
                    if(s.equals("\u52A0\u4E3ATT\u597D\u53CB"))
                    {
                        actionMenu.dragging = false;
                        TT365.startAddFriend(pendingitem);
                    } else
                    if(s.equals("\u770B\u8D44\u6599"))
                    {
                        actionMenu.dragging = false;
                        ContactSaveData contactsavedata = ChatManager.getPeerInfo(pendingitem.text);
                        TreeNode treenode = new TreeNode();
                        treenode.userId = pendingitem.text;
                        treenode.timestamp = players[focusedSeat].timestamp;
                        menu = new ProfileEditor(treenode, contactsavedata, true, this, 0);
                        menu.setBounds4(0, TT365.countAp, ChatLayout.width, ChatLayout.height - TT365.countAp);
                        ChatManager.putGroupInfo(treenode.userId, menu);
                        menu.loadProfile();
                    } else
                    if(s.equals("\u770B\u76F8\u518C"))
                    {
                        actionMenu.dragging = false;
                        albumDialog = new PhotoAlbumView(pendingitem.text, pendingitem.time, true, this, 0);
                        albumDialog.setBounds4(0, TT365.countAp, ChatLayout.width, ChatLayout.height - TT365.countAp);
                        ChatManager.putProfile(pendingitem.text, albumDialog);
                        albumDialog.loadList();
                    } else
                    if(s.equals("\u770B\u5FAE\u535A"))
                    {
                        actionMenu.dragging = false;
                        com.tt365.net.weibo.TreeNode treenode1 = new com.tt365.net.weibo.TreeNode();
                        treenode1.title = pendingitem.text;
                        aboutScreen = new WeiboPage(pendingitem.text, pendingitem.time, treenode1, 2, this, 0);
                        aboutScreen.setBounds4(0, TT365.countAp, ChatLayout.width, ChatLayout.height - TT365.countAp);
                        ChatManager.putContact(pendingitem.text, aboutScreen);
                        aboutScreen.loadPosts();
                    } else
                    if(s.equals("\u5934\u50CF\u52A8\u753B"))
                    {
                        boolean aflag[] = actionMenu.checked;
                        boolean flag1;
                        if(!aflag[i])
                            flag1 = true;
                        else
                            flag1 = false;
                        aflag[i] = flag1;
                        if(actionMenu.checked[i])
                            avatarAnimFlag = 1;
                        else
                            avatarAnimFlag = 0;
                        actionMenu.redraw();
                        try
                        {
                            // Rewrites doudz3/stores/ints.tt from scratch as exactly two bytes:
                            // the hasChat flag, then avatarAnimFlag. Any I/O failure is swallowed,
                            // and the in-memory toggle stays as set.
                            File file = new File(TT365.fileBA, "doudz3");
                            if(!file.exists())
                                file.mkdir();
                            file = new File(file, "stores");
                            if(!file.exists())
                                file.mkdir();
                            file = new File(file, "ints.tt");
                            if(file.exists())
                                file.delete();
                            file.createNewFile();
                            FileOutputStream fileoutputstream = null;
                            try
                            {
                                fileoutputstream = new FileOutputStream(file);
                                byte abyte0[] = new byte[2];
                                if(hasChat)
                                    abyte0[0] = 1;
                                else
                                    abyte0[0] = 0;
                                abyte0[1] = avatarAnimFlag;
                                fileoutputstream.write(abyte0);
                                fileoutputstream.flush();
                            }
                            catch(Throwable throwable3) { }
                            // This sits outside the inner try, so the stream is synced and closed
                            // even when the write throws.
                            FileUtil.syncAndClose(fileoutputstream);
                        }
                        catch(Throwable throwable2) { }
                    } else
                    {
                        actionMenu.dragging = false;
                        TT365.mainView.refresh();
                    }
                } else
                {
                    actionMenu.dragging = false;
                    TT365.mainView.refresh();
                }
            }
        } else
        if(obj == dialogH)
        {
            // The chosen font name is applied and saved at once. The list reference is then
            // dropped so this branch no longer matches the old list.
            TT365.tileCW.fontName = s;
            FontTable.apply(TT365.tileCW);
            ChatFontStore.saveChatFont();
            dialogH = null;
            confirm(false);
            TT365.isCurrentMark((LayoutPanel)this);
        } else
        if(obj == bottomButton)
        {
            // The label must be a plain integer. A non-numeric label throws here, and nothing in
            // this method catches it.
            int size = Integer.parseInt(s);
            TT365.tileCW.fontSize = size;
            FontTable.apply(TT365.tileCW);
            ChatFontStore.saveChatFont();
            bottomButton = null;
            confirm(false);
            TT365.isCurrentMark((LayoutPanel)this);
        }
    }
}
