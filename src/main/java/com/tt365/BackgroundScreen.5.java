package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.tt365.net.ChatManager;
import com.tt365.net.SearchPage;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.editor.FileCallback;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Rect2;
import com.tt365.view.Piece;
import com.tt365.view.ViewPool;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.Enumeration;
import java.util.Timer;

/**
 * Screen that draws the profile row and places the popup menus. Most menus are static lists shared
 * by every instance.
 */
public final class BackgroundScreen extends ChatLayout implements FileCallback, Redrawable, Resettable, Tickable, MenuListener, ItemClickListener, Sizable, ListActionListener, com.tt365.chat.imagepicker.FileCallback
{
    public static BitmapHolder hbgImage1;
    public static BitmapHolder hbgImage2;
    public static ScrollableList friendItem;
    public static ScrollableList chatPanel2;
    public static ScrollableList chatGroupMenu;
    public static ScrollableList blacklistMenuSource;
    public static ScrollableList backButton;
    public static ScrollableList blacklistMenu;
    public static ScrollableList eleventhOverlay;
    public static ScrollableList dpadLeft;
    public static TreeNode activeItem;
    public static int selectedIndex;
    public static String customBackgroundPath;
    public static BitmapHolder backgroundBitmap;
    public static ScrollableList backgroundItem;
    public static ChatFrame activeGame;
    public static ArgbColor colorNone;
    public static ArgbColor colorGray;
    public static int leftMargin;
    public int scrollOffset10;
    public Rect2 dirtyRect;
    public boolean enabled;
    public int dragDirection;
    public int activePointerId;
    public boolean busy;
    public int compactMode;
    public int pageIndex;
    public int columnCount;
    public int rowHeight;
    public BitmapHolder avatarIcon;
    public BitmapHolder selectIcon;
    public int bounceOffset;
    public HitBox avatarRect;
    public HitBox hitAreaA;
    public HitBox hitAreaB;
    public HitBox badgeRect;
    public HitBox hitAreaD;
    public int footerHeight;
    public int extraHeight;
    public int activeOption;
    public int topBound;
    public TextCount menuBar;
    public ScrollableList actionPanel;
    public ViewPool itemList;
    public int activeIndex;
    public Timer refreshTimer;

    static {
        BackgroundScreen.hbgImage1 = null;
        BackgroundScreen.hbgImage2 = null;
        BackgroundScreen.friendItem = null;
        BackgroundScreen.chatPanel2 = null;
        BackgroundScreen.chatGroupMenu = null;
        BackgroundScreen.blacklistMenuSource = null;
        BackgroundScreen.backButton = null;
        BackgroundScreen.blacklistMenu = null;
        BackgroundScreen.eleventhOverlay = null;
        BackgroundScreen.dpadLeft = null;
        BackgroundScreen.activeItem = null;
        // -1 means no background index is selected.
        BackgroundScreen.selectedIndex = -1;
        BackgroundScreen.customBackgroundPath = null;
        BackgroundScreen.backgroundBitmap = null;
        BackgroundScreen.backgroundItem = null;
        BackgroundScreen.activeGame = null;
        BackgroundScreen.colorNone = new ArgbColor(0, false);
        BackgroundScreen.colorGray = new ArgbColor(64, 64, 64);
        BackgroundScreen.leftMargin = 5;
    }

    public BackgroundScreen() {
        this.scrollOffset10 = 0;
        this.dirtyRect = new Rect2();
        this.enabled = true;
        this.dragDirection = 0;
        this.activePointerId = -1;
        this.busy = false;
        this.compactMode = 0;
        this.pageIndex = 0;
        this.columnCount = 0;
        this.rowHeight = 22;
        this.avatarIcon = null;
        this.selectIcon = null;
        this.bounceOffset = 0;
        this.avatarRect = new HitBox();
        this.hitAreaA = new HitBox();
        this.hitAreaB = new HitBox();
        this.badgeRect = new HitBox();
        this.hitAreaD = new HitBox();
        this.footerHeight = 0;
        this.extraHeight = 0;
        this.activeOption = 0;
        this.topBound = 0;
        this.menuBar = null;
        this.actionPanel = null;
        this.itemList = null;
        this.activeIndex = 0;
        this.refreshTimer = null;
    }

    // Clamps the menu rectangle to the visible area below the title bar and applies it.
    private void showMenuAt(final ScrollableList list, int n, int n2, int n3, int n4) {
        // Horizontal clamp: shift left to fit, pin at 0, then shrink if still too wide. Example:
        // screenWidth 320, x 100, width 400 gives x -80, then 0, then width 320.
        if (n + n3 > screenWidth) {
            n = screenWidth - n3;
        }
        if (n < 0) {
            n = 0;
        }
        if (n + n3 > screenWidth) {
            n3 = screenWidth;
        }
        // Height is capped before the vertical position is fixed, so dividerY minus the height
        // below never lands above the title bar. Example: dividerY 400, titleBarHeight 40, height
        // 500 gives height 360 and top 40.
        if (n4 > dividerY - TT365.titleBarHeight) {
            n4 = dividerY - TT365.titleBarHeight;
        }
        if (n2 < this.topBound) {
            n2 = this.topBound;
        }
        if (n2 + n4 > dividerY) {
            n2 = dividerY - n4;
        }
        // Final guard for a topBound smaller than the title bar height.
        list.setBounds(n, n2 < TT365.titleBarHeight ? TT365.titleBarHeight : n2, n3, n4);
    }

    // Asks for confirmation when unfinished games or open chat windows exist; returns true if the dialog was shown.
    private static boolean confirmExit(final String s) {
        // Returns true only when a warning dialog was shown. With nothing to warn about, no dialog
        // appears and the caller is left to proceed.
        boolean b = false;
        final Enumeration games = TT365.cache.elements();
        int n = 0;
        while (games.hasMoreElements()) {
            // One bad cache entry is skipped rather than aborting the count.
            try {
                final AppBase app = (AppBase)games.nextElement();
                if (app != null) {
                    // The count sums getMaxPlayers over the cached apps, not the number of apps.
                    n = app.getMaxPlayers() + n;
                }
            }
            catch (Throwable t) {}
        }
        int n2;
        if (BackgroundScreen.activeGame != null && BackgroundScreen.activeGame.closed) {
            n2 = 1;
        }
        else if (SearchPage.chatFrame != null && SearchPage.chatFrame.closed) {
            n2 = 1;
        }
        else {
            n2 = 0;
        }
        if (n > 0 || n2 != 0) {
            final StringBuffer sb = new StringBuffer();
            if (n > 0) {
                sb.append("\u60a8\u6709" + n + "\u4e2a\u8fd8\u672a\u7ed3\u675f\u7684\u6e38\u620f\uff0c\u82e5");
                // s must be non-null; "Left" picks one wording, any other value the other.
                if (s.equals("Left")) {
                    sb.append("\u79bb\u53bb");
                }
                else {
                    sb.append("\u9000\u51fa");
                }
                sb.append("\uff0c\u7b97\u9003\u8dd1\uff0c\u8981\u7f5a\u5206\u7684\u3002\n");
            }
            if (n2 != 0) {
                if (n > 0) {
                    sb.append("\u5e76\u4e14");
                }
                sb.append("\u60a8\u6709\u804a\u5929\u7a97\u53e3\u672a\u5173\u95ed\u3002\n");
            }
            sb.append("\u60a8\u786e\u5b9a\u8981");
            if (s.equals("Left")) {
                sb.append("\u79bb\u53bb");
            }
            else {
                sb.append("\u9000\u51fa");
            }
            sb.append("\u5417\uff1f");
            // The dialog argument is "WC_", then s, a colon, and the message text.
            TT365.mainView.showMessageDialog("TT_AskDia2", "WC_" + s + ":" + sb.toString());
            b = true;
        }
        return b;
    }

    // Reuses a pooled piece at the given index or appends a new one.
    private Piece obtainItemView(final int n) {
        // The pool is created lazily on first use.
        if (this.itemList == null) {
            this.itemList = new ViewPool();
        }
        Piece piece;
        // A new piece is appended at the end, so it lands at index n only when n equals the pool
        // size. Callers should ask for indices in order.
        if (n < this.itemList.size) {
            piece = ViewPool.get(this.itemList, n);
        }
        else {
            piece = new Piece(this.scrollOffset10);
            ViewPool.add(this.itemList, piece);
        }
        return piece;
    }

    private void drawProfileRow(final Canvas canvas, final int n, final int n2) {
        final int dragDirection = this.dragDirection;
        final int leftMargin = BackgroundScreen.leftMargin;
        final int rowHeight = this.rowHeight;
        BackgroundScreen.paintAbove1.setARGB(255, 0, 0, 255);

        if (BackgroundScreen.backgroundBitmap == null && BackgroundScreen.hbgImage1 != null) {
            int n3;
            if (ChatManager.alertsEnabled) {
                n3 = n + 3;
            }
            else {
                n3 = this.dragDirection + BackgroundScreen.leftMargin + this.rowHeight / 2;
            }
            // Ceiling division gives enough tiles to reach the right edge. Example: screenWidth
            // 320, start 20, thumbWidth 64 gives 300/64 = 4 remainder 44, so 5 tiles, the last
            // running past the edge.
            int n4 = (screenWidth - n3) / BackgroundScreen.hbgImage1.thumbWidth;
            if ((screenWidth - n3) % BackgroundScreen.hbgImage1.thumbWidth != 0) {
                ++n4;
            }
            for (int i = 0; i < n4; ++i) {
                BackgroundScreen.hbgImage1.drawable.setBounds(n3, n2, BackgroundScreen.hbgImage1.thumbWidth + n3, this.footerHeight + n2);
                BackgroundScreen.hbgImage1.drawable.draw(canvas);
                n3 += BackgroundScreen.hbgImage1.thumbWidth;
            }
        }
        BackgroundScreen.paintAbove1.setARGB(255, 0, 0, 0);
        int n5;
        if (ChatManager.alertsEnabled) {
            n5 = n + 3;
        }
        else {
            n5 = this.dragDirection + BackgroundScreen.leftMargin + this.rowHeight / 2;
        }
        this.bounceOffset = n2;
        // Padding is a quarter of the line height but never less than 7. Example: lineHeightBelow1
        // 20 gives 5, raised to 7.
        int lineHeightBelow2 = ChatLayout.lineHeightBelow1 / 4;
        if (lineHeightBelow2 < 7) {
            lineHeightBelow2 = 7;
        }
        // The avatar side is the row height minus top and bottom padding, kept between 20 and 150.
        int extraHeight = this.footerHeight + this.extraHeight - lineHeightBelow2 * 2;
        if (extraHeight > 150) {
            extraHeight = 150;
        }
        else if (extraHeight < 20) {
            extraHeight = 20;
        }
        // Tries the cached icon, then a freshly picked one; only when both are empty does it
        // update the friend field and pick once more. The assignment inside the condition is
        // deliberate.
        if (FrameCursor.isEmpty(TT365.profileIcon) && FrameCursor.isEmpty(TT365.profileIcon = pickLevelImage(TT365.selectedNode, extraHeight))) {
            TT365.updateFriendField(TT365.selectedNode, extraHeight);
            TT365.profileIcon = pickLevelImage(TT365.selectedNode, extraHeight);
        }
        BitmapHolder profileIcon = null;
        if (!FrameCursor.isEmpty(TT365.profileIcon)) {
            profileIcon = TT365.profileIcon.currentFrame();
        }
        // Falls back to the default icon when there is no frame or the frame has no bitmap.
        if (profileIcon == null || profileIcon.bitmap == null) {
            profileIcon = TT365.getDicon150();
        }
        this.avatarRect.left = n5 + lineHeightBelow2;
        if (ChatManager.alertsEnabled) {
            final HitBox avatarRect = this.avatarRect;
            avatarRect.left -= 2;
        }
        this.avatarRect.width = extraHeight;
        this.avatarRect.height = extraHeight;
        // A third of the height left after the two text lines is used as top padding. Example:
        // footerHeight 80, line heights 20 and 16 give 14.
        final int n6 = (this.footerHeight - ChatLayout.lineHeightBelow1 - ChatLayout.lineHeightBelow2) / 3;
        this.avatarRect.top = lineHeightBelow2 + n2;
        profileIcon.drawable.setBounds(this.avatarRect.left, this.avatarRect.top, this.avatarRect.left + extraHeight, this.avatarRect.top + extraHeight);
        profileIcon.drawable.draw(canvas);
        // While sending, a pooled piece animates the icon frames over the avatar. activeIndex
        // advances so each such piece gets its own pool slot.
        if (ChatManager.sending && FrameCursor.isValid(TT365.profileIcon)) {
            final Piece obtainItemView = this.obtainItemView(this.activeIndex);
            ++this.activeIndex;
            obtainItemView.clipRect = this.dirtyRect;
            obtainItemView.frames = TT365.profileIcon;
            obtainItemView.setBounds(this.avatarRect.left, this.avatarRect.top, extraHeight, extraHeight);
            obtainItemView.visible = true;
        }
        this.hitAreaA.left = this.avatarRect.left + this.avatarRect.width + ChatLayout.lineHeightBelow1 / 4;
        this.hitAreaA.top = n2;
        BackgroundScreen.paintBelow1.setARGB(255, 0, 0, 0);
        canvas.drawText(TT365.userNickname, this.hitAreaA.left, n2 + n6 + ChatLayout.ascentBelow1, BackgroundScreen.paintBelow1);
        // The + 1 covers the fraction dropped by the int cast.
        this.hitAreaA.width = (int)BackgroundScreen.paintBelow1.measureText(TT365.userNickname) + 1;
        this.hitAreaA.height = this.footerHeight / 2;
        // activeOption values 1 to 4 select which hit area gets the inset border.
        if (this.activeOption == 1) {
            TT365.drawInsetBorder(canvas, this.hitAreaA);
        }
        final int n7 = ChatLayout.lineHeight * 5 / 9;
        final int n8 = n7 * 2 / 3;
        TT365.drawArrow(canvas, this.hitAreaA.left + this.hitAreaA.width + ChatLayout.lineHeightBelow1 / 2 + n7 / 2, n2 + n6 + (ChatLayout.lineHeightBelow1 - n8) / 2, n7, n8, this.activeOption == 2, 1);
        this.badgeRect.top = this.hitAreaA.top;
        this.badgeRect.height = this.hitAreaA.height;
        this.badgeRect.width = ChatLayout.lineHeight * 2;
        // Positioned so the badge's right edge lines up with the end of the arrow.
        this.badgeRect.left = this.hitAreaA.left + this.hitAreaA.width + ChatLayout.lineHeightBelow1 / 2 + n7 - this.badgeRect.width;
        this.hitAreaB.left = this.badgeRect.left + this.badgeRect.width + 8;
        this.hitAreaB.top = this.hitAreaA.top;
        this.hitAreaB.height = this.hitAreaA.height;
        BackgroundScreen.paintBelow1.setARGB(255, 0, 0, 255);
        canvas.drawText("[" + ChatManager.statusText + "]", this.hitAreaB.left + 2, n2 + n6 + ChatLayout.ascentBelow1, BackgroundScreen.paintBelow1);
        this.hitAreaB.width = (int)BackgroundScreen.paintBelow1.measureText("[" + ChatManager.statusText + "]") + 1;
        // A minimum width of two line heights keeps short or empty text tappable.
        if (this.hitAreaB.width < ChatLayout.lineHeight * 2) {
            this.hitAreaB.width = ChatLayout.lineHeight * 2;
        }
        // columnCount only grows; it records the rightmost text edge, less 2.
        if (this.columnCount < this.hitAreaB.left + this.hitAreaB.width - 2) {
            this.columnCount = this.hitAreaB.left + this.hitAreaB.width - 2;
        }
        if (this.activeOption == 3) {
            TT365.drawInsetBorder(canvas, this.hitAreaB);
        }
        this.hitAreaD.left = this.hitAreaA.left;
        this.hitAreaD.top = this.footerHeight / 2 + n2;
        this.hitAreaD.height = this.footerHeight / 2;
        BackgroundScreen.paintBelow2.setARGB(255, 0, 0, 0);
        // A null node or a null or empty signature shows the fixed placeholder text instead.
        if (TT365.selectedNode == null || TT365.selectedNode.signature == null || TT365.selectedNode.signature.equals("")) {
            final String encoding = "\u7f16\u8f91\u4e2a\u6027\u5316\u7b7e\u540d";
            canvas.drawText(encoding, this.hitAreaD.left, this.footerHeight / 2 + n2 + n6 / 2 + ChatLayout.ascentBelow2, BackgroundScreen.paintBelow2);
            this.hitAreaD.width = (int)BackgroundScreen.paintBelow2.measureText(encoding) + 1;
        }
        else {
            canvas.drawText(TT365.selectedNode.signature, this.hitAreaD.left, this.footerHeight / 2 + n2 + n6 / 2 + ChatLayout.ascentBelow2, BackgroundScreen.paintBelow2);
            this.hitAreaD.width = (int)BackgroundScreen.paintBelow2.measureText(TT365.selectedNode.signature) + 1;
        }
        if (this.hitAreaD.width < ChatLayout.lineHeight * 2) {
            this.hitAreaD.width = ChatLayout.lineHeight * 2;
        }
        if (this.columnCount < this.hitAreaD.left + this.hitAreaD.width - 2) {
            this.columnCount = this.hitAreaD.left + this.hitAreaD.width - 2;
        }
        if (this.activeOption == 4) {
            TT365.drawInsetBorder(canvas, this.hitAreaD);
        }
    }

    private void showBackButtonMenu(final TreeNode treeNode, final int n, final int n2) {
        this.bingo();
        BackgroundScreen.activeItem = treeNode;
        initProfileMenu();
        int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.backButton.setRowHeight(lineHeight);
        // Height is rows times a double line height plus 5. Example: lineHeight 16 and 9 labels
        // give 293.
        int n3 = lineHeight * BackgroundScreen.backButton.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.backButton.labels.length; ++j) {
            // Width is at least 130, widened to the longest label plus two line heights of
            // padding.
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.backButton.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        // Show the pinned position next to the "pin at position" entry.
        if (BackgroundScreen.activeItem.sortInfo.position >= 0) {
            for (int k = 0; k < BackgroundScreen.backButton.labels.length; ++k) {
                if (BackgroundScreen.backButton.labels[k].startsWith("\u56fa\u5b9a\u4f4d\u7f6e\u4e8e")) {
                    BackgroundScreen.backButton.labels[k] = "\u56fa\u5b9a\u4f4d\u7f6e\u4e8e" + (BackgroundScreen.activeItem.sortInfo.position + 1);
                    break;
                }
            }
        }
        // Shifting up by a fifth of the height keeps the menu overlapping the touch point.
        // Example: height 293 moves it up 58.
        this.showMenuAt(BackgroundScreen.backButton, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.backButton.dragging = true;
    }

    private void showBlacklistSourceMenu(final TreeNode treeNode, final int n, final int n2) {
        this.bingo();
        BackgroundScreen.activeItem = treeNode;
        initBlacklistMenu();
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.blacklistMenuSource.setRowHeight(lineHeight);
        final int n3 = lineHeight * BackgroundScreen.blacklistMenuSource.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.blacklistMenuSource.labels.length; ++j) {
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.blacklistMenuSource.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        this.showMenuAt(BackgroundScreen.blacklistMenuSource, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.blacklistMenuSource.dragging = true;
    }

    private void showActionPanel(final TextCount textCount) {
        // Acts only for the current menuBar. Any other or null TextCount is ignored.
        if (textCount != null && textCount == this.menuBar) {
            this.bingo();
            try {
                this.bingo();
                final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
                this.actionPanel.setRowHeight(lineHeight);
                int n3 = lineHeight * this.actionPanel.labels.length + 5;
                int i = 100;
                final Paint paintBelow1 = ChatLayout.paintBelow1;
                for (int j = 0; j < this.actionPanel.labels.length; ++j) {
                    final int n4 = ChatLayout.lineHeight * 3 + (int)paintBelow1.measureText(this.actionPanel.labels[j]);
                    if (i < n4) {
                        i = n4;
                    }
                }
                // The panel's bottom sits on dividerY. If it is taller than the space above, it is
                // shrunk to the gap between the title bar and dividerY.
                int n5 = ChatLayout.dividerY - n3;
                if (n5 < TT365.titleBarHeight) {
                    n3 = ChatLayout.dividerY - TT365.titleBarHeight;
                    n5 = TT365.titleBarHeight;
                }
                this.showMenuAt(this.actionPanel, 0, n5, i, n3);
                this.actionPanel.dragging = true;
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            TT365.setResettable((Resettable)this);
        }
    }

    private void hideActionPanel(final boolean b) {
        this.actionPanel.dragging = false;
        // The caller decides whether this screen registers itself again as the resettable after
        // hiding.
        if (b) {
            TT365.setResettable((Resettable)this);
        }
    }

    private void showBlacklistMenu(final TreeNode activeItem, final int n, final int n2) {
        this.bingo();
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.blacklistMenu.setRowHeight(lineHeight);
        final int n3 = lineHeight * BackgroundScreen.blacklistMenu.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.blacklistMenu.labels.length; ++j) {
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.blacklistMenu.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        BackgroundScreen.activeItem = activeItem;
        this.showMenuAt(BackgroundScreen.blacklistMenu, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.blacklistMenu.dragging = true;
    }

    private void showChatGroupMenu(final TreeNode activeItem, final int n, final int n2) {
        this.bingo();
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.chatGroupMenu.setRowHeight(lineHeight);
        final int n3 = lineHeight * BackgroundScreen.chatGroupMenu.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.chatGroupMenu.labels.length; ++j) {
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.chatGroupMenu.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        BackgroundScreen.activeItem = activeItem;
        // Entry 4 mirrors the item's flagged state, so this list needs at least five entries.
        BackgroundScreen.chatGroupMenu.checked[4] = BackgroundScreen.activeItem.flagged;
        this.showMenuAt(BackgroundScreen.chatGroupMenu, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.chatGroupMenu.dragging = true;
    }

    private void showFriendItemMenu(final TreeNode activeItem, final int n, final int n2) {
        this.bingo();
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.friendItem.setRowHeight(lineHeight);
        final int n3 = lineHeight * BackgroundScreen.friendItem.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.friendItem.labels.length; ++j) {
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.friendItem.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        // A fresh array each time clears any check left from a previous item. Only entry 1
        // reflects the flagged state.
        final boolean[] checked = new boolean[BackgroundScreen.friendItem.labels.length];
        for (int k = 0; k < checked.length; ++k) {
            checked[k] = false;
        }
        if (activeItem.flagged) {
            checked[1] = true;
        }
        BackgroundScreen.friendItem.checked = checked;
        BackgroundScreen.activeItem = activeItem;
        this.showMenuAt(BackgroundScreen.friendItem, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.friendItem.dragging = true;
    }

    private void showChatPanelMenu(final TreeNode activeItem, final int n, final int n2) {
        this.bingo();

        // Groups are the level-1 children of the item's grandparent.
        final TreeNode parent = activeItem.parent.parent;
        int n3 = 0;
        for (int i = 0; i < parent.children.length; ++i) {
            if (parent.children[i].level == 1) {
                ++n3;
            }
        }

        // The "move to group" entry is only offered when there is more than one group.
        if (n3 > 1) {
            // Entry 1 (move) and the last entry carry arrows; hasArrow indexes must be kept in
            // step with this label order.
            final String[] labels = {"\u6253\u5f00\u804a\u5929\u7a97\u53e3", "\u79fb\u52a8\u5230\u7ec4", "\u5220\u9664\u6b64\u4eba",
                    "\u4fee\u6539\u663e\u793a\u540d", "\u56fa\u5b9a\u4f4d\u7f6e\u4e8e", "\u5fae\u535a", "\u76f8\u518c", "\u8d44\u6599", "\u8bbe\u7f6e"};
            BackgroundScreen.chatPanel2.labels = labels;
            final boolean[] hasArrow = new boolean[labels.length];
            for (int i = 0; i < hasArrow.length; ++i) {
                hasArrow[i] = false;
            }
            hasArrow[1] = true;
            hasArrow[8] = true;
            BackgroundScreen.chatPanel2.hasArrow = hasArrow;
        }
        else {
            final String[] labels = {"\u6253\u5f00\u804a\u5929\u7a97\u53e3",
                    "\u5220\u9664\u6b64\u4eba", "\u4fee\u6539\u663e\u793a\u540d",
                    "\u56fa\u5b9a\u4f4d\u7f6e\u4e8e", "\u5fae\u535a", "\u76f8\u518c", "\u8d44\u6599", "\u8bbe\u7f6e"};
            BackgroundScreen.chatPanel2.labels = labels;
            final boolean[] hasArrow = new boolean[labels.length];
            for (int i = 0; i < hasArrow.length; ++i) {
                hasArrow[i] = false;
            }
            // Without the move entry, only the last entry gets an arrow.
            hasArrow[7] = true;
            BackgroundScreen.chatPanel2.hasArrow = hasArrow;
        }
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.chatPanel2.setRowHeight(lineHeight);
        final int n4 = lineHeight * BackgroundScreen.chatPanel2.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.chatPanel2.labels.length; ++j) {
            final int n5 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.chatPanel2.labels[j]);
            if (i < n5) {
                i = n5;
            }
        }
        BackgroundScreen.activeItem = activeItem;
        if (activeItem.sortInfo.position >= 0) {
            for (int k = 0; k < BackgroundScreen.chatPanel2.labels.length; ++k) {
                if (BackgroundScreen.chatPanel2.labels[k].startsWith("\u56fa\u5b9a\u4f4d\u7f6e\u4e8e")) {
                    BackgroundScreen.chatPanel2.labels[k] = "\u56fa\u5b9a\u4f4d\u7f6e\u4e8e" + (BackgroundScreen.activeItem.sortInfo.position + 1);
                    break;
                }
            }
        }
        this.showMenuAt(BackgroundScreen.chatPanel2, n, n2 - n4 / 5, i, n4);
        BackgroundScreen.chatPanel2.dragging = true;
    }

    private void showBackgroundMenu(final int n, final int n2) {
        this.bingo();
        final String[] array = TT365.backgroundNames;
        final int n3 = TT365.backgroundNames.length + 1 + 1 + 1;
        // Needs itemColors to hold at least backgroundNames.length + 5 entries.
        BackgroundScreen.backgroundItem.itemColors[n3] = BackgroundScreen.colorNone;
        BackgroundScreen.backgroundItem.itemColors[n3 + 1] = BackgroundScreen.colorGray;
        // A custom background highlights the row just after the built-in names. Otherwise
        // selectedIndex + 1 is used, so the default of -1 maps to row 0.
        if (BackgroundScreen.customBackgroundPath != null) {
            BackgroundScreen.backgroundItem.hoverRow = TT365.backgroundNames.length + 1;
        }
        else {
            BackgroundScreen.backgroundItem.hoverRow = BackgroundScreen.selectedIndex + 1;
        }
        if (BackgroundScreen.backgroundItem.hoverRow < 0) {
            BackgroundScreen.backgroundItem.hoverRow = 0;
        }
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.backgroundItem.setRowHeight(lineHeight);
        final int n4 = lineHeight * BackgroundScreen.backgroundItem.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.backgroundItem.labels.length; ++j) {
            final int n5 = ChatLayout.lineHeight * 3 + (int)paintBelow1.measureText(BackgroundScreen.backgroundItem.labels[j]);
            if (i < n5) {
                i = n5;
            }
        }
        int n6 = n - i;
        // The menu opens to the left of x, but a 70px gap is kept between its right edge and the
        // screen edge; showMenuAt later pins a negative x to 0.
        if (BackgroundScreen.screenWidth - n6 - i < 70) {
            n6 = BackgroundScreen.screenWidth - i - 70;
        }
        this.showMenuAt(BackgroundScreen.backgroundItem, n6, n2 - n4 / 5, i, n4);
        BackgroundScreen.backgroundItem.dragging = true;
    }

    private void showSortMenu(final int n, final int n2) {
        if (BackgroundScreen.activeItem != null) {
            final TreeSorter treeSorter = new TreeSorter(BackgroundScreen.activeItem);
            treeSorter.loadSortOrder();
            if (BackgroundScreen.activeItem.sortInfo != null) {
                // The sort key is narrowed to a byte.
                BackgroundScreen.activeItem.sortInfo.sortKey = (byte)treeSorter.sortKey;
                BackgroundScreen.activeItem.sortInfo.ascending = treeSorter.ascending;
            }
        }
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.eleventhOverlay.setRowHeight(lineHeight);
        final int n3 = lineHeight * BackgroundScreen.eleventhOverlay.labels.length + 5;
        int i = 90;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.eleventhOverlay.labels.length; ++j) {
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.eleventhOverlay.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        for (int k = 0; k < BackgroundScreen.eleventhOverlay.checked.length; ++k) {
            BackgroundScreen.eleventhOverlay.checked[k] = false;
        }
        // sortKey is one-based, and 0 leaves every entry unchecked. Example: sortKey 2 checks
        // entry 1.
        if (BackgroundScreen.activeItem != null && BackgroundScreen.activeItem.sortInfo != null && BackgroundScreen.activeItem.sortInfo.sortKey > 0) {
            BackgroundScreen.eleventhOverlay.checked[BackgroundScreen.activeItem.sortInfo.sortKey - 1] = true;
        }
        // Entry 1 gets a different label for level-2 group nodes.
        if (BackgroundScreen.activeItem.level == 2 && BackgroundScreen.activeItem.type == TreeNode.TYPE_GROUP) {
            BackgroundScreen.eleventhOverlay.labels[1] = "\u6309\u7fa4ID";
        }
        else {
            BackgroundScreen.eleventhOverlay.labels[1] = "\u6309\u6027\u522b";
        }
        this.showMenuAt(BackgroundScreen.eleventhOverlay, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.eleventhOverlay.dragging = true;
    }

    // Lists every other group as a target for moving the active item.
    private void showMoveToGroupMenu(final int n, final int n2) {
        String[] labels;
        // The array is sized as the group count minus one, which assumes exactly one level-1 child
        // sits at the parent's sortIndex; both passes run while holding the lock on the
        // grandparent.
        synchronized (BackgroundScreen.activeItem.parent.parent) {
            int n3 = 0;
            for (int i = 0; i < BackgroundScreen.activeItem.parent.parent.children.length; ++i) {
                if (BackgroundScreen.activeItem.parent.parent.children[i].level == 1) {
                    ++n3;
                }
            }
            // With fewer than two groups there is nowhere to move to, so no menu is shown.
            if (n3 < 2) {
                return;
            }
            --n3;
            labels = new String[n3];
            int n4 = 0;
            for (int j = 0; j < BackgroundScreen.activeItem.parent.parent.children.length; ++j) {
                if (BackgroundScreen.activeItem.parent.parent.children[j].level == 1 && BackgroundScreen.activeItem.parent.sortIndex != j) {
                    labels[n4] = BackgroundScreen.activeItem.parent.parent.children[j].name;
                    ++n4;
                }
            }
        }
        BackgroundScreen.dpadLeft.labels = labels;
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.dpadLeft.setRowHeight(lineHeight);
        final int n5 = lineHeight * BackgroundScreen.dpadLeft.labels.length + 5;
        int k = 95;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int l = 0; l < BackgroundScreen.dpadLeft.labels.length; ++l) {
            final int n6 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.dpadLeft.labels[l]);
            if (k < n6) {
                k = n6;
            }
        }
        this.showMenuAt(BackgroundScreen.dpadLeft, n, n2 - n5 / 5, k, n5);
        BackgroundScreen.dpadLeft.dragging = true;
    }

    public static void showAskDialog() {
        TT365.askDialogId = DialogType.ASK;
        TT365.mainView.showDialog("TT_AskDia");
    }
}
