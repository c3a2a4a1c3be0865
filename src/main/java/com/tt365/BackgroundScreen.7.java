package com.tt365;
import android.graphics.Paint;

import com.tt365.editor.FileCallback;
import com.tt365.net.BlacklistView;
import com.tt365.net.BookDetail;
import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.net.GroupInfoScreen;
import com.tt365.net.GroupList;
import com.tt365.net.GroupNewsPanel;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.net.imagepicker.ImagePickerCallback;
import com.tt365.imagepicker.ImagePickerPanel;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.net.weibo.WeiboQuery;
import com.tt365.recorder.VoiceRecordPage;
import com.tt365.storage.AutoSearchFlag;
import com.tt365.storage.ChatHistoryStore;
import com.tt365.storage.MsgIconFile;
import com.tt365.storage.ThemeStore;
import com.tt365.storage.ZuStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.MenuItem;
import com.tt365.widget.MenuListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;

/**
 * Screen that owns the contact tree's popup menus. The menus are static fields, so all instances
 * share them, and onItemClick tells them apart by reference identity, not by equals.
 */
public final class BackgroundScreen extends ChatLayout implements FileCallback, Refreshable, LayoutPanel, Tickable, MenuListener, ItemClickListener, ValueHolder, ListActionListener, ImagePickerCallback {
    public static BitmapHolder[] cachedLabels = new BitmapHolder[2];
    public static MenuItem contactMenu = null;
    public static MenuItem avatarItem = null;
    public static MenuItem friendItem = null;
    public static MenuItem downArrow = null;
    public static MenuItem chatPanel2 = null;
    public static MenuItem blockItem = null;
    public static MenuItem chatGroupMenu = null;
    public static MenuItem blacklistMenuSource = null;
    public static MenuItem backButton = null;
    public static MenuItem blacklistMenu = null;
    public static MenuItem eleventhOverlay = null;
    public static MenuItem actionPad = null;
    public static MenuItem dpadLeft = null;
    public static MenuItem dpadRight = null;
    public static int menuMode = 0;
    public static MenuItem badgeItem = null;
    public static TreeNode activeItem = null;
    /**
     * -1 means no preset background is selected; together with a null customBackgroundPath it
     * means the default background, and the brightness entry then refuses to open.
     */
    public static int selectedIndex = -1;
    public static String customBackgroundPath = null;
    public static boolean backgroundNeedsLoad = true;
    public static int backgroundMode = 0;
    public static int backgroundValue = 0;
    public static MenuItem backgroundItem = null;
    public static BrightnessPopup dialog = null;
    public static MenuItem brightnessItem = null;
    public static ProfileEditor chatWindow = null;
    public static WeiboPage chatScreen = null;
    public static PhotoAlbumView albumWindow = null;
    public static GroupNewsPanel groupNewsWindow = null;
    public static ChatFrame activeGame = null;
    public static GroupInfoScreen errorScreen = null;
    /**
     * These two swatches are also stored in the third-last and second-last slots of
     * backgroundItem.icons, so replacing either object means writing the slot again.
     */
    public static ArgbColor colorNone = new ArgbColor(0, false);
    public static ArgbColor colorGray = new ArgbColor(64, 64, 64);
    /**
     * -1 until a colour entry of the background menu sets it to 0 or 1 to tell the colour dialog
     * which swatch it edits.
     */
    public static int colorTarget = -1;
    public static boolean backgroundChanged = false;
    public static TreeNode newGroup = null;
    public static int scrollOffset2 = 0;
    public int scrollOffset10 = 0;
    public Rect2 dirtyRect = new Rect2();
    public boolean enabled = true;
    public int dragDirection = 0;
    public int scrollOffsetY = 0;
    public int activePointerId = -1;
    public boolean expanded = false;
    public int firstVisibleIndex = 0;
    public int lastTouchY = 0;
    public boolean busy = false;
    public int cellCount = 0;
    public int compactMode = 0;
    public int pageIndex = 0;
    public int contentWidth = 0;
    public int columnCount = 0;
    public BitmapHolder bitmapHolder = null;
    public BitmapHolder selectedBitmapHolder = null;
    public BitmapHolder pressedBitmapHolder = null;
    public int topBound = 0;
    public boolean suspended = false;
    public BlacklistView activeView = null;
    public SettingsPanel chatPanel = null;
    public boolean chatVisible = false;
    public QueuedMessage queuedMessage = null;
    public MenuItem actionPanel = null;
    public ChatInputPanel dialogW = null;
    public int tickCount = 0;
    public Timer timer = null;

    /** 处理各弹出菜单的选择。 */
    @Override
    public final void onItemClick(int item, String id1, Object id2) {
        // id2 is the menu that fired and decides the branch; id1 is the entry label and item its
        // row. Any Throwable is printed and dropped, so a failing entry never leaves this method.
        try {
            if (id2 == blacklistMenu) {
                resetAllSelections();
                if (id1.equals("\u5934\u50cf\u5c3a\u5bf8")) {
                    TT365.iconSizeMode = 5;
                    TT365.iconSizeNode = BackgroundScreen.activeItem;
                    TT365.showPanel((LayoutPanel) this);
                    TT365.mainView.showDialog("TT_IconWH");
                } else if (id1.equals("\u6253\u5f00")) {
                    showLoadingDialog();
                } else if (id1.equals("\u9ed1\u540d\u5355")) {
                    try {
                        // The blacklist view is rebuilt on every open, starting from the screen's
                        // current scroll offset.
                        int iii = this.scrollOffset10;
                        this.activeView = new BlacklistView(this, iii);
                        BlacklistView v = this.activeView;
                        int x1 = TT365.titleHeight;
                        int x2 = screenWidth;
                        int x3 = screenHeight - TT365.titleHeight;
                        // Bounds are written, and needsLayout raised, only when they differ from
                        // the area below the title bar, so an unchanged size does not force a
                        // relayout.
                        if (v.scroller.left != 0 || v.scroller.top != x1 || v.scroller.width != x2 || v.scroller.height != x3) {
                            v.scroller.left = 0;
                            v.scroller.top = x1;
                            v.scroller.width = x2;
                            v.scroller.height = x3;
                            v.needsLayout = true;
                        }
                        TT365.showPanel((LayoutPanel) this);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } else {
                if (id2 == dpadLeft) {
                    resetAllSelections();
                    // The dragged node's parent is the source group, and that group's parent holds
                    // the candidate target groups.
                    TreeNode group = activeItem.parent;
                    TreeNode parent = group.parent;
                    TreeNode destNode = null;
                    if (parent != null && parent.children != null) {
                        // The loop stops one short of the end, so the last child of parent is
                        // never a move target.
                        for (int i = 0; i < parent.children.length - 1; ++i) {
                            if (parent.children[i].name != null && id1.equals(parent.children[i].name)) {
                                destNode = parent.children[i];
                                break;
                            }
                        }
                    }
                    if (destNode != null && group != null) {
                        TreeNode source = null;
                        // A null child array is treated as empty so the search below can run;
                        // srcIdx ends as -1 and source stays null when the name is not found.
                        if (group.children == null) {
                            group.children = new TreeNode[0];
                        }
                        int srcIdx = 0;
                        while (true) {
                            if (srcIdx >= group.children.length) { srcIdx = -1; break; }
                            if (!activeItem.name.equals(group.children[srcIdx].name)) {
                                ++srcIdx; continue;
                            }
                            source = group.children[srcIdx];
                            break;
                        }

                        // Nothing changes unless the node was found by name in the source group.
                        if (source != null) {
                            if (destNode.children == null) {
                                destNode.children = new TreeNode[0];
                            }

                            // Appends at the end first; the sorter then moves the node into place
                            // using the target's own sort key and direction.
                            TreeNode[] newChildren = new TreeNode[destNode.children.length + 1];
                            System.arraycopy(destNode.children, 0, newChildren, 0, destNode.children.length);
                            newChildren[destNode.children.length] = source;
                            destNode.children = newChildren;

                            destNode.expanded = true;
                            TreeSorter ls = new TreeSorter(destNode);
                            if (destNode.settings != null) {
                                ls.sortKey = destNode.settings.format;
                                ls.ascending = destNode.settings.loaded;
                            }
                            ls.reorderChildren();

                            // Removal copies around srcIdx. With 5 children and srcIdx 2, slots
                            // 0..1 are copied first, then 3..4 move into 2..3.
                            TreeNode[] remaining = new TreeNode[group.children.length - 1];
                            if (srcIdx > 0) {
                                System.arraycopy(group.children, 0, remaining, 0, srcIdx);
                            }
                            if (srcIdx < group.children.length - 1) {
                                System.arraycopy(group.children, srcIdx + 1, remaining, srcIdx, (group.children.length - 1) - srcIdx);
                            }
                            group.children = remaining;
                            // Both groups changed size, so both have their counts recomputed
                            // before the redraw.
                            TreeNode.updateCounts(group);
                            TreeNode.updateCounts(destNode);

                            TT365.showPanel((LayoutPanel) this);

                            // Only the first length-2 children of parent go to the saved group
                            // list.
                            int x = parent.children.length - 2;
                            TreeNode[] newArray = new TreeNode[x];
                            System.arraycopy(parent.children, 0, newArray, 0, x);

                            ZuStore.saveZuList(newArray, TT365.currentItem.uid);
                        }
                    }
                } else if (id2 == actionPanel) {
                    // actionPanel rows: 0 settings, 1 help, 2 hide the menu, 3 and 4 go through
                    // confirmExit with "Left" and "Exit", acting only when it returns false.
                    if (item == 0) {
                        try {
                            hideTargetMenu(false);
                            int maxy = this.scrollOffset10;
                            this.chatPanel = new SettingsPanel(this, maxy);
                            SettingsPanel dc = this.chatPanel;
                            int x1 = TT365.titleHeight;
                            int x2 = screenWidth;
                            int x3 = screenHeight - TT365.titleHeight;
                            // Like the blacklist view, the settings panel is only resized when its
                            // bounds differ, but no relayout flag is raised here.
                            if (dc.bounds.left != 0 || dc.bounds.top != x1 || dc.bounds.width != x2 || dc.bounds.height != x3) {
                                dc.bounds.left = 0;
                                dc.bounds.top = x1;
                                dc.bounds.width = x2;
                                dc.bounds.height = x3;
                            }
                            this.chatVisible = true;
                            TT365.showPanel((LayoutPanel) this);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } else if (item == 1) {
                        hideTargetMenu(false);
                        // The help panel is built once; while dialogW is set, picking help again
                        // does nothing.
                        if (this.dialogW == null) {
                            StringBuffer sb = new StringBuffer()
                                    .append("\u7528\u624b\u6307\u70b9\u5c4f\u5e55\u76f8\u5e94\u4f4d\u7f6e\uff0c\u5b8c\u6210\u76f8\u5e94\u64cd\u4f5c\u3002\n\n")
                                    .append("\u5982\u4f55\u6dfb\u52a0\u597d\u53cb\uff1f\n")
                                    .append("\u7528\u624b\u6307\u70b9\"\u6211\u7684\u597d\u53cb\"\uff0c\u4f1a\u5f39\u51fa\u4e00\u4e2a\u83dc\u5355......\n\n")
                                    .append("\u5982\u4f55\u521b\u5efa\u7fa4\u3001\u6dfb\u52a0\u7fa4\uff1f\n")
                                    .append("\u7528\u624b\u6307\u70b9\"\u6211\u7684\u7fa4\"\uff0c\u4f1a\u5f39\u51fa\u4e00\u4e2a\u83dc\u5355......\n\n")
                                    .append("\u5982\u4f55\u4e0e\u597d\u53cb\u8fdb\u884c\u804a\u5929\uff1f\n")
                                    .append("\u7528\u624b\u6307\u70b9\u597d\u53cb\u7684\u5934\u50cf\uff0c\u4f1a\u5f39\u51fa\u4e00\u4e2a\u83dc\u5355......\n\n")
                                    .append("\u5982\u4f55\u8fdb\u884c\u7fa4\u804a\uff1f\n")
                                    .append("\u7528\u624b\u6307\u70b9\u7fa4\u7684\u5934\u50cf\uff0c\u4f1a\u5f39\u51fa\u4e00\u4e2a\u83dc\u5355......\n\n")
                                    .append("\u6211\u5728TT\u91cc\u62cd\u7167\u6216\u6253\u5f00\u624b\u673a\u672c\u8eab\u7684\u76f8\u518c\uff0c\u5374\u9000\u51fa\u5230TT\u767b\u5f55\u754c\u9762\uff0c\u600e\u4e48\u529e\uff1f\n")
                                    .append("1. \u8bf7\u628a\u624b\u673a\u7535\u91cf\u5145\u5230\u6700\u6ee1\u683c\uff0c\u7136\u540e\u518d\u5728TT\u91cc\u62cd\u7167\u6216\u6253\u5f00\u76f8\u518c\uff0c\u770b\u770b\u6b63\u5e38\u5426\u3002\n")
                                    .append("2. \u8bf7\u5173\u673a\uff0c\u7136\u540e\u91cd\u542f\u624b\u673a\uff0c\u8bd5\u8bd5\u3002\n")
                                    .append("3. \u5982\u679c\u4e0a\u9762\u529e\u6cd5\u4e0d\u884c\uff0c\u8bf7\u5173\u6389\u6216\u5e72\u8106\u5220\u9664\u4e00\u4e9b\u624b\u673a\u8f6f\u4ef6\uff0c\u5e76\u5173\u673a\u91cd\u542f\uff0c\u7136\u540e\u518d\u8bd5\u3002\n")
                                    .append("4. \u5982\u679c\u4e0a\u9762\u529e\u6cd5\u90fd\u4e0d\u884c\uff0c\u8bf7\u8003\u8651\u65e5\u540e\u8d2d\u4e70\u4e00\u90e8\u914d\u7f6e\u9ad8\u7684\u624b\u673a\uff0c\u5c24\u5176\u662f\u5185\u5b58\u5927\u3002\n\n")
                                    .append("\u5982\u4f55\u5728\u804a\u5929\u754c\u9762\u4e0a\u5f39\u51fa\u590d\u5236\u3001\u7c98\u8d34\u3001\u6e05\u5c4f\u83dc\u5355\uff1f\n")
                                    .append("\u7528\u624b\u6307\u6309\u4f4f\u804a\u5929\u533a\uff0c\u65f6\u95f4\u8d85\u8fc71\u79d2\uff0c\u7136\u540e\u677e\u5f00\u624b\u6307\uff0c\u5c31\u4f1a\u5f39\u51fa\u83dc\u5355\u3002\n\n");
                            int i1111 = this.scrollOffset10;
                            this.dialogW = new ChatInputPanel(this, i1111);
                            this.dialogW.setText(sb.toString());
                            this.dialogW.title = "\u5e2e\u52a9";
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (item == 2) {
                        hideTargetMenu(true);
                    } else if (item == 3) {
                        hideTargetMenu(false);
                        if (!confirmExit("Left")) {
                            reloadCategories();
                        }
                    } else if (item == 4) {
                        hideTargetMenu(false);
                        if (!confirmExit("Exit")) {
                            showAskDialog();
                        }
                    }
                    return;
                }

                // A pick in one of the eight main menus closes the three submenus and clears their
                // pressed rows. A pick inside a submenu only clears list selections, so the
                // submenu stays visible.
                if (id2 != eleventhOverlay && id2 != actionPad && id2 != dpadLeft) {
                    if (id2 == avatarItem || id2 == friendItem || id2 == downArrow || id2 == chatPanel2 || id2 == blockItem || id2 == chatGroupMenu || id2 == blacklistMenuSource || id2 == backButton) {
                        resetListSelections();

                        if (eleventhOverlay != null && eleventhOverlay.visible) {
                            eleventhOverlay.pressedIndex = -1;
                            eleventhOverlay.visible = false;
                        }
                        if (actionPad != null && actionPad.visible) {
                            actionPad.pressedIndex = -1;
                            actionPad.visible = false;
                        }
                        if (dpadLeft != null && dpadLeft.visible) {
                            dpadLeft.pressedIndex = -1;
                            dpadLeft.visible = false;
                        }
                    }
                } else {
                    resetListSelections();
                }

                // dpadLeft was fully handled above, so this block serves every other menu.
                if (id2 != dpadLeft) {
                    if (id1.equals("\u8bbe\u7f6e")) {
                        int x1 = 0;
                        int x2 = 0;
                        if (id2 == chatPanel2) {
                            // Submenus open beside the picked row, at its vertical centre: top + 3
                            // + row × itemHeight + itemHeight / 2. With top 100 and itemHeight 40,
                            // row 8 gives 443. The hard-coded row index has to match where the
                            // entry sits in that menu.
                            x1 = chatPanel2.bounds.left + chatPanel2.bounds.width / 2 - 5;
                            x2 = chatPanel2.bounds.top + 3 + chatPanel2.itemHeight() * 8 + chatPanel2.itemHeight() / 2;
                            chatPanel2.pressedIndex = item;
                        } else if (id2 == backButton) {
                            x1 = backButton.bounds.left + backButton.bounds.width / 2 - 5;
                            x2 = backButton.bounds.top + 3 + backButton.itemHeight() * 5 + backButton.itemHeight() / 2;
                            backButton.pressedIndex = item;
                        }
                        showSaveChatMenu(x1, x2);
                        TT365.showPanel((LayoutPanel) this);
                    } else if (id1.equals("\u6392\u5e8f")) {
                        int x1 = 0;
                        int x2 = 0;
                        if (id2 == friendItem) {
                            // Sort submenus open at the menu's right edge, and each source menu
                            // passes its own row number.
                            x1 = friendItem.bounds.left + friendItem.bounds.width;
                            x2 = friendItem.bounds.top + 3 + friendItem.itemHeight() * 2 + friendItem.itemHeight() / 2;
                            friendItem.pressedIndex = item;
                        } else if (id2 == blacklistMenuSource) {
                            x1 = blacklistMenuSource.bounds.left + blacklistMenuSource.bounds.width;
                            x2 = blacklistMenuSource.bounds.top + 3 + blacklistMenuSource.itemHeight() * 6 + blacklistMenuSource.itemHeight() / 2;
                            blacklistMenuSource.pressedIndex = item;
                        } else if (id2 == chatGroupMenu) {
                            x1 = chatGroupMenu.bounds.left + chatGroupMenu.bounds.width;
                            x2 = chatGroupMenu.bounds.top + 3 + chatGroupMenu.itemHeight() * 7 + chatGroupMenu.itemHeight() / 2;
                            chatGroupMenu.pressedIndex = item;
                        }
                        showSortMenu(x1, x2);
                        TT365.showPanel((LayoutPanel) this);
                    } else if (id1.equals("\u79fb\u52a8\u5230\u7ec4")) {
                        if (id2 == chatPanel2) {
                            int x1 = chatPanel2.bounds.left + chatPanel2.bounds.width;
                            int x2 = chatPanel2.bounds.top + 3 + chatPanel2.itemHeight() * 1 + chatPanel2.itemHeight() / 2;
                            chatPanel2.pressedIndex = item;
                            showMoveGroupMenu(x1, x2);
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id1.equals("\u4e0a\u7ebf\u58f0\u97f3") || id1.equals("\u6d88\u606f\u58f0\u97f3")) {
                        if (id2 == actionPad) {
                            // The sound submenu is anchored 15 px inside the right edge. The
                            // message sound row lies two rows below the join sound row, and
                            // menuMode records which one was picked for the dpadRight branch.
                            int x1 = actionPad.bounds.left + actionPad.bounds.width - 15;
                            int x2 = actionPad.bounds.top + 3 + actionPad.itemHeight() + actionPad.itemHeight() / 2;
                            if (id1.equals("\u6d88\u606f\u58f0\u97f3")) {
                                x2 += actionPad.itemHeight() * 2;
                                menuMode = 2;
                            } else {
                                menuMode = 1;
                            }
                            actionPad.pressedIndex = item;
                            showSoundMenu(x1, x2);
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id1.equals("\u6d88\u606f\u56fe\u6807")) {
                        if (id2 == actionPad) {
                            int x1 = actionPad.bounds.left + actionPad.bounds.width - 15;
                            int x2 = actionPad.bounds.top + 3 + actionPad.itemHeight() * 2 + actionPad.itemHeight() / 2;
                            actionPad.pressedIndex = item;
                            showCategoryMenu(x1, x2);
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id2 == backgroundItem) {
                        // backgroundItem rows: below 0 just redraw; 0 default; 1..n presets (n =
                        // backgroundNames.length); n+1 pick a file; n+2 brightness; n+3 and n+4
                        // the two colours.
                        resetAllSelections();
                        if (item < 0) {
                            TT365.showPanel((LayoutPanel) this);
                        } else if (item == 0) {
                            // The default clears both the preset and the custom path, turns off
                            // brightness and darkness, and puts a new default swatch pair into the
                            // menu icons.
                            customBackgroundPath = null;
                            selectedIndex = -1;
                            colorNone = new ArgbColor(0, false);
                            colorGray = new ArgbColor(ArgbColor.defaultColor, true);

                            backgroundMode = 0;
                            backgroundValue = 0;
                            dialog.mode = 0;
                            dialog.brightness = 0;
                            dialog.darkness = 0;

                            backgroundItem.checkedIndex = item;
                            backgroundChanged = false;
                            backgroundNeedsLoad = true;

                            backgroundItem.icons[backgroundItem.icons.length - 3] = colorNone;
                            backgroundItem.icons[backgroundItem.icons.length - 2] = colorGray;
                            if (dialog.showing) {
                                dialog.showing = false;
                            }

                            TT365.showPanel((LayoutPanel) this);
                        } else if (item < TT365.backgroundNames.length + 1) {
                            customBackgroundPath = null;
                            // Row 1 maps to preset 0, so selectedIndex is always item - 1.
                            selectedIndex = item - 1;

                            dialog.mode = 0;
                            dialog.brightness = 0;
                            dialog.darkness = 0;
                            // A saved theme wins over built-in colours. Either must hold at least
                            // four ints: mode, value, first colour, second colour.
                            int[] argb = ThemeStore.readTheme("TreeGenH", TT365.argsList[selectedIndex]);
                            if (argb == null || argb.length < 4) {
                                argb = ThemeStore.getThemeColors(selectedIndex);
                            }
                            if (argb != null && argb.length > 3) {
                                backgroundMode = argb[0];
                                backgroundValue = argb[1];
                                colorNone = new ArgbColor(argb[2], false);
                                colorGray = new ArgbColor(argb[3], false);

                                backgroundItem.icons[backgroundItem.icons.length - 3] = colorNone;
                                backgroundItem.icons[backgroundItem.icons.length - 2] = colorGray;
                                // A value of zero or less means no adjustment, whatever mode was
                                // stored.
                                if (backgroundValue <= 0) {
                                    backgroundMode = 0;
                                }

                                // Mode 1 maps to brightness (dialog mode 1); mode -1 maps to
                                // darkness (dialog mode 2).
                                if (backgroundMode == 1) {
                                    dialog.mode = 1;
                                    dialog.brightness = backgroundValue;
                                } else if (backgroundMode == -1) {
                                    dialog.mode = 2;
                                    dialog.darkness = backgroundValue;
                                }
                            } else if (item < 4) {
                                backgroundMode = 0;
                                backgroundValue = 0;
                            } else {
                                backgroundMode = -1;
                                backgroundValue = 50;
                            }

                            backgroundChanged = false;
                            backgroundNeedsLoad = true;
                            backgroundItem.checkedIndex = item;

                            TT365.showPanel((LayoutPanel) this);
                        } else if (item == TT365.backgroundNames.length + 1) {
                            // The menu is hidden before the file chooser starts; the result comes
                            // back through the FileCallback side of this screen.
                            backgroundItem.visible = false;
                            TT365View.startTreeGen((FileCallback) this);
                        } else if (item == TT365.backgroundNames.length + 2) {
                            if (customBackgroundPath != null || selectedIndex != -1) {
                                // Row height is about 5/3 of a text line; with lineHeight 30 it is
                                // 30 + 20 = 50.
                                int rowHeight = lineHeight + lineHeight * 2 / 3;
                                dialog.rowHeight = rowHeight;

                                // 对话框高度、宽度。
                                int h = rowHeight * dialog.labels.length + 10;
                                int w = 120;
                                Paint paint = paintBelow1;
                                for (int m = 0; m < dialog.labels.length; ++m) {
                                    // Each row needs 2.5 line heights beside the label text, and
                                    // the dialog is never narrower than 120.
                                    int x = lineHeight * 2 + lineHeight / 2 + (int) paint.measureText(dialog.labels[m]);
                                    w = (w < x) ? x : w;
                                }

                                // 位置。
                                int x1 = backgroundItem.bounds.left + backgroundItem.bounds.width;
                                int y = backgroundItem.bounds.top + 3 + backgroundItem.itemHeight() * item + backgroundItem.itemHeight() / 2 - h / 2;
                                // x is first pulled left so the dialog fits the screen width, then
                                // held at 0 or more.
                                x1 = (x1 + w > screenWidth) ? (screenWidth - w) : x1;
                                x1 = (x1 < 0) ? 0 : x1;
                                y -= h / 5;      // 向上移，避免出屏幕下方。
                                // y is kept between topBound and dividerY. With h 160, dividerY
                                // 700 and a raw y of 600, the h/5 shift gives 568, and the bottom
                                // limit then gives 540. If the space is still too short, y stays
                                // at topBound and h shrinks to fit.
                                y = (y < topBound) ? topBound : y;
                                y = (y + h > dividerY) ? (dividerY - h) : y;
                                if (y < topBound) {
                                    y = topBound;
                                    h = dividerY - y;
                                }

                                // 加载和显示。
                                dialog.mode = 0;
                                dialog.brightness = 0;
                                dialog.darkness = 0;
                                // The same value and mode rules as preset selection apply, so the
                                // dialog opens on the current adjustment.
                                if (backgroundValue <= 0) {
                                    backgroundMode = 0;
                                }

                                if (backgroundMode == 1) {
                                    dialog.mode = 1;
                                    dialog.brightness = backgroundValue;
                                } else if (backgroundMode == -1) {
                                    dialog.mode = 2;
                                    dialog.darkness = backgroundValue;
                                }
                                dialog.setBounds(x1, y, w, h);
                                dialog.showing = true;
                                backgroundItem.visible = true;

                                TT365.showPanel((LayoutPanel) this);
                            } else {
                                TT365.mainView.showMessage("\u672a\u9009\u5b9a\u80cc\u666f\u56fe\u7247\uff0c\u4e0d\u9700\u8981\u8fdb\u884c\u4eae\u5ea6\u8c03\u6574\uff01", 0, null);
                            }
                        } else if (item == TT365.backgroundNames.length + 3 || item == TT365.backgroundNames.length + 4) {
                            if (item == TT365.backgroundNames.length + 3) {
                                // Colour rows set colorTarget and make this screen the colour
                                // source before the colour dialog opens.
                                colorTarget = 0;
                            } else {
                                colorTarget = 1;
                            }
                            TT365View.colorSource = this;
                            backgroundItem.visible = false;
                            TT365.showPanel((LayoutPanel) this);
                            TT365.mainView.showDialog("TT_ColorPDia");
                        } else {
                            resetAllSelections();
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id2 == contactMenu) {
                        resetAllSelections();
                        // The last status entry means offline. A type 7 packet holding the single
                        // byte 7 is sent first; only then is the offline flag set and any pending
                        // packet dropped. A send failure is shown to the user and leaves the
                        // status unchanged.
                        if (item == ChatManager.statusNames.length - 1) {
                            try {
                                DataBlock mp = new DataBlock();
                                mp.type = 7;
                                mp.data = new byte[1];
                                mp.data[0] = 7;
                                // 请求发送相应包数据到服务器。
                                ChatManager.send(mp);

                                ChatManager.offline = true;
                                ChatManager.pendingPacket = null;
                                ChatManager.setStatus(item, TT365.strings.get("offlined"));
                            } catch (Throwable ex) {
                                TT365.mainView.showMessage("\u64cd\u4f5c\u5931\u8d25\uff01\u539f\u56e0\uff1aex=" + ex.toString(), 0, null);
                            }
                        } else {
                            // Every other entry clears the offline flag and uses its own status
                            // name.
                            ChatManager.offline = false;
                            ChatManager.setStatus(item, ChatManager.statusNames[item]);
                        }
                        TT365.showPanel((LayoutPanel) this);
                    } else if (id1.equals("\u66f4\u6362\u5934\u50cf")) {
                        resetAllSelections();
                        if (id2 == avatarItem) {
                            try {
                                // 创建头像选择对话框。
                                ArgbColor clrBg = new ArgbColor(0, true);
                                String sPath = "TouXiang";
                                ImagePickerPanel fs = new ImagePickerPanel(sPath, clrBg);
                                TT365.imagePicker = fs;
                                TT365.cropAspectX = 150;
                                TT365.cropAspectY = 150;
                                fs.callback = this;
                                avatarItem.visible = false;
                                TT365View.setOverlay(fs, true);
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (id1.equals("\u8d44\u6599")) {
                        resetAllSelections();

                        // From avatarItem these entries act on the signed-in user; from every
                        // other menu they act on activeItem.
                        TreeNode item2 = (id2 == avatarItem) ? TT365.currentItem : activeItem;
                        chatWindow = ChatManager.findProfile(item2.name);
                        // A cached profile window is reused unless it has been closed; a new one
                        // is cached by name.
                        if (chatWindow == null || chatWindow.closed) {
                            SaveData pdc = ChatManager.findSaveData(item2.name);
                            chatWindow = new ProfileEditor(item2, pdc, true, this, this.scrollOffset10);
                            chatWindow.setBounds(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                            ChatManager.putProfile(item2.name, chatWindow);
                        }
                        chatWindow.show();
                    } else if (id1.equals("\u5fae\u535a")) {
                        resetAllSelections();

                        TreeNode item2 = (id2 == avatarItem) ? TT365.currentItem : activeItem;
                        WeiboQuery jh = new WeiboQuery();
                        jh.userName = item2.name;
                        // The Weibo page is always built fresh and replaces any cached page under
                        // that name.
                        chatScreen = new WeiboPage(item2.name, item2.uid, jh, 0, this, this.scrollOffset10);
                        chatScreen.setBounds(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                        ChatManager.putWeibo(item2.name, chatScreen);
                        chatScreen.load();
                    } else if (id1.equals("\u76f8\u518c")) {
                        resetAllSelections();

                        TreeNode item2 = (id2 == avatarItem) ? TT365.currentItem : activeItem;
                        // Album windows follow the same reuse rule as profile windows.
                        albumWindow = ChatManager.findAlbum(item2.name);
                        if (albumWindow == null || albumWindow.closed) {
                            albumWindow = new PhotoAlbumView(item2.name, item2.uid, true, this, this.scrollOffset10);
                            albumWindow.setBounds(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                            ChatManager.putAlbum(item2.name, albumWindow);
                        }
                        albumWindow.open();
                    } else if (id1.equals("\u5934\u50cf\u5c3a\u5bf8")) {
                        resetAllSelections();
                        TT365.iconSizeMode = 1;
                        TT365.iconSizeNode = BackgroundScreen.activeItem;
                        TT365.showPanel((LayoutPanel) this);
                        TT365.mainView.showDialog("TT_IconWH");
                    } else if (id1.equals("\u663e\u793a\u4e2a\u6027\u7b7e\u540d") || id1.equals("\u663e\u793a\u6700\u65b0\u52a8\u6001")) {
                        if (activeItem != null) {
                            // Each menu keeps this check box in a different slot (1, 2 or 4), and
                            // the node's showDetail always mirrors the toggled box.
                            if (id2 == friendItem) {
                                friendItem.checked[1] = !friendItem.checked[1];
                                activeItem.showDetail = friendItem.checked[1];
                            } else if (id2 == blacklistMenuSource) {
                                blacklistMenuSource.checked[2] = !blacklistMenuSource.checked[2];
                                activeItem.showDetail = blacklistMenuSource.checked[2];
                            } else if (id2 == chatGroupMenu) {
                                chatGroupMenu.checked[4] = !chatGroupMenu.checked[4];
                                activeItem.showDetail = chatGroupMenu.checked[4];
                            }
                        }
                        TT365.showPanel((LayoutPanel) this);
                    } else if (id1.equals("\u6309\u663e\u793a\u540d") || id1.equals("\u6309\u6027\u522b") || id1.equals("\u6309\u7fa4ID") || id1.equals("\u6309\u8ddd\u79bb")) {
                        resetAllSelections();

                        // Sort format is 1 by default, 2 for the next two labels and 3 for the
                        // last. Picking any of them also flips the direction stored in
                        // settings.loaded.
                        int fOrm = 1;
                        if (id1.equals("\u6309\u6027\u522b") || id1.equals("\u6309\u7fa4ID")) {
                            fOrm = 2;
                        } else if (id1.equals("\u6309\u8ddd\u79bb")) {
                            fOrm = 3;
                        }
                        activeItem.settings.format = (byte) fOrm;
                        activeItem.settings.loaded = !activeItem.settings.loaded;

                        TreeNode item2 = activeItem;
                        TreeSorter ls = new TreeSorter(item2);
                        ls.sortKey = activeItem.settings.format;
                        ls.ascending = activeItem.settings.loaded;

                        FileOutputStream fos = null;
                        try {
                            File sortFile = null;
                            // Sort file by node: nodeType 1 uses gp_<uid>.sort, a nodeType 2 group
                            // node uses ggroup.sort, and other nodeType 2 nodes use
                            // ggp_<uid>.sort. Any other nodeType saves nothing.
                            if (ls.node.nodeType == 1) {
                                sortFile = new File(TT365.dataDir2, "gp_" + ls.node.uid + ".sort");
                            } else if (ls.node.nodeType == 2) {
                                if (ls.node.type == TreeNode.TYPE_GROUP) {
                                    sortFile = new File(TT365.dataDir2, "ggroup.sort");
                                } else {
                                    sortFile = new File(TT365.dataDir2, "ggp_" + ls.node.uid + ".sort");
                                }
                            }

                            // 保存ls排序对象内容到文件。
                            if (sortFile != null) {
                                if (sortFile.exists()) {
                                    sortFile.delete();
                                }
                                sortFile.createNewFile();

                                fos = new FileOutputStream(sortFile);
                                // The file is two bytes: the sort key, then 1 for ascending or 0
                                // for descending.
                                byte[] data = new byte[2];
                                data[0] = (byte) ls.sortKey;
                                if (ls.ascending) {
                                    data[1] = (byte) 1;
                                } else {
                                    data[1] = (byte) 0;
                                }
                                fos.write(data);
                                fos.flush();
                            }
                        } catch (Throwable t) {
                        } finally {
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (Throwable t1) {
                            }
                        }
                        // Reordering runs even when saving failed, because write errors are
                        // dropped above.
                        ls.reorderChildren();

                        TT365.showPanel((LayoutPanel) this);
                    } else if (id1.equals("\u6253\u5f00\u804a\u5929\u7a97\u53e3")) {
                        resetAllSelections();
                        // A chat window is opened only from chatPanel2 or blacklistMenuSource; the
                        // refresh below uses whatever activeGame already holds.
                        if (id2 == chatPanel2 || id2 == blacklistMenuSource) {
                            activeGame = ChatManager.openChat(activeItem, 0, true);
                        }
                        TT365.showPanel((LayoutPanel) this);
                        activeGame.refreshPanels();
                    } else if (id1.equals("\u6253\u5f00\u79c1\u804a\u7a97\u53e3")) {
                        resetAllSelections();
                        // A private chat opens only for a member node of a nodeType 2 group and
                        // never for the signed-in user's own name.
                        if (id2 == backButton && activeItem.nodeType == 2 && activeItem.type == TreeNode.TYPE_MEMBER && !activeItem.name.equals(TT365.currentName)) {
                            activeGame = ChatManager.openChat(activeItem, 2, true);
                        }
                        TT365.showPanel((LayoutPanel) this);
                        activeGame.refreshPanels();
                    } else if (id1.equals("\u4fee\u6539\u663e\u793a\u540d")) {
                        resetAllSelections();
                        TT365.showPanel((LayoutPanel) this);
                        TT365.keyboardCallback = this;
                        // The input dialog argument is "Y" followed by the input id; the entered
                        // text comes back through keyboardCallback.
                        TT365.mainView.setDialogArg("TT_InputE", "Y" + InputIds.EDIT_NAME);
                        TT365.mainView.showInputDialog();
                    } else if (id1.equals("\u5220\u9664\u6b64\u4eba")) {
                        resetAllSelections();
                        if (id2 == chatPanel2) {
                            TT365.mainView.showDialog("TT_DelUser");
                        } else if (id2 == backButton) {
                            TT365.askDialogId = DialogType.REMOVE_MEMBER;
                            TT365.mainView.showDialog("TT_AskDia");
                        }
                    } else if (id1.startsWith("\u56fa\u5b9a\u4f4d\u7f6e")) {
                        resetAllSelections();
                        TT365.showPanel((LayoutPanel) this);
                        TT365.mainView.showDialog("TT_Anchor");
                    } else if (id1.equals("\u6211\u5728\u672c\u7fa4\u7684\u7b7e\u540d")) {
                        resetAllSelections();
                        TT365.showPanel((LayoutPanel) this);
                        TT365.mainView.showDialog("TT_QQianM");
                    } else if (id2 == friendItem) {
                        resetAllSelections();
                        TT365.showPanel((LayoutPanel) this);
                        if (id1.equals("\u6dfb\u52a0\u7ec4")) {
                            int lastGroupIndex;
                            // The sibling array is swapped while holding the parent's lock, so
                            // other code locking the same node never sees a half-built array.
                            synchronized (activeItem.parent) {
                                newGroup = new TreeNode();
                                newGroup.name = "\u65b0\u7ec4";
                                newGroup.type = TreeNode.TYPE_GROUP;
                                newGroup.nodeType = 1;
                                newGroup.onlineCount = 0;
                                newGroup.memberCount = 0;
                                newGroup.children = new TreeNode[0];
                                newGroup.settings = new ChatHistory();
                                newGroup.parent = activeItem.parent;
                                newGroup.expanded = true;

                                TreeNode[] oc = activeItem.parent.children;
                                TreeNode[] nc = new TreeNode[oc.length + 1];

                                // 插在第一个群节点之前，没有群节点时插在最前面。
                                lastGroupIndex = 0;
                                // Example: nodeTypes [1, 1, 2, 2] give index 2, so the new array
                                // is [g, g, new, G, G].
                                for (int i = 0; i < oc.length; i++) {
                                    if (oc[i].nodeType == 2) {
                                        lastGroupIndex = i;
                                        break;
                                    }
                                }
                                if (lastGroupIndex > 0) {
                                    System.arraycopy(oc, 0, nc, 0, lastGroupIndex);
                                }
                                int lll = oc.length - lastGroupIndex;
                                if (lll > 0) {
                                    System.arraycopy(oc, lastGroupIndex, nc, lastGroupIndex + 1, lll);
                                }
                                newGroup.index = (short) lastGroupIndex;
                                nc[lastGroupIndex] = newGroup;
                                activeItem.parent.children = nc;
                            }

                            // 检查刚才激活对象是否超出视区，是则需要修改滚动量。
                            int h = activeItem.posY;
                            // Heights are summed from the active node down to and including the
                            // new group to find where the new group ends. With h 720 and dividerY
                            // 700, the overflow is 30: the list scrolls up 30 and h becomes 690.
                            for (int i = activeItem.index; i <= lastGroupIndex; i++) {
                                h += TreeNode.measureTotal(activeItem.parent.children[i]);
                            }
                            if (h > dividerY - 10) {
                                int overflow = h - (dividerY - 10);
                                this.scrollOffsetY -= overflow;
                                h -= overflow;
                            }

                            TT365.showPanel((LayoutPanel) this);
                            // scrollOffset2 is measured against the old active node, so activeItem
                            // may only switch to the new group after this line.
                            BackgroundScreen.scrollOffset2 = h - activeItem.baseY;

                            TT365.keyboardCallback = this;
                            activeItem = newGroup;
                            TT365.mainView.setDialogArg("TT_InputE", "Y" + InputIds.ADD_GROUP);
                            TT365.mainView.showInputDialog();
                            return;
                        }
                        if (id1.equals("\u5220\u9664\u8be5\u7ec4")) {
                            int vshowG = 0;
                            synchronized (activeItem.parent) {
                                // Only nodeType 1 siblings count as contact groups; the last one
                                // cannot be deleted.
                                for (int i = 0; i < activeItem.parent.children.length; i++) {
                                    if (activeItem.parent.children[i].nodeType == 1) {
                                        ++vshowG;
                                    }
                                }
                            }
                            if (vshowG == 1) {
                                TT365.mainView.showMessage("\u5fc5\u987b\u6709\u81f3\u5c11\u4e00\u4e2a\u7ec4\uff0c\u60a8\u4e0d\u80fd\u5220\u9664\u8fd9\u4e2a\u7ec4\uff01", 0, null);
                            } else if (activeItem.children != null && activeItem.children.length > 0) {
                                TT365.askDialogId = DialogType.DELETE_CONTACT_GROUP;
                                TT365.mainView.showDialog("TT_AskDia");
                            } else {
                                reset();
                            }
                        } else if (id1.equals("\u91cd\u547d\u540d")) {
                            TT365.showPanel((LayoutPanel) this);

                            TT365.keyboardCallback = this;
                            TT365.mainView.setDialogArg("TT_InputE", "Y" + InputIds.RENAME_GROUP);
                            TT365.mainView.showInputDialog();
                        } else if (id1.equals("\u6dfb\u52a0\u8054\u7cfb\u4eba")) {
                            friendItem.visible = false;
                            TT365.showPanel((LayoutPanel) this);

                            TT365View.pendingFriendName = "";
                            TT365View.pendingMessage = activeItem.name;
                            TT365.mainView.showDialog("TT_AddFriend");
                        }
                    } else if (id2 == chatGroupMenu) {
                        resetAllSelections();
                        if (id1.equals("\u6dfb\u52a0\u7fa4")) {
                            chatGroupMenu.visible = false;
                            TT365.showPanel((LayoutPanel) this);
                            TT365.addGroupInput = "";
                            TT365.mainView.showDialog("TT_AddGGroup");
                        } else if (id1.equals("\u67e5\u627e\u7fa4")) {
                            if (TT365.groupSearchList == null) {
                                TT365.groupSearchList = new GroupList();
                                TT365.groupSearchList.setBounds(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                                TT365.groupSearchList.listItem = new ListItem(TT365.groupSearchList, "\u7fa4\u67e5\u627e");

                                TT365View.currentIndex = TT365View.insertPanel(TT365.groupSearchList.listItem, 1);
                                if (AutoSearchFlag.isAutoSearchEnabled()) {
                                    TT365.groupSearchList.startSearch(true);
                                }
                            } else {
                                TT365View.selectPanel(TT365.groupSearchList.listItem);
                            }
                            TT365.groupSearchShown = true;
                            TT365.mainView.selectedTab = 0;
                            TT365.mainView.refresh();
                        } else if (id1.equals("\u521b\u5efa\u7fa4")) {
                            if (errorScreen == null) {
                                errorScreen = new GroupInfoScreen(TT365.currentName, 2, this.scrollOffset10);
                            }
                            errorScreen.setBounds(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id2 == dpadRight) {
                        dpadRight.visible = false;
                        // The last row opens the recorder. Other rows are sound ids, and each is
                        // previewed and saved only when it differs from the stored one.
                        if (item == dpadRight.labels.length - 1) {
                            resetAllSelections();
                            try {
                                VoiceRecordPage recordPage = new VoiceRecordPage(activeItem.name, activeItem.settings, menuMode);
                                recordPage.setBounds(0, 0, screenWidth, screenHeight);
                                TT365View.setOverlay(recordPage, true);
                            } catch (Throwable ex) {
                            }
                        } else if (menuMode == 1) {
                            if (activeItem.settings.joinSoundId != item) {
                                activeItem.settings.joinSoundId = (byte) item;
                                ChatHistory.playSoundEffect(item, true);
                                ChatHistory.saveJoinSoundId(activeItem.name, activeItem.uid, activeItem.settings, item);
                            }
                        } else if (menuMode == 2 && activeItem.settings.saySoundId != item) {
                            activeItem.settings.saySoundId = (byte) item;
                            ChatHistory.playSoundEffect(item, false);
                            ChatHistory.saveSaySoundId(activeItem.name, activeItem.uid, activeItem.settings, item);
                        }
                        TT365.showPanel((LayoutPanel) this);
                    } else if (id2 == actionPad) {
                        if (id1.equals("\u804a\u5929\u4fdd\u5b58") || id1.equals("\u79c1\u804a\u4fdd\u5b58")) {
                            actionPad.checked[0] = !actionPad.checked[0];
                            // The chat save toggle is stored as a byte, 1 or 0, on the node and in
                            // the history store.
                            byte b = actionPad.checked[0] ? (byte) 1 : (byte) 0;
                            activeItem.settings.quota = b;
                            ChatHistoryStore.writeChatHistory(activeItem.uid, b, false);
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id2 == badgeItem) {
                        // The old values are kept so that only the fields that changed are written
                        // to file, and the redraw runs only when something changed.
                        byte ver = activeItem.settings.version;
                        byte img = activeItem.settings.kind;
                        if (id1.equals("\u65e0\u56fe\u6807")) {
                            activeItem.settings.version = (byte) 0;
                            activeItem.settings.kind = (byte) 0;
                            badgeItem.checked[2] = false;
                        } else if (id1.equals("\u6709\u56fe\u6807")) {
                            activeItem.settings.version = (byte) 1;
                        } else if (id1.equals("\u56fe\u6807\u4f18\u5148")) {
                            badgeItem.checked[2] = !badgeItem.checked[2];
                            if (badgeItem.checked[2]) {
                                activeItem.settings.kind = (byte) 1;
                                if (activeItem.settings.version == 0) {
                                    activeItem.settings.version = (byte) 1;
                                }
                            } else {
                                activeItem.settings.kind = (byte) 0;
                            }
                        }

                        boolean mask = false;
                        if (ver != activeItem.settings.version) {
                            // Every box but the last is cleared, then the box at index version is
                            // checked. This relies on version being 0 or 1 and the last box being
                            // the cover toggle at index 2.
                            for (int i = 0; i < badgeItem.checked.length - 1; i++) {
                                badgeItem.checked[i] = false;
                            }
                            badgeItem.checked[activeItem.settings.version] = true;
                            mask = true;
                            MsgIconFile.writeMsgIconType(activeItem.name, activeItem.settings.version);
                        }
                        if (img != activeItem.settings.kind) {
                            mask = true;
                            MsgIconFile.writeMsgIconCover(activeItem.name, activeItem.settings.kind);
                        }

                        if (mask) {
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id2 == blacklistMenuSource) {
                        if (id1.equals("\u6253\u5f00\u7fa4\u804a\u7a97\u53e3")) {
                            blacklistMenuSource.visible = false;
                            // A group's members are loaded on demand before its chat opens.
                            if (activeItem.children == null) {
                                TT365.loadGroup(activeItem);
                            }
                            activeGame = ChatManager.openGroupChat(activeItem);
                            TT365.showPanel((LayoutPanel) this);
                            activeGame.refreshPanels();
                        } else if (id1.equals("\u53d1\u5e03\u7fa4\u6700\u65b0\u52a8\u6001")) {
                            blacklistMenuSource.visible = false;
                            groupNewsWindow = new GroupNewsPanel(activeItem, this.scrollOffset10);
                            groupNewsWindow.setBounds(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                            TT365.showPanel((LayoutPanel) this);
                        } else if (id1.equals("\u6dfb\u52a0\u6210\u5458")) {
                            blacklistMenuSource.visible = false;
                            TT365.showPanel((LayoutPanel) this);
                            // Adding and inviting are both refused once memberCount reaches
                            // maxMembers.
                            if (activeItem.memberCount >= activeItem.maxMembers) {
                                TT365.mainView.showMessage("\u672c\u7fa4\u5df2\u4eba\u6ee1\uff01\u65e0\u6cd5\u518d\u6dfb\u52a0\u6210\u5458\u3002", 0, null);
                            } else {
                                TT365View.inviteMode = 0;
                                TT365.mainView.showDialog("TT_GGAddDia");
                            }
                        } else if (id1.equals("\u9080\u8bf7\u4ed6\u4eba\u52a0\u5165")) {
                            blacklistMenuSource.visible = false;
                            TT365.showPanel((LayoutPanel) this);
                            if (activeItem.memberCount >= activeItem.maxMembers) {
                                TT365.mainView.showMessage("\u672c\u7fa4\u5df2\u4eba\u6ee1\uff01\u65e0\u6cd5\u518d\u9080\u8bf7\u4ed6\u4eba\u52a0\u5165\u3002", 0, null);
                            } else {
                                TT365View.inviteMode = 1;
                                TT365.mainView.showDialog("TT_GGAddDia");
                            }
                        } else if (id1.equals("\u7fa4\u8be6\u60c5")) {
                            blacklistMenuSource.visible = false;
                            // Group details need an owner name. The info screen is created once,
                            // and later opens reuse it with fresh detail and icon.
                            if (activeItem.ownerName == null) {
                                TT365.mainView.showMessage("\u7fa4\u8d44\u6599\u5f02\u5e38\uff01", 0, null);
                            } else {
                                if (errorScreen == null) {
                                    errorScreen = new GroupInfoScreen(activeItem.ownerName, 0, this.scrollOffset10);
                                }

                                BookDetail dl = new BookDetail();
                                dl.title = activeItem.title;
                                BookDetail.loadDetail(dl, activeItem.uid);
                                errorScreen.setDetail(dl);

                                // 载入群头像。
                                File file150 = new File(new File(TT365.groupDir, String.valueOf(activeItem.uid)), "icon150.ttjpg");
                                // The 150 px group icon is optional; without the file the screen
                                // keeps its current avatar.
                                if (file150.exists()) {
                                    errorScreen.iconFile = file150;
                                    errorScreen.avatar = FrameCursor.load(file150);
                                }

                                errorScreen.setBounds(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                                TT365.showPanel((LayoutPanel) this);
                            }
                        } else if (id1.equals("\u5220\u9664\u8be5\u7fa4")) {
                            blacklistMenuSource.visible = false;
                            TT365.showPanel((LayoutPanel) this);
                            TT365.askDialogId = DialogType.DELETE_GROUP_CHAT;
                            TT365.mainView.showDialog("TT_AskDia");
                        }
                    } else if (id2 == brightnessItem) {
                        if (dialog.mode == 1) {
                            // Row n sets a strength of (n + 1) × 2, so rows 0 to 4 give 2, 4, 6,
                            // 8, 10; the dialog mode picks brightness or darkness.
                            dialog.setBrightness((item + 1) * 2);
                        } else if (dialog.mode == 2) {
                            dialog.setDarkness((item + 1) * 2);
                        }

                        brightnessItem.visible = false;
                        TT365.showPanel((LayoutPanel) this);
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
