package com.tt365;

import android.graphics.Paint;

import com.tt365.editor.FileCallback;
import com.tt365.net.BlacklistView;
import com.tt365.net.ChatManager;
import com.tt365.net.GroupInfoScreen;
import com.tt365.net.GroupNewsPanel;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.net.data.PageRequest;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.storage.CategoryStore;
import com.tt365.storage.ChatHistoryStore;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.HitBox;
import com.tt365.util.Rect2;
import com.tt365.util.TouchEvent;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.MenuItem;
import com.tt365.widget.Sizable;
import java.util.Timer;

/**
 * Main screen that routes touches to its overlays and menus, and stores the chosen background and
 * colours.
 */
public final class BackgroundScreen extends ChatLayout implements FileCallback, LayoutPanel, Tickable, MenuListener, ItemClickListener, Sizable, ListActionListener, ValueListener, com.tt365.net.imagepicker.FileCallback {
    public static HitBox highlightBox = new HitBox();
    public static boolean highlight = false;
    public static MenuItem statusMenu = null;
    public static MenuItem avatarMenu = null;
    public static MenuItem friendMenu = null;
    public static MenuItem moreMenu = null;
    public static MenuItem replyMenu = null;
    public static MenuItem forwardMenu = null;
    public static MenuItem blockMenu = null;
    public static MenuItem groupMenu = null;
    public static MenuItem copyMenu = null;
    public static MenuItem historyMenu = null;
    public static MenuItem moveMenu = null;
    public static MenuItem actionPanel = null;
    public static MenuItem browseMenu = null;
    public static MenuItem brushMenu = null;
    public static int brushMode = 0;
    public static MenuItem categoryMenu = null;
    /**
     * Item the context menus act on. It is shared by all instances because it is static.
     */
    public static TreeNode savedItem = null;
    /**
     * -1 means no predefined background is chosen. customBackgroundPath takes priority whenever it
     * is set.
     */
    public static int selectedIndex = -1;
    public static String customBackgroundPath = null;
    public static int backgroundMode = 0;
    public static int bgMode = 0;
    public static MenuItem imageItem = null;
    public static BrightnessPopup brightnessPopup = null;
    public static MenuItem blacklistMenu = null;
    public static ProfileEditor chatWindow = null;
    public static WeiboPage chatScreen = null;
    public static PhotoAlbumView albumWindow = null;
    public static GroupNewsPanel groupNewsWindow = null;
    public static ChatFrame chatFrame = null;
    public static GroupInfoScreen statusScreen = null;
    public static ArgbColor colorNone = new ArgbColor(0, false);
    public static ArgbColor colorGray = new ArgbColor(64, 64, 64);
    public static int colorTarget = -1;
    /**
     * When true, the next logTreeState call skips saving once and clears this flag.
     */
    public static boolean backgroundChanged = false;
    public static boolean headerVisible = false;
    public int pageMode = 0;
    public boolean enabled = true;
    public int scrollX = 0;
    public int scrollY = 0;
    public int touchDownX = -1;
    public int touchDownY = -1;
    public boolean expanded = false;
    public int lastTouchX = 0;
    public int lastTouchY = 0;
    public boolean dragging = false;
    public boolean dragMoved = false;
    public long gestureStartTime = 0L;
    public int contentHeight = 0;
    public int contentWidth = 0;
    public int headerTop = 0;
    public HitBox avatarRect = new HitBox();
    public HitBox titleRect = new HitBox();
    public HitBox primaryInputRect = new HitBox();
    public HitBox statusRect = new HitBox();
    public HitBox secondaryInputRect = new HitBox();
    public int navRowOffset = 0;
    public int navRowHeight = 0;
    public int pendingCommand = 0;
    public boolean treeTracked = false;
    public boolean bottomBarTouched = false;
    public NavButton[] navButtons = new NavButton[3];
    public TreeNode hoverItem = null;
    public HitBox dragState = new HitBox();
    public BlacklistView activeView = null;
    public SettingsPanel chatPanel = null;
    public boolean chatVisible = false;
    public boolean paused = false;
    public MenuItem popupPanel = null;
    public boolean touchConsumed = false;
    public boolean menuDismissed = false;
    public ChatInputPanel dialogW = null;
    public Timer longPressTimer = null;
    public UpdateTask longPressTask = null;
    public Rect2 dirtyRegion = new Rect2();
    public long lastActionTime = 0L;
    public boolean itemTouchInterrupt = false;

    /**
     * Shows the save menu for savedItem, which must be non-null. Rows are two line heights tall.
     * The width is at least 95 and grows to the widest label plus two line heights.
     */
    private void showSaveChatMenu(int x, int y) {
        int rowHeight = lineHeight + lineHeight;
        actionPanel.setRowHeight(rowHeight);
        int menuHeight = rowHeight * actionPanel.labels.length + 5;
        int menuWidth = 95;
        Paint p = paintBelow1;
        for (int i = 0; i < actionPanel.labels.length; i++) {
            int textWidth = lineHeight * 2 + (int) p.measureText(actionPanel.labels[i]);
            if (menuWidth < textWidth) {
                menuWidth = textWidth;
            }
        }
        if (savedItem.level == 2) {
            actionPanel.labels[0] = "\u79c1\u804a\u4fdd\u5b58";
        } else {
            actionPanel.labels[0] = "\u804a\u5929\u4fdd\u5b58";
        }
        // The stored flag is copied into the item's history. Any positive value checks the first
        // entry.
        byte st = ChatHistoryStore.readFlag(savedItem.id, false);
        savedItem.history.quota = st;
        if (st > 0) {
            actionPanel.checked[0] = true;
        } else {
            actionPanel.checked[0] = false;
        }
        // The menu's top sits a fifth of its height above the touch. With lineHeight 20 and three
        // labels, the height is 40*3+5=125, so the top is 25 above y.
        showMenuAt(actionPanel, x, y - menuHeight / 5, menuWidth, menuHeight);
        actionPanel.visible = true;
    }

    /**
     * Shuts down tasks and clears the cache before switching to the main mode. The main screen is
     * created only if it does not exist yet. A Throwable from any step skips the steps after it.
     */
    public static void logoutCurrentUser() {
        try {
            TT365.shutdownTasks();
            TT365.clearCache();
            TT365View.mode = TT365View.MODE_MAIN;
            if (TT365View.mainScreen == null) {
                TT365View.mainScreen = new MainMenuScreen();
            }
            TT365View.clearPanels();
            TT365.mainView.stage = 0;
            TT365.mainView.resetView();
            ChatManager.flushAllFrames();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Shows the category menu for savedItem, which must be non-null. Exactly one category entry is
     * checked, and the last entry is checked as well when the extra value is positive.
     */
    private void showCategoryMenu(int x, int y) {
        int rowHeight = lineHeight + lineHeight;
        categoryMenu.setRowHeight(rowHeight);
        int menuHeight = rowHeight * categoryMenu.labels.length + 5;
        int menuWidth = 90;
        Paint p = paintBelow1;
        for (int i = 0; i < categoryMenu.labels.length; i++) {
            int textWidth = lineHeight * 2 + (int) p.measureText(categoryMenu.labels[i]);
            if (menuWidth < textWidth) {
                menuWidth = textWidth;
            }
        }
        for (int i = 0; i < categoryMenu.checked.length; i++) {
            categoryMenu.checked[i] = false;
        }
        savedItem.history.categoryIndex = CategoryStore.getCategory(savedItem.key);
        savedItem.history.categoryExtra = CategoryStore.getExtra(savedItem.key);
        // The last entry is a separate toggle, so the category must lie before it
        if (savedItem.history.categoryIndex < 0 || savedItem.history.categoryIndex >= categoryMenu.checked.length - 1) {
            savedItem.history.categoryIndex = 1;
        }
        // Index 0 is never shown together with the extra toggle; that combination moves to 1. With
        // four entries, categories 0 to 2 are valid, and a stored 3 also becomes 1.
        if (savedItem.history.categoryIndex == 0 && savedItem.history.categoryExtra > 0) {
            savedItem.history.categoryIndex = 1;
        }
        byte category = savedItem.history.categoryIndex;
        categoryMenu.checked[category] = true;
        if (savedItem.history.categoryExtra > 0) {
            categoryMenu.checked[categoryMenu.checked.length - 1] = true;
        }
        showMenuAt(categoryMenu, x, y - menuHeight / 5, menuWidth, menuHeight);
        categoryMenu.visible = true;
    }

    /**
     * brushMode 1 works on the join sound and brushMode 2 on the say sound. Any other mode shows
     * all entries unchecked.
     */
    private void showShareMenu(int x, int y) {
        ChatHistory st = savedItem.history;
        if (brushMode == 1) {
            // A sound id of -2 means not loaded yet, so it is read on first use.
            if (st.joinSoundId == -2) {
                ChatHistory.loadJoinSound(savedItem.key, savedItem.id, st);
            }
        } else if (brushMode == 2 && st.saySoundId == -2) {
            ChatHistory.loadSaySound(savedItem.key, savedItem.id, st);
        }
        boolean[] checked = new boolean[brushMenu.labels.length];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
        if (brushMode == 1) {
            // A negative or too-large id checks entry 1. The menu therefore needs at least two
            // labels.
            if (st.joinSoundId >= 0) {
                if (st.joinSoundId < checked.length) {
                    checked[st.joinSoundId] = true;
                } else {
                    checked[1] = true;
                }
            } else {
                checked[1] = true;
            }
        } else if (brushMode == 2) {
            if (st.saySoundId >= 0 && st.saySoundId < checked.length) {
                checked[st.saySoundId] = true;
            } else {
                checked[1] = true;
            }
        }
        // Each call replaces the checked array with a new one.
        brushMenu.checked = checked;
        int rowHeight = lineHeight + lineHeight;
        brushMenu.setRowHeight(rowHeight);
        int menuHeight = rowHeight * brushMenu.labels.length + 5;
        int menuWidth = 80;
        Paint p = paintBelow1;
        for (int i = 0; i < brushMenu.labels.length; i++) {
            int textWidth = lineHeight * 2 + (int) p.measureText(brushMenu.labels[i]);
            if (menuWidth < textWidth) {
                menuWidth = textWidth;
            }
        }
        showMenuAt(brushMenu, x, y - menuHeight / 5, menuWidth, menuHeight);
        brushMenu.visible = true;
    }

    /**
     * Releases any existing active page before creating a new one, so only one is held. The new
     * page fills the screen below the title bar.
     */
    private void showLoadingDialog() {
        if (TT365.activePage != null) {
            TT365.activePage.release();
            TT365.activePage = null;
        }
        PageRequest profile = new PageRequest();
        profile.title = TT365.currentName;
        TT365.activePage = new WeiboPage(TT365.currentName, TT365.currentItem.id, profile, 1, this, pageMode);
        TT365.activePage.setBounds(0, TT365.titleBarHeight, screenWidth, screenHeight - TT365.titleBarHeight);
        TT365.activePage.start();
    }

    /**
     * Persists the background choice under the key "TreeGenH". If backgroundChanged is set, it is
     * cleared and nothing is saved for this call. A custom path takes priority over selectedIndex.
     */
    private static void logTreeState() {
        if (backgroundChanged) {
            backgroundChanged = false;
        } else if (customBackgroundPath == null && (selectedIndex < 0 || selectedIndex > TT365.backgroundNames.length - 1)) {
            ThemeStore.saveBackground("TreeGenH", "\n" + colorNone.getArgb() + "\n" + colorGray.getArgb() + "\n");
        } else if (customBackgroundPath != null) {
            ThemeStore.saveBackground("TreeGenH", customBackgroundPath);
            ArgbColor[] args = new ArgbColor[]{colorNone, colorGray};
            ThemeStore.writeTheme("TreeGenH", customBackgroundPath, backgroundMode, bgMode, args);
        } else {
            ThemeStore.saveBackground("TreeGenH", TT365.backgroundNames[selectedIndex]);
            ArgbColor[] args2 = new ArgbColor[]{colorNone, colorGray};
            ThemeStore.writeTheme("TreeGenH", TT365.backgroundNames[selectedIndex], backgroundMode, bgMode, args2);
        }
    }

    /**
     * Only the blacklist menu is hidden here.
     */
    @Override
    public final void onDismiss() {
        if (blacklistMenu.visible) {
            blacklistMenu.visible = false;
        }
    }

    /**
     * Clears any pending command before redrawing.
     */
    @Override
    public final void layoutTopBox() {
        pendingCommand = 0;
        TT365.refreshAll((Tickable) this);
    }

    /**
     * colorTarget 0 updates colorNone. Any other value, including the initial -1, updates
     * colorGray.
     */
    @Override
    public final void setValue(int rgbValue) {
        ArgbColor rgb = new ArgbColor(rgbValue, false);
        if (colorTarget == 0) {
            colorNone = rgb;
        } else {
            colorGray = rgb;
        }
        TT365.refreshAll((Tickable) this);
        // Clearing the flag first makes sure logTreeState saves the new colour instead of
        // skipping.
        backgroundChanged = false;
        logTreeState();
    }

    /**
     * Handles a touch-down at (x, y) by giving it to exactly one receiver, tried in a fixed
     * priority: input dialog, chat frame, the open windows, the active page, the album, the chat
     * panel, the blacklist view, the status screen, the group news panel, and finally this screen.
     * A receiver earlier in the chain hides the touch from all later ones. Any Throwable is
     * printed and swallowed, so a failing receiver ends the gesture quietly.
     */
    @Override
    public final void setSize(int x, int y) {
        try {
            int index = 0;
            lastActionTime = System.currentTimeMillis();
            itemTouchInterrupt = false;
            if (dialogW != null) {
                dialogW.onPress(x, y);
            } else if (chatFrame != null && chatFrame.shown) {
                chatFrame.onPress(x, y);
            } else if (chatWindow != null && !chatWindow.closed && chatWindow.shown) {
                chatWindow.onPress(x, y);
            } else if (chatScreen != null && !chatScreen.closed && chatScreen.shown) {
                chatScreen.onPress(x, y);
            } else if (TT365.activePage != null && !TT365.activePage.closed && TT365.activePage.shown) {
                TT365.activePage.onPress(x, y);
            } else if (albumWindow != null && !albumWindow.closed && albumWindow.shown) {
                albumWindow.onPress(x, y);
            } else if (chatVisible && chatPanel != null) {
                chatPanel.onPress(x, y);
            } else if (this.activeView != null) {
                BlacklistView view = this.activeView;
                view.touching = true;
                view.touchX = x;
                view.touchY = y;
                view.moved = false;
                view.scrolling = false;
                view.pressedRow = -1;
                view.pressedAction = -1;
                // Touches in the view header are ignored. In the body, rows are tested first and
                // actions only when no row matched. Neither loop breaks, so the last matching
                // entry wins.
                if (y >= view.bounds.y + view.headerHeight) {
                    if (y < view.bounds.y + view.bounds.height - view.footerHeight) {
                        for (int row = 0; row < view.rows.length; row++) {
                            if (view.rows[row].contains(x, y)) {
                                view.pressedRow = row;
                            }
                        }
                        if (view.pressedRow == -1) {
                            for (; index < view.actions.length; index++) {
                                if (view.actions[index].contains(x, y)) {
                                    view.pressedAction = index;
                                }
                            }
                        }
                        // The view is handed to the scroller even when no drag starts below.
                        view.tracked = TT365.scroller.trackView(view);
                        // Content fits the body and is not scrolled, so no drag starts
                        if (view.headerHeight + view.contentHeight <= view.bounds.height - view.footerHeight && view.scrollOffset == 0) {
                            return;
                        }
                        view.scrolling = true;
                        // Scroller state 2 plus a type-0 event at the touch point starts a drag.
                        // The screen-level drag uses the same sequence.
                        TT365.scroller.setState(2);
                        view.scrollStartTime = System.currentTimeMillis();
                        TouchEvent event = new TouchEvent();
                        event.type = 0;
                        event.x = x;
                        event.y = y;
                        event.flags = 0;
                        TT365.scroller.dispatch(event);
                        return;
                    }
                    // A touch below the body falls to the footer, where only the left and right
                    // buttons respond.
                    if (view.footerLeftButton.contains(x, y)) {
                        view.footerLeftButton.pressed = true;
                        view.footerLeftButton.performClick();
                    } else if (view.footerRightButton.contains(x, y)) {
                        view.footerRightButton.pressed = true;
                        view.footerRightButton.performClick();
                    }
                }
            } else if (statusScreen != null) {
                statusScreen.onPress(x, y);
            } else if (groupNewsWindow != null && groupNewsWindow.bounds.contains(x, y)) {
                groupNewsWindow.onPress(x, y);
            } else {
                // Bottom-bar touches reach the badge button only while badgeCount is positive, and
                // the highlight box after that.
                if (y >= contentBottom) {
                    if (TT365.badgeCount() > 0 && TT365.badgeButton.contains(x, y)) {
                        TT365.badgeButton.pressed = true;
                        TT365.badgeButton.performClick();
                        return;
                    }
                    if (highlightBox.contains(x, y)) {
                        highlight = true;
                        TT365.refreshAll((Tickable) this);
                        return;
                    }
                }
                // While the floating menu is open, a touch either goes to it or just closes it.
                // Nothing else sees that touch.
                if (TT365.floatingMenu.visible) {
                    if (TT365.floatingMenu.contains(x, y)) {
                        TT365.floatingMenu.onPress(x, y);
                    } else {
                        TT365.floatingMenu.visible = false;
                        menuDismissed = true;
                        TT365.refreshAll((Tickable) this);
                    }
                } else {
                    // Per-gesture state is reset here, before any hit testing, so no value carries
                    // over from the previous touch.
                    touchConsumed = false;
                    touchDownX = x;
                    touchDownY = y;
                    expanded = false;
                    hoverItem = null;
                    dragState.width = -100;
                    lastTouchX = x;
                    lastTouchY = y;
                    dragging = false;
                    dragMoved = false;
                    bottomBarTouched = false;
                    // Every touch at or below contentBottom stops here. The left soft key fires at
                    // once; any other bottom-bar touch only sets bottomBarTouched.
                    if (y >= contentBottom && softKeyAt(x, y) == 0) {
                        leftSoftKey.pressed = true;
                        leftSoftKey.performClick();
                    } else if (y >= contentBottom) {
                        // The first visible menu that contains the touch gets it, in this order.
                        // Where menus overlap, the one tested earlier wins. popupPanel is tested
                        // without a null check, so it must exist before any touch reaches this
                        // point.
                        bottomBarTouched = true;
                    } else if (brushMenu != null && brushMenu.visible && brushMenu.contains(x, y)) {
                        brushMenu.onPress(x, y);
                    } else if (categoryMenu != null && categoryMenu.visible && categoryMenu.contains(x, y)) {
                        categoryMenu.onPress(x, y);
                    } else if (blacklistMenu != null && blacklistMenu.visible && blacklistMenu.contains(x, y)) {
                        blacklistMenu.onPress(x, y);
                    } else if (brightnessPopup != null && brightnessPopup.visible && brightnessPopup.contains(x, y)) {
                        brightnessPopup.onPress(x, y);
                    } else if (moveMenu != null && moveMenu.visible && moveMenu.contains(x, y)) {
                        moveMenu.onPress(x, y);
                    } else if (browseMenu != null && browseMenu.visible && browseMenu.contains(x, y)) {
                        browseMenu.onPress(x, y);
                    } else if (actionPanel != null && actionPanel.visible && actionPanel.contains(x, y)) {
                        actionPanel.onPress(x, y);
                    } else if (statusMenu != null && statusMenu.visible && statusMenu.contains(x, y)) {
                        statusMenu.onPress(x, y);
                    } else if (avatarMenu != null && avatarMenu.visible && avatarMenu.contains(x, y)) {
                        avatarMenu.onPress(x, y);
                    } else if (replyMenu != null && replyMenu.visible && replyMenu.contains(x, y)) {
                        replyMenu.onPress(x, y);
                    } else if (forwardMenu != null && forwardMenu.visible && forwardMenu.contains(x, y)) {
                        forwardMenu.onPress(x, y);
                    } else if (historyMenu != null && historyMenu.visible && historyMenu.contains(x, y)) {
                        historyMenu.onPress(x, y);
                    } else if (friendMenu != null && friendMenu.visible && friendMenu.contains(x, y)) {
                        friendMenu.onPress(x, y);
                    } else if (moreMenu != null && moreMenu.visible && moreMenu.contains(x, y)) {
                        moreMenu.onPress(x, y);
                    } else if (blockMenu != null && blockMenu.visible && blockMenu.contains(x, y)) {
                        blockMenu.onPress(x, y);
                    } else if (groupMenu != null && groupMenu.visible && groupMenu.contains(x, y)) {
                        groupMenu.onPress(x, y);
                    } else if (copyMenu != null && copyMenu.visible && copyMenu.contains(x, y)) {
                        copyMenu.onPress(x, y);
                    } else if (imageItem != null && imageItem.visible && imageItem.contains(x, y)) {
                        imageItem.onPress(x, y);
                    } else if (popupPanel.visible && popupPanel.contains(x, y)) {
                        popupPanel.onPress(x, y);
                    } else {
                        // redraw records whether clearing the highlights needs a repaint. Each
                        // branch below folds it into a single refreshAll, or uses it to hold back
                        // a soft-key click.
                        boolean redraw = clearHighlights();
                        // An open status menu takes the whole touch. A touch on statusRect leaves
                        // it open, a touch on its bounds is forwarded, and a touch anywhere else
                        // closes it.
                        if (statusMenu.visible) {
                            touchConsumed = true;
                            boolean refresh = true;
                            if (!statusRect.contains(x, y)) {
                                if (statusMenu.bounds.contains(x, y)) {
                                    statusMenu.onPress(x, y);
                                    refresh = redraw;
                                } else {
                                    statusMenu.visible = false;
                                }
                            } else {
                                refresh = redraw;
                            }
                            if (refresh) {
                                TT365.refreshAll((Tickable) this);
                            }
                        } else if (y >= contentBottom) {
                            int softKey = softKeyAt(x, y);
                            if (softKey != -1) {
                                if (softKey == 0) {
                                    leftSoftKey.pressed = true;
                                    if (!redraw) {
                                        leftSoftKey.performClick();
                                    }
                                } else {
                                    rightSoftKey.pressed = true;
                                    if (!redraw) {
                                        rightSoftKey.performClick();
                                    }
                                }
                            }
                            if (redraw) {
                                TT365.refreshAll((Tickable) this);
                            }
                        } else {
                            // When dismissPopups returns true, this touch only closes popups. The
                            // touch-down point and hover are cleared, so no selection or drag
                            // follows.
                            if (!dismissPopups()) {
                                // Header targets are tested in this order: avatar, status, title,
                                // primary input, secondary input, then the nav row. The first hit
                                // returns.
                                if (headerVisible) {
                                    if (avatarRect.contains(x, y)) {
                                        touchConsumed = true;
                                        int rowHeight = lineHeight + lineHeight;
                                        avatarMenu.setRowHeight(rowHeight);
                                        int menuHeight = rowHeight * avatarMenu.labels.length + 5;
                                        int menuWidth = 100;
                                        Paint p = paintBelow1;
                                        for (int i = 0; i < avatarMenu.labels.length; i++) {
                                            int textWidth = lineHeight * 2 + (int) p.measureText(avatarMenu.labels[i]);
                                            if (menuWidth < textWidth) {
                                                menuWidth = textWidth;
                                            }
                                        }
                                        // Keep the menu inside the screen and below the title bar
                                        if (x + menuWidth > screenWidth) {
                                            x = screenWidth - menuWidth;
                                        }
                                        int menuLeft = x < 0 ? 0 : x;
                                        int menuTop = y - menuHeight / 5;
                                        if (menuTop < TT365.titleBarHeight + 1) {
                                            menuTop = TT365.titleBarHeight + 1;
                                        }
                                        if (menuTop + menuHeight > contentBottom) {
                                            menuTop = contentBottom - menuHeight;
                                        }
                                        // If the menu is taller than the space between the title
                                        // bar and contentBottom, it is pinned under the title bar
                                        // and cut to fit. For example, titleBarHeight 40,
                                        // contentBottom 400 and menuHeight 405 give top 41 and
                                        // height 359.
                                        if (menuTop < TT365.titleBarHeight + 1) {
                                            menuTop = TT365.titleBarHeight + 1;
                                            menuHeight = contentBottom - menuTop;
                                        }
                                        // The avatar menu acts on the current item, so it becomes
                                        // savedItem before the menu shows.
                                        savedItem = TT365.currentItem;
                                        avatarMenu.setBounds(menuLeft, menuTop, menuWidth, menuHeight);
                                        avatarMenu.visible = true;
                                        TT365.refreshAll((Tickable) this);
                                        return;
                                    }
                                    if (statusRect.contains(x, y)) {
                                        // The status menu opens directly under statusRect and is
                                        // six character widths wide. Its height counts
                                        // ChatManager.statusLabels, not the menu's own labels.
                                        statusMenu.setRowHeight(lineHeight + lineHeight);
                                        statusMenu.bounds.x = statusRect.x;
                                        statusMenu.bounds.y = statusRect.y + statusRect.height;
                                        statusMenu.bounds.width = charWidth * 6;
                                        statusMenu.bounds.height = statusMenu.getRowHeight() * ChatManager.statusLabels.length + 5;
                                        statusMenu.visible = true;
                                        TT365.refreshAll((Tickable) this);
                                        return;
                                    }
                                    if (titleRect.contains(x, y)) {
                                        touchConsumed = true;
                                        if (redraw) {
                                            TT365.refreshAll((Tickable) this);
                                        }
                                        return;
                                    }
                                    if (primaryInputRect.contains(x, y)) {
                                        touchConsumed = true;
                                        if (redraw) {
                                            TT365.refreshAll((Tickable) this);
                                        }
                                        TT365.inputTarget = this;
                                        // Both input areas use the same sequence. They differ only
                                        // in the InputField constant appended after "Y".
                                        TT365.mainView.setProperty("TT_InputE", "Y" + InputField.PRIMARY);
                                        TT365.mainView.showInput();
                                        return;
                                    }
                                    if (secondaryInputRect.contains(x, y)) {
                                        touchConsumed = true;
                                        if (redraw) {
                                            TT365.refreshAll((Tickable) this);
                                        }
                                        TT365.inputTarget = this;
                                        TT365.mainView.setProperty("TT_InputE", "Y" + InputField.SECONDARY);
                                        TT365.mainView.showInput();
                                        return;
                                    }
                                    if (y >= headerTop + navRowOffset && y < headerTop + navRowOffset + navRowHeight) {
                                        for (int b = 0; b < navButtons.length; b++) {
                                            NavButton button = navButtons[b];
                                            // The third button also takes touches just past its right edge
                                            if (button.contains(x, y) || (b == 2 && y >= button.y && y < button.y + button.height
                                                    && x >= button.x && x < button.x + button.width + lineHeight)) {
                                                button.pressed = true;
                                                button.performClick();
                                                touchConsumed = true;
                                                return;
                                            }
                                        }
                                    }
                                }
                                // Contact groups are searched in order. The search stops at the
                                // first node found, or as soon as expanded becomes true during the
                                // search.
                                TreeNode found = null;
                                for (; index < TT365.contactTree.groups.length; index++) {
                                    found = findNodeAt(TT365.contactTree.groups[index], x, y);
                                    if (found != null || expanded) {
                                        break;
                                    }
                                }
                                if (found != null) {
                                    hoverItem = found;
                                }
                                if (redraw || hoverItem != null || expanded) {
                                    TT365.refreshAll((Tickable) this);
                                }
                                // touchConsumed is still false only when no header target claimed
                                // the touch. Only then may a drag or a long press start.
                                if (!touchConsumed) {
                                    treeTracked = TT365.scroller.trackScreen(this);
                                    // Start a drag only when the content does not fit or is already scrolled
                                    if (contentHeight > contentBottom - TT365.titleBarHeight || contentWidth > screenWidth || scrollY < 0 || scrollX < 0) {
                                        lastTouchY = y;
                                        dragMoved = false;
                                        dragging = true;
                                        TT365.scroller.setState(2);
                                        gestureStartTime = System.currentTimeMillis();
                                        TouchEvent event = new TouchEvent();
                                        event.type = 0;
                                        event.x = x;
                                        event.y = y;
                                        event.flags = 0;
                                        TT365.scroller.dispatch(event);
                                    }
                                    // Long press on a node fires after one second
                                    if (hoverItem != null && !paused && longPressTimer == null) {
                                        longPressTimer = new Timer();
                                        longPressTask = new UpdateTask(this);
                                        longPressTimer.schedule(longPressTask, 1000L);
                                        return;
                                    }
                                }
                                return;
                            }
                            menuDismissed = true;
                            touchDownX = -1;
                            touchDownY = -1;
                            hoverItem = null;
                            TT365.refreshAll((Tickable) this);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Acts only when the rectangle actually changes, so repeated equal calls cost nothing. On a
     * change it re-enables the screen and marks every open child for relayout.
     */
    @Override
    public final void setBounds4(int left, int top, int right, int bottom) {
        if (this.dirtyRegion.left != left || this.dirtyRegion.top != top || this.dirtyRegion.right != right || this.dirtyRegion.bottom != bottom) {
            this.dirtyRegion.left = left;
            this.dirtyRegion.top = top;
            this.dirtyRegion.right = right;
            this.dirtyRegion.bottom = bottom;
            this.enabled = true;
            if (this.activeView != null) {
                this.activeView.dirtyLayout = true;
            }
            if (chatWindow != null) {
                chatWindow.dirty = true;
            }
            if (chatScreen != null) {
                chatScreen.dirty = true;
            }
            if (TT365.activePage != null) {
                TT365.activePage.dirty = true;
            }
            if (albumWindow != null) {
                albumWindow.dirty = true;
            }
            // The status screen and the dialog use their own relayout flags, not dirty.
            if (statusScreen != null) {
                statusScreen.firstLayout = true;
            }
            if (this.dialogW != null) {
                this.dialogW.needsLayout = true;
            }
        }
    }
}
