package com.tt365;

import com.tt365.editor.FileCallback;
import com.tt365.net.BlacklistView;
import com.tt365.net.GroupInfoScreen;
import com.tt365.net.GroupNewsPanel;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.net.imagepicker.PickerCallback;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.MenuItem;
import com.tt365.widget.MenuListener;

/**
 * Screen behind the chat UI; its overlay and menu fields are static, so every instance shares
 * them.
 */
public final class BackgroundScreen extends ChatLayout implements FileCallback,
																  Refreshable,
																  LayoutPanel,
																  Tickable,
																  MenuListener,
																  ItemClickListener,
																  Sizable,
																  ListActionListener,
																  PickerCallback {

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
    public static MenuItem badgeItem = null;
    public static MenuItem backgroundItem = null;
    public static BrightnessPopup dialog = null;
    public static MenuItem brightnessItem = null;
    public static ProfileEditor chatWindow = null;
    public static WeiboPage chatScreen = null;
    public static PhotoAlbumView albumWindow = null;
    public static GroupNewsPanel groupNewsWindow = null;
    public static ChatFrame activeGame = null;
    public static GroupInfoScreen errorScreen = null;
    public int scrollOffset10 = 0;
    public int activePointerId = -1;
    public int hoverIndex = -1;
    public boolean busy = false;
    public int columnCount = 0;
    public TreeNode hoverItem = null;
    public BlacklistView activeView = null;
    public SettingsPanel chatPanel = null;
    public boolean chatVisible = false;
    public MenuItem actionPanel = null;
    public ChatInputPanel dialogW = null;
    public long lastActionTime = 0L;
    public boolean actionPending = false;

    // True while any window, menu or overlay is open on top of this screen.
    public final boolean isBusy() {
        // The popup menu counts as busy only while more than one item is open; actionPanel is read
        // without a null check, so it must be set before this runs.
        return dialogW != null ||
               (activeGame != null && activeGame.showing) ||
               (chatWindow != null && !chatWindow.destroyed && chatWindow.active) ||
               (chatScreen != null && !chatScreen.loaded && chatScreen.active) ||
               (TT365.overlayPage != null && !TT365.overlayPage.loaded && TT365.overlayPage.active) ||
               (albumWindow != null && !albumWindow.closed && albumWindow.running) ||
               (chatVisible && chatPanel != null) ||
               (activeView != null) ||
               (errorScreen != null) ||
               (contactMenu != null && contactMenu.shown) ||
               (avatarItem != null && avatarItem.shown) ||
               (chatPanel2 != null && chatPanel2.shown) ||
               (blockItem != null && blockItem.shown) ||
               (blacklistMenu != null && blacklistMenu.shown) ||
               (friendItem != null && friendItem.shown) ||
               (downArrow != null && downArrow.shown) ||
               (chatGroupMenu != null && chatGroupMenu.shown) ||
               (blacklistMenuSource != null && blacklistMenuSource.shown) ||
               (backButton != null && backButton.shown) ||
               (eleventhOverlay != null && eleventhOverlay.shown) ||
               (dpadLeft != null && dpadLeft.shown) ||
               (actionPad != null && actionPad.shown) ||
               (dpadRight != null && dpadRight.shown) ||
               (badgeItem != null && badgeItem.shown) ||
               (backgroundItem != null && backgroundItem.shown) ||
               (dialog != null && dialog.pressed) ||
               (brightnessItem != null && brightnessItem.shown) ||
               actionPanel.shown ||
               (TT365.getOpenItemCount() > 1 && TT365.popupMenu.visible) ||
               (groupNewsWindow != null);
    }

    // Long press: opens the context menu that fits the hovered item.
    public final void triggerPendingAction() {
        if (actionPending)
            return;
        if (TT365.clickState != 0)
            return;
        // -1 marks an unset pointer or row; the menus are placed from these values, so all three
        // must be set.
        if (hoverItem == null || activePointerId == -1 || hoverIndex == -1)
            return;
        if (busy)
            return;
        // Needs at least one second since lastActionTime: with that at 10000 ms, a press at 10900
        // is ignored and one at 11000 goes on.
        if (System.currentTimeMillis() - lastActionTime < 1000L)
            return;

        // This is set before the type dispatch, so the early returns below leave it set, and
        // nothing in this method clears it.
        actionPending = true;
        boolean shouldShow = false;

        // Level 3 nodes get the block menu whatever their type, because this test runs before the
        // type checks.
        if (hoverItem.level == 3) {
            // Each menu opens only if it is not already shown, so an open menu is never reopened.
            if (!blacklistMenu.shown) {
                showBlockMenu(hoverItem, activePointerId, hoverIndex);
                shouldShow = true;
            }
        } else if (hoverItem.type == TreeNode.TYPE_FILE) {
            // file type, do nothing
        } else if (hoverItem.type == TreeNode.TYPE_GROUP) {
            // Groups with no children or at level 0 or below get no menu.
            if (hoverItem.children == null || hoverItem.level <= 0)
                return;
            if (hoverItem.level == 1) {
                if (!friendItem.shown) {
                    showPersonalMenu(hoverItem, activePointerId, hoverIndex);
                    shouldShow = true;
                }
            } else if (hoverItem.level == 2) {
                if (!chatGroupMenu.shown) {
                    showSecurityMenu(hoverItem, activePointerId, hoverIndex);
                    shouldShow = true;
                }
            }
        } else if (hoverItem.type == TreeNode.TYPE_PLAYLIST) {
            if (hoverItem.level <= 0)
                return;
            if (hoverItem.level == 1) {
                if (!chatPanel2.shown) {
                    showFriendMenu(hoverItem, activePointerId, hoverIndex);
                    shouldShow = true;
                }
            } else if (hoverItem.children != null && hoverItem.level == 2) {
                if (!blacklistMenuSource.shown) {
                    showGroupMenu(hoverItem, activePointerId, hoverIndex);
                    shouldShow = true;
                }
            }
        } else if (hoverItem.type == TreeNode.TYPE_SONG) {
            if (hoverItem.level == 2 && !backButton.shown) {
                showUserMenu(hoverItem, activePointerId, hoverIndex);
                shouldShow = true;
            }
        }

        // Only calls TT365 when a menu was actually opened.
        if (shouldShow) {
            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    @Override
    public final void refresh2() {
        // With lineHeightBelow1 = 20 the menu is 170 wide; with lineHeight = 30 each row is 30 +
        // 20 = 50 high.
        int menuWidth = (ChatLayout.lineHeightBelow1 * 7) + 30;
        int menuItemHeight = ChatLayout.lineHeight + (ChatLayout.lineHeight * 2 / 3);
        TT365.popupMenu.height = menuItemHeight;

        int visibleItems = TT365.getOpenItemCount();
        // Room for at least two rows even with fewer open items; 5 items at 50 give 5 * 50 + 5 =
        // 255.
        if (visibleItems < 2) {
            visibleItems = 2;
        }
        int menuHeight = menuItemHeight * visibleItems + 5;

        // Caps the height so the menu never reaches past the space between the bottom bar and
        // dividerY.
        if (menuHeight > ChatLayout.dividerY - TT365.bottomBarHeight) {
            menuHeight = ChatLayout.dividerY - TT365.bottomBarHeight;
        }

        // Right-aligned to the screen with its bottom edge on dividerY, so it grows upward.
        TT365.popupMenu.setBounds(ChatLayout.screenWidth - menuWidth,
                                  ChatLayout.dividerY - menuHeight,
                                  menuWidth,
                                  menuHeight);
        TT365.popupMenu.visible = true;
        TT365.popupMenu.layoutTopBox();
    }
}
