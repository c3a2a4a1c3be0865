/*
 * Shows a scrollable list of nearby-message contacts, held in the shared static contacts list and
 * loaded from one file per user id in TT365.nearbyDir. It also owns a set of static popup menus
 * for per-contact actions, message settings, background images, brightness and text colours.
 * Touch-down arrives in setSize, movement in setPosition and release in setScroll. Each goes first
 * to whichever popup is open; otherwise it scrolls the list through TT365.scroller, or treats the
 * press as a tap or a one-second long press on a contact. Menu choices come back through
 * onItemClick, and theme changes are persisted by saveTheme. drawToSurface locks the viewport area
 * of the surface and calls draw, which reloads contacts, layout and background on demand before
 * painting the list and the open menus.
 */
package com.tt365.net;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.CellView;
import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.InputIds;
import com.tt365.LayoutPanel;
import com.tt365.ListActionListener;
import com.tt365.SaveData;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.Tickable;
import com.tt365.TreeNode;
import com.tt365.ValueHolder;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.editor.FileCallback;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.recorder.VoiceRecordPage;
import com.tt365.storage.ChatHistoryStore;
import com.tt365.storage.MsgIconFile;
import com.tt365.storage.ShowNameStore;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;

public final class ChatListView extends ChatLayout implements FileCallback, LayoutPanel, Tickable, MenuListener, ItemClickListener, ValueHolder, ListActionListener {

    /**
     * Selects the row layout in drawList. When true, the device and status icons are stacked
     * beside the avatar, the distance is right-aligned, and the signature may take a second line.
     * When false, everything after the avatar runs on one line.
     */
    public static boolean showAvatars = true;
    /**
     * When true, a contact's non-empty url text is drawn as a signature, either on a second line
     * or after " -- " on the same line.
     */
    public static boolean showNames = true;
    public static ColorMatrixColorFilter grayFilter = null;

    /**
     * Every menu below is static and shared. Each constructor replaces it with a new instance
     * whose listener is the new view, so clicks reach the most recently constructed ChatListView.
     * A menu counts as open while its dragging flag is true.
     */
    public static ScrollableList friendMenu = null;
    public static ScrollableList messageMenu = null;
    public static ScrollableList soundMenu = null;
    public static ScrollableList iconMenu = null;

    /**
     * The contact that the friend menu and its sound, icon and message submenus act on. It is set
     * when a contact is tapped on its avatar or long-pressed.
     */
    public static PhotoInfo selectedContact = null;

    /**
     * Index into TT365.backgroundFiles for a built-in background, or -1 when none is chosen. When
     * customBackgroundName is non-null it takes precedence, both for loading in draw and for
     * saving in saveTheme.
     */
    public static int backgroundIndex = -1;
    public static String customBackgroundName = null;
    /**
     * The decoded background image. draw reloads it whenever it is null or backgroundDirty is set,
     * and reset2 recycles it.
     */
    public static BitmapHolder backgroundDrawable = null;
    public static boolean backgroundDirty = true;
    /**
     * 0 means no adjustment. 1 brightens the background by backgroundLevel percent, and any other
     * non-zero value darkens it. For example, mode 1 with level 30 scales RGB by 1.3, and mode -1
     * with level 50 scales it by 0.5.
     */
    public static int backgroundMode = 0;
    public static int backgroundLevel = 0;
    public static ScrollableList backgroundMenu = null;
    public static BrightnessPopup brightnessBar = null;
    /**
     * Despite its name, this list holds the fifty values 2 to 100 that onValueSelected offers for
     * the brightness popup.
     */
    public static ScrollableList contactMenu = null;
    public static int textSize2 = 2;
    public static boolean pendingRedraw = false;
    public static boolean touchLocked = false;
    // 默认文字颜色和签名颜色
    public static ArgbColor textColor = new ArgbColor(0, false);
    public static ArgbColor nameColor = new ArgbColor(64, 64, 64);
    /**
     * Chooses which colour setValue replaces and getValue reports: 0 for textColor, anything else
     * for nameColor.
     */
    public static int colorTarget = -1;    // 0=文字颜色, 1=签名颜色
    /**
     * When true, the next saveTheme call writes nothing and only clears the flag.
     */
    public static boolean skipBackgroundRefresh = false;
    /**
     * Shared PhotoInfo entries in display order. Writers and drawList lock on the list itself.
     * Some readers iterate it inside try blocks without the lock.
     */
    public static ArrayList contacts = new ArrayList<>();

    public int listMode;
    /**
     * Screen bounds of the list, set by setBounds4. listViewport is a copy shortened by the host's
     * bottom bar and is used as the clip for animated avatar overlays.
     */
    public com.tt365.util.Frame viewport;
    public com.tt365.util.Frame listViewport;
    public SearchPage host;
    public boolean layoutDirty;
    public int unusedCount;
    /**
     * Vertical scroll position. It is 0 at the top and negative when scrolled down, and
     * onItemAction clamps it to the range from viewport.height - contentHeight up to 0.
     */
    public int scrollOffset15;
    /**
     * Touch-down point, used to highlight the pressed avatar and to place the menu shown by a long
     * press.
     */
    public int touchX;
    public int touchY;
    public boolean pressed;
    public int lastX;
    public int lastY;
    public boolean scrolling;
    public boolean dragging;
    public int dragStart;
    public int pendingIndex;
    public long pressTime;
    /**
     * Full scrollable height computed in updateLayout. Scrolling and the scroll bar are active
     * only when it exceeds the viewport height.
     */
    public int contentHeight;
    public int headerHeight;
    public int maxRowWidth;
    public int rowWidth;
    public int avatarSize;
    public int avatarMargin;
    public int textMargin;
    public int iconGap;
    public int rowGap;
    /**
     * Header button that opens the background menu. Its disabled flag serves as the pressed state
     * between touch-down and release, and while it is set, moves are ignored.
     */
    public CellView backgroundTab;
    /**
     * Contact under the finger at touch-down. It is cleared on release, on a drag release or when
     * a long press fires.
     */
    public PhotoInfo longPressContact;
    public boolean flinging;
    public boolean destroyed;
    public boolean menuOpen;
    public boolean swallowNextTouch;   // 吞掉下一个触摸事件标志
    public boolean touchActive;    // 触摸激活标志
    public boolean needsReload;    // 需要重新加载联系人标志
    public ViewPool drawablePool;   // 动画头像池
    public int usedPoolCount;  // 已使用的池数量

    /**
     * One-shot 80 ms timer that keeps animated avatars updating. It is scheduled at the end of
     * draw and cancelled at the start of the next draw.
     */
    public Timer redrawTimer;
    public ChatListCheckPendingTask redrawTask;
    /**
     * One-second timer started on touch-down over a contact. A drag or a release cancels it, and
     * reset2 cancels it as well.
     */
    public Timer longPressTimer;
    public ChatListRefreshTask longPressTask;
    public long pressStartTime;
    public boolean longPressFired;

    // 构造函数，初始化附近消息列表视图，参数为宿主页面和列表模式
    public ChatListView(SearchPage host, int listMode) {
        // Every field is first reset to its default, and host and listMode are assigned at the
        // end. updateLayout in the menu block reads host, so it only works once host has been set.
        this.listMode = 0;
        this.viewport = new com.tt365.util.Frame();
        this.listViewport = new com.tt365.util.Frame();
        this.host = null;
        this.layoutDirty = true;
        this.unusedCount = 0;
        this.scrollOffset15 = 0;
        this.touchX = -1;
        this.touchY = -1;
        this.pressed = false;
        this.lastX = 0;
        this.lastY = 0;
        this.scrolling = false;
        this.dragging = false;
        this.dragStart = 0;
        this.pendingIndex = 0;
        this.pressTime = 0L;
        this.contentHeight = 0;
        this.headerHeight = 45;
        this.maxRowWidth = 0;
        this.rowWidth = 0;
        this.avatarSize = 50;
        this.avatarMargin = 5;
        this.textMargin = 5;
        this.iconGap = 5;
        this.rowGap = 10;
        this.backgroundTab = new CellView("背景", 0);
        this.longPressContact = null;
        this.flinging = false;
        this.destroyed = false;
        this.menuOpen = false;
        this.swallowNextTouch = false;
        this.touchActive = false;
        this.needsReload = false;
        this.drawablePool = null;
        this.usedPoolCount = 0;
        this.redrawTimer = null;
        this.redrawTask = null;
        this.longPressTimer = null;
        this.longPressTask = null;
        this.pressStartTime = 0L;
        this.longPressFired = false;
        this.host = host;
        this.listMode = listMode;

        try {
            // The saved value is either "\n<text argb>\n<name argb>\n" when no image is used, or
            // the image's file name. Any parse error is caught and leaves the defaults in place.
            String bg = ThemeStore.readBackground("NearByMsg");
            if (bg != null) {
                if (bg.startsWith("\n")) {
                    // 无背景图时保存格式为 "\n文字颜色\n签名颜色\n"
                    int newlinePos = bg.indexOf(10, 1);
                    if (newlinePos != -1) {
                        int secondPos = bg.indexOf(10, newlinePos + 1);
                        if (secondPos != -1) {
                            int textArgb = Integer.parseInt(bg.substring(1, newlinePos));
                            textColor = new ArgbColor(textArgb, false);
                            newlinePos++;
                            int nameArgb = Integer.parseInt(bg.substring(newlinePos, secondPos));
                            nameColor = new ArgbColor(nameArgb, false);
                        }
                    }
                } else {
                    // The per-image theme holds at least mode, level, text colour and name colour,
                    // in that order. If it is shorter, the saved background name is ignored.
                    int[] theme = ThemeStore.readTheme("NearByMsg", bg);
                    if (theme != null && theme.length > 3) {
                        backgroundMode = theme[0];
                        backgroundLevel = theme[1];
                        textColor = new ArgbColor(theme[2], false);
                        nameColor = new ArgbColor(theme[3], false);
                        int index = 0;
                        // Linear search of the built-in file names. It ends with index -1 when
                        // there is no match, and the name is then treated as a custom background.
                        while (true) {
                            if (index >= TT365.backgroundFiles.length) {
                                index = -1;
                                break;
                            }
                            if (bg.equals(TT365.backgroundFiles[index])) {
                                break;
                            }
                            index++;
                        }
                        if (index == -1) {
                            customBackgroundName = bg;
                        } else {
                            backgroundIndex = index;
                        }
                    }
                }
            }
        } catch (Throwable t) {}

        try {
            // 亮度数值选择菜单（2..100）
            contactMenu = new ScrollableList(1, ChatLayout.lineHeight, listMode);
            // Entry i of this list is labelled 2 * (i + 1). onItemClick turns the chosen index
            // back into the value with the same formula.
            String[] levelLabels = new String[50];
            boolean[] levelChecked = new boolean[50];
            for (int i = 1; i <= 50; i++) {
                levelLabels[i - 1] = "" + i * 2;
                levelChecked[i - 1] = false;
            }
            contactMenu.labels = levelLabels;
            contactMenu.checked = levelChecked;
            contactMenu.listener = this;
            contactMenu.dragging = false;

            // 背景亮度调整弹窗
            brightnessBar = new BrightnessPopup(true, listMode);
            brightnessBar.listener = this;
            brightnessBar.pressed = false;

            // 背景选择菜单：默认背景/内置背景/自定义背景/亮度调节/文字颜色/签名颜色
            backgroundMenu = new ScrollableList(1, ChatLayout.lineHeight, listMode);
            // Row layout for n built-in backgrounds: row 0 is plain white, rows 1..n are the
            // built-ins, then n+1 custom, n+2 brightness, n+3 text colour, n+4 signature colour
            // and n+5 cancel. With n = 4 there are 10 rows. The two colour rows carry a swatch
            // through itemIcons and itemColors.
            int itemCount = TT365.backgroundNames.length + 6;
            String[] bgLabels = new String[itemCount];
            BitmapHolder[] icons = new BitmapHolder[itemCount];
            ArgbColor[] colors = new ArgbColor[itemCount];
            for (int i = 0; i < itemCount; i++) {
                icons[i] = null;
                colors[i] = null;
            }
            bgLabels[0] = "默认白色背景";
            for (int i = 0; i < TT365.backgroundNames.length; i++) {
                bgLabels[i + 1] = TT365.backgroundNames[i];
            }
            int idx = TT365.backgroundNames.length + 1;
            bgLabels[idx] = "自定义背景";
            idx++;
            bgLabels[idx] = "背景亮度调整";
            idx++;
            bgLabels[idx] = "前景文字颜色";
            icons[idx] = ScrollableList.headerIcon;
            colors[idx] = textColor;
            idx++;
            bgLabels[idx] = "好友签名颜色";
            icons[idx] = ScrollableList.headerIcon;
            colors[idx] = nameColor;
            bgLabels[idx + 1] = "    取消";

            backgroundMenu.labels = bgLabels;
            backgroundMenu.itemIcons = icons;
            backgroundMenu.itemColors = colors;

            // The focused row marks the current background. A custom image maps to row n+1;
            // otherwise the row is backgroundIndex + 1, so -1 becomes row 0 (plain white).
            if (customBackgroundName != null) {
                backgroundMenu.focusedRow = TT365.backgroundNames.length + 1;
            } else {
                backgroundMenu.focusedRow = backgroundIndex + 1;
            }
            if (backgroundMenu.focusedRow < 0) {
                backgroundMenu.focusedRow = 0;
            }
            backgroundMenu.listener = this;
            backgroundMenu.dragging = false;

            // 消息声音菜单
            soundMenu = new ScrollableList(1, ChatLayout.lineHeight, listMode);
            String[] soundLabels = {"无声", "默认声", "狗叫声", "牛叫声", "狼叫声", "敲锣声", "自定义"};
            soundMenu.labels = soundLabels;
            soundMenu.listener = this;
            soundMenu.dragging = false;

            // 消息图标菜单
            iconMenu = new ScrollableList(0, ChatLayout.lineHeight, listMode);
            // The first three rows are mutually exclusive icon modes 0 to 2, stored in
            // selectedContact.uploadState. The last row is an independent toggle stored in
            // selectedContact.retries.
            String[] iconLabels = {"无图标", "有图标", "图标闪烁", "图标优先"};
            boolean[] iconChecked = new boolean[iconLabels.length];
            for (int i = 0; i < iconChecked.length; i++) {
                iconChecked[i] = false;
            }
            iconMenu.labels = iconLabels;
            iconMenu.checked = iconChecked;
            iconMenu.listener = this;
            iconMenu.dragging = false;

            // 设置菜单：聊天保存/消息图标/消息声音
            messageMenu = new ScrollableList(0, ChatLayout.lineHeight, listMode);
            // Row 0 is a checkbox for saving chat history. Rows 1 and 2 show arrows and open the
            // icon and sound submenus.
            String[] settingLabels = {"聊天保存", "消息图标", "消息声音"};
            messageMenu.labels = settingLabels;
            boolean[] settingChecked = new boolean[settingLabels.length];
            for (int i = 0; i < settingChecked.length; i++) {
                settingChecked[i] = false;
            }
            settingChecked[0] = true;
            messageMenu.checked = settingChecked;
            boolean[] settingSubmenu = new boolean[settingLabels.length];
            for (int i = 0; i < settingSubmenu.length; i++) {
                settingSubmenu[i] = true;
            }
            settingSubmenu[0] = false;
            messageMenu.hasArrow = settingSubmenu;
            messageMenu.listener = this;
            messageMenu.dragging = false;

            // 联系人操作菜单
            friendMenu = new ScrollableList(0, ChatLayout.lineHeight, listMode);
            String[] friendLabels = {"打开聊天窗口", "关注", "加为TT好友",
                    "从消息列表删除此人", "修改显示名",
                    "微博", "相册", "资料", "设置"};
            friendMenu.labels = friendLabels;
            boolean[] friendSubmenu = new boolean[friendLabels.length];
            for (int i = 0; i < friendSubmenu.length; i++) {
                friendSubmenu[i] = false;
            }
            friendSubmenu[7] = true;
            friendMenu.hasArrow = friendSubmenu;
            friendMenu.listener = this;
            friendMenu.dragging = false;
            // updateLayout reads host.bottomBarHeight, so host must be set before this call. Any
            // failure in the menu setup skips the layout step, and draw() retries it while
            // layoutDirty is still true.
            this.updateLayout();
        } catch (Throwable t) {}
        // Runs even if the menu setup above threw, so the contact list is still filled.
        this.loadContacts();
    }

    /**
     * Hides only the deepest submenus (sound and icon). onItemClick uses this when a row of the
     * message or friend menu is chosen, so that stale sub-levels disappear.
     */
    private static void closeSubMenus() {
        if (soundMenu != null && soundMenu.dragging) {
            soundMenu.pressedRow = -1;
            soundMenu.dragging = false;
        }
        if (iconMenu != null && iconMenu.dragging) {
            iconMenu.pressedRow = -1;
            iconMenu.dragging = false;
        }
    }

    // 关闭所有弹出菜单，有菜单被关闭时返回 true
    private static boolean closeAllMenus() {
        // Every open popup is hidden. For the four list menus, pressedRow is also reset to -1. The
        // result tells setSize whether a touch outside the menus was used up by closing them.
        boolean closed;
        if (friendMenu != null && friendMenu.dragging) {
            friendMenu.pressedRow = -1;
            friendMenu.dragging = false;
            closed = true;
        } else {
            closed = false;
        }
        if (messageMenu != null && messageMenu.dragging) {
            messageMenu.pressedRow = -1;
            messageMenu.dragging = false;
            closed = true;
        }
        if (soundMenu != null && soundMenu.dragging) {
            soundMenu.pressedRow = -1;
            soundMenu.dragging = false;
            closed = true;
        }
        if (iconMenu != null && iconMenu.dragging) {
            iconMenu.pressedRow = -1;
            iconMenu.dragging = false;
            closed = true;
        }
        if (backgroundMenu != null && backgroundMenu.dragging) {
            backgroundMenu.dragging = false;
            closed = true;
        }
        if (brightnessBar != null && brightnessBar.pressed) {
            brightnessBar.pressed = false;
            closed = true;
        }
        if (contactMenu != null && contactMenu.dragging) {
            contactMenu.dragging = false;
            closed = true;
        }
        return closed;
    }

    // 将菜单限制在列表区域内（标题栏以下）
    private void placeMenu(ScrollableList menu, int left, int top, int width, int height) {
        // Example with viewport left 0 and width 320: a 130-wide menu at left 250 would reach 380,
        // past 318, so it moves to 188. Height is capped at viewport.height - headerHeight - 3.
        // top is pushed below the header, then pulled up to fit the bottom. The final check keeps
        // it below the header even if it then overlaps the bottom.
        if (left + width > viewport.left + viewport.width - 2) {
            left = viewport.left + viewport.width - 2 - width;
        }
        if (left < viewport.left + 1) {
            left = viewport.left + 1;
        }
        if (left + width > viewport.left + viewport.width - 2) {
            width = viewport.width - 2;
        }
        if (height > viewport.height - 2 - headerHeight - 1) {
            height = viewport.height - 2 - headerHeight - 1;
        }
        if (top < viewport.top + headerHeight + 1) {
            top = viewport.top + headerHeight + 1;
        }
        if (top + height > viewport.top + viewport.height - 2) {
            top = viewport.top + viewport.height - 2 - height;
        }
        menu.setBounds(left, top < viewport.top + headerHeight + 1 ? viewport.top + headerHeight + 1 : top, width, height);
    }

    // 加入联系人并把名字写入以其 id 命名的文件
    public static void addContact(PhotoInfo contact) {
        try {
            // A name already in the list is rejected before any file is written, so the first
            // entry for a name is kept.
            for (int i = 0; i < contacts.size(); i++) {
                if (((PhotoInfo) contacts.get(i)).name.equals(contact.name)) {
                    return;
                }
            }
        } catch (Throwable t) {}
        try {
            synchronized (contacts) {
                contacts.add(contact);
            }
            // Marks the registered list panel for relayout so that contentHeight includes the new
            // row on the next draw.
            if (TT365.friendStore != null && TT365.friendStore.chatListPanel != null) {
                TT365.friendStore.chatListPanel.layoutDirty = true;
            }
            // The file is named "<photoId>.txt" and holds the length-prefixed UTF-8 name, which is
            // the format loadContacts decodes. Because loadContacts also calls this method, every
            // accepted file is rewritten during a load.
            File file = new File(TT365.nearbyDir, new StringBuilder(String.valueOf(contact.photoId)).append(".txt").toString());
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file);
                try {
                    stream.write(ByteCodec.encodeUtf8Prefixed(contact.name));
                    stream.flush();
                } catch (Throwable t) {}
            } catch (Throwable t) {}
            FileUtil.syncAndClose(stream);
        } catch (Throwable t) {}
    }

    /**
     * Removes only the first in-memory entry with this name and leaves its file in place, so the
     * contact returns on the next loadContacts.
     */
    public static void removeContact(String name) {
        if (name != null) {
            try {
                synchronized (contacts) {
                    for (int i = 0; i < contacts.size(); i++) {
                        if (((PhotoInfo) contacts.get(i)).name.equals(name)) {
                            contacts.remove(i);
                            break;
                        }
                    }
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * The starred flag is what drawList shows as the new-message icon beside the avatar. Only the
     * first contact with a matching name is updated.
     */
    public static void setNewMessage(String name, boolean hasNewMessage) {
        if (name != null) {
            try {
                for (int i = 0; i < contacts.size(); i++) {
                    try {
                        PhotoInfo contact = (PhotoInfo) contacts.get(i);
                        if (name.equals(contact.name)) {
                            contact.starred = hasNewMessage;
                            return;
                        }
                    } catch (Throwable t) {}
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * Needs a non-null name and a user id of at least 1. The id's file is deleted even if no list
     * entry matches, and true is returned only when an entry was removed.
     */
    public static boolean deleteContact(String name, long userId) {
        boolean removed;
        if (name != null && userId >= 1L) {
            try {
                File file = new File(TT365.nearbyDir, new StringBuilder(String.valueOf(userId)).append(".txt").toString());
                if (file.exists()) {
                    file.delete();
                }
                synchronized (contacts) {
                    for (int i = 0; i < contacts.size(); i++) {
                        if (((PhotoInfo) contacts.get(i)).name.equals(name)) {
                            contacts.remove(i);
                            return true;
                        }
                    }
                }
            } catch (Throwable t) {}
            removed = false;
        } else {
            removed = false;
        }
        return removed;
    }

    // 绘制背景、标题栏和联系人列表
    private void drawList(Canvas canvas) {
        if (backgroundDrawable != null && backgroundDrawable.bitmap != null) {
            ColorMatrixColorFilter filter = null;
            // The matrix scales only the R, G and B channels and leaves alpha unchanged. For
            // example, level 30 gives a factor of 1.3 in mode 1 and 0.7 in any other non-zero
            // mode.
            if (backgroundMode != 0 && backgroundLevel != 0) {
                ColorMatrix matrix = new ColorMatrix();
                float scale;
                if (backgroundMode == 1) {
                    scale = 1.0F + backgroundLevel / 100.0F;
                } else {
                    scale = 1.0F - backgroundLevel / 100.0F;
                }
                matrix.set(new float[]{scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale, 0.0F,
                        0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
                filter = new ColorMatrixColorFilter(matrix);
            }
            TT365.drawBackground(canvas, backgroundDrawable, viewport.left, viewport.top, viewport.width, viewport.height, filter);
            // The viewport clip is applied after the background is drawn, so later drawing cannot
            // spill outside the list.
            canvas.clipRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height, Region.Op.INTERSECT);
        } else {
            canvas.clipRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height, Region.Op.INTERSECT);
            sizePaint.setARGB(255, 255, 255, 255);
            canvas.drawRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height, sizePaint);
            // 白色背景上不允许白色或透明文字
            ArgbColor white = new ArgbColor(255, 255, 255);
            if (textColor.getArgb() == white.getArgb() || textColor.getAlpha() == 0) {
                textColor = new ArgbColor(0, false);
            }
            if (nameColor.getArgb() == white.getArgb() || nameColor.getAlpha() == 0) {
                nameColor = new ArgbColor(64, 64, 64);
            }
        }
        // With lineHeight 20, the header button is 50 by 30. It is centred horizontally and placed
        // vertically in the middle of the header, which moves with the scroll offset.
        int tabWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
        int tabHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        int tabLeft = (viewport.width - tabWidth) / 2 + viewport.left;
        int tabTop = viewport.top + scrollOffset15 + (this.headerHeight - tabHeight) / 2;
        backgroundTab.setBounds(tabLeft, tabTop, tabWidth, tabHeight);
        int headerTop = viewport.top + scrollOffset15;
        // The header is painted only while its bottom edge is at or below the top of the viewport.
        if (this.headerHeight + headerTop >= viewport.top) {
            BackgroundScreen.hbgImage2.drawable.setBounds(viewport.left, headerTop, viewport.left + viewport.width, this.headerHeight + headerTop);
            BackgroundScreen.hbgImage2.drawable.draw(canvas);
            backgroundTab.drawInset(canvas, false);
        }
        // Each row takes avatarSize + 2 * rowGap. With avatarSize 50 and rowGap 10, the first row
        // begins 10 px below the header and the rows are 70 px apart.
        int rowTop = viewport.top + scrollOffset15 + this.headerHeight + rowGap;
        // Rows starting up to one avatar height above the viewport are still drawn, so a partly
        // scrolled-off row stays visible.
        int visibleTop = viewport.top - this.avatarSize;
        rowWidth = 0;
        int firstVisible = -1;
        int lastVisible = -1;
        synchronized (contacts) {
            for (int index = 0; index < contacts.size(); index++) {
                PhotoInfo contact = (PhotoInfo) contacts.get(index);
                if (rowTop < visibleTop) {
                    // A row that is not drawn gets a -100 width and height in extras. These extras
                    // bounds are what setSize hit-tests at touch-down.
                    contact.extras.width = -100;
                    contact.extras.height = -100;
                    rowTop = this.avatarSize + rowGap * 2 + rowTop;
                } else if (rowTop >= viewport.top + viewport.height) {
                    contact.extras.width = -100;
                    contact.extras.height = -100;
                    rowTop = this.avatarSize + rowGap * 2 + rowTop;
                } else {
                    firstVisible = firstVisible == -1 ? index : firstVisible;
                    contact.extras.left = viewport.left + avatarMargin;
                    contact.extras.top = rowTop;
                    // Separator lines appear only on the plain white background and never above
                    // the first contact in the list.
                    if (index > 0 && (backgroundDrawable == null || backgroundDrawable.bitmap == null)) {
                        sizePaint.setARGB(255, 224, 224, 232);
                        canvas.drawLine(viewport.left + avatarMargin, rowTop - rowGap, viewport.left + viewport.width, rowTop - rowGap, sizePaint);
                    }
                    int avatarLeft = contact.extras.left;
                    int avatarTop = contact.extras.top;
                    int fontIndex = ChatLayout.getSizeIndex();
                    Paint textPaint = ChatLayout.paints[fontIndex];
                    int fontHeight = ChatLayout.lineHeights[fontIndex];
                    contact.extras.height = this.avatarSize;
                    StringBuffer nameText = new StringBuffer();
                    StringBuffer stateText = new StringBuffer();
                    nameText.setLength(0);
                    stateText.setLength(0);
                    // A stored display name (path) is shown in place of the account name when it
                    // is non-empty.
                    if (contact.path != null && !contact.path.equals("")) {
                        nameText.append(contact.path);
                    } else {
                        nameText.append(contact.name);
                    }
                    boolean hasState = false;
                    boolean offline;
                    // Modes 0 to 5 count as online. Any other value marks the contact offline,
                    // greys its icons and shows the localised "offline" label in the status
                    // brackets.
                    if (contact.mode >= 0 && contact.mode < 6) {
                        offline = false;
                    } else {
                        offline = true;
                    }
                    if (!offline) {
                        if (contact.description != null && !contact.description.equals("")) {
                            stateText.append(" [" + contact.description);
                            hasState = true;
                        }
                    } else {
                        stateText.append(" [" + TT365.strings.lookup("offline"));
                        hasState = true;
                    }
                    if (hasState) {
                        stateText.append("]");
                    }
                    // 0=普通, 1=按下, 2=菜单选中
                    int highlight = 0;
                    // While the friend menu is open for this contact, a blue square frames its
                    // avatar and the row text turns blue.
                    if (selectedContact != null && selectedContact == contact && friendMenu.dragging) {
                        sizePaint.setARGB(255, 0, 0, 255);
                        canvas.drawRect(avatarLeft - rowGap, avatarTop - rowGap, this.avatarSize + avatarLeft + rowGap, this.avatarSize + avatarTop + rowGap, sizePaint);
                        highlight = 2;
                    }
                    // A pressed contact gets a blue square while the touch point lies on its
                    // avatar, and otherwise a pale yellow band across the whole row.
                    if (highlight == 0 && longPressContact != null && longPressContact == contact) {
                        if (touchX >= longPressContact.extras.left && touchX < longPressContact.extras.left + this.avatarSize
                                && touchY >= longPressContact.extras.top && touchY < longPressContact.extras.top + this.avatarSize) {
                            sizePaint.setARGB(255, 0, 0, 255);
                            canvas.drawRect(avatarLeft - rowGap, avatarTop - rowGap, this.avatarSize + avatarLeft + rowGap, this.avatarSize + avatarTop + rowGap, sizePaint);
                        } else {
                            sizePaint.setARGB(255, 255, 255, 192);
                            canvas.drawRect(avatarLeft - rowGap, avatarTop - rowGap, viewport.left + viewport.width, this.avatarSize + avatarTop + rowGap, sizePaint);
                        }
                        highlight = 1;
                    }
                    // Thumbnails released by releaseOffscreenAvatars are reloaded here when their
                    // row comes back into view.
                    if (contact.thumbnail == null) {
                        PhotoInfo.loadThumbnail(contact);
                    }
                    int textLeft;
                    if (showAvatars) {
                        FrameCursor avatar = contact.thumbnail;
                        BitmapHolder image = null;
                        if (!FrameCursor.isEmpty(contact.thumbnail)) {
                            image = avatar.currentFrame();
                        }
                        if (image == null || image.drawable == null) {
                            image = TT365.defaultAvatar();
                        }
                        // The avatar drawable can be shared, for example the default avatar, so
                        // the grey filter is swapped back to the normal filter right after
                        // drawing.
                        if (offline) {
                            image.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                        } else {
                            image.drawable.setColorFilter(ChatLayout.colorFilter);
                        }
                        image.drawable.setBounds(avatarLeft, avatarTop, this.avatarSize + avatarLeft, this.avatarSize + avatarTop);
                        image.drawable.draw(canvas);
                        if (offline) {
                            image.drawable.setColorFilter(ChatLayout.colorFilter);
                        } else if (ChatManager.animateAvatars && FrameCursor.isValid(avatar)) {
                            // 动画头像交给覆盖层逐帧绘制
                            int poolIndex = this.usedPoolCount;
                            if (drawablePool == null) {
                                drawablePool = new ViewPool();
                            }
                            Piece overlay;
                            if (poolIndex < drawablePool.size) {
                                overlay = ViewPool.get(drawablePool, poolIndex);
                            } else {
                                overlay = new Piece(listMode);
                                ViewPool.add(drawablePool, overlay);
                            }
                            this.usedPoolCount++;
                            overlay.clip = listViewport;
                            overlay.cursor = avatar;
                            overlay.setBounds(avatarLeft, avatarTop, this.avatarSize, this.avatarSize);
                            overlay.active = true;
                        }
                        // Icons begin textMargin to the right of the avatar. A new-message mark,
                        // half the avatar size but at least 18, pushes them a further markSize +
                        // 2.
                        int iconLeft = this.avatarSize + textMargin + avatarLeft;
                        if (contact.starred) {
                            int markSize = this.avatarSize / 2;
                            if (markSize < 18) {
                                markSize = 18;
                            }
                            TT365.newMessageIcon.drawable.setBounds(iconLeft, (this.avatarSize - markSize) / 2 + avatarTop, iconLeft + markSize,
                                    (this.avatarSize - markSize) / 2 + avatarTop + markSize);
                            TT365.newMessageIcon.drawable.draw(canvas);
                            markSize += 2;
                            iconLeft += markSize;
                        }
                        // With avatarSize 50, iconSize is 16 and iconSpacing is (50 - 32) / 3 = 6.
                        // The device icon is drawn 6 px below the row top and the status icon 28
                        // px below it, splitting the leftover height into three equal gaps.
                        int iconSize = this.avatarSize / 3;
                        if (iconSize < 16) {
                            iconSize = 16;
                        }
                        int iconSpacing = (this.avatarSize - iconSize * 2) / 3;
                        // A title of "PC" selects the computer icon; any other title gets the
                        // phone icon.
                        if (contact.title.equals("PC")) {
                            if (offline) {
                                BackgroundScreen.pcIcon.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                            } else {
                                BackgroundScreen.pcIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                            BackgroundScreen.pcIcon.drawable.setBounds(iconLeft, avatarTop + iconSpacing, iconLeft + iconSize, avatarTop + iconSpacing + iconSize);
                            BackgroundScreen.pcIcon.drawable.draw(canvas);
                            if (offline) {
                                BackgroundScreen.pcIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                        } else {
                            if (offline) {
                                BackgroundScreen.phoneIcon.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                            } else {
                                BackgroundScreen.phoneIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                            BackgroundScreen.phoneIcon.drawable.setBounds(iconLeft, avatarTop + iconSpacing, iconLeft + iconSize, avatarTop + iconSpacing + iconSize);
                            BackgroundScreen.phoneIcon.drawable.draw(canvas);
                            if (offline) {
                                BackgroundScreen.phoneIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                        }
                        int statusIndex = BackgroundScreen.mapModeToIndex(contact.mode);
                        ChatManager.workers[statusIndex].drawable.setBounds(iconLeft, avatarTop + iconSpacing + iconSize + iconSpacing, iconLeft + iconSize,
                                iconSpacing + (avatarTop + iconSpacing + iconSize) + iconSize);
                        ChatManager.workers[statusIndex].drawable.draw(canvas);
                        textLeft = iconLeft + (iconSize + iconGap);
                    } else {
                        BitmapHolder image = null;
                        if (!FrameCursor.isEmpty(contact.thumbnail)) {
                            image = contact.thumbnail.currentFrame();
                        }
                        if (image == null || image.drawable == null) {
                            image = TT365.defaultAvatar();
                        }
                        if (offline) {
                            image.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                        } else {
                            image.drawable.setColorFilter(ChatLayout.colorFilter);
                        }
                        image.drawable.setBounds(avatarLeft, avatarTop, this.avatarSize + avatarLeft, this.avatarSize + avatarTop);
                        image.drawable.draw(canvas);
                        if (offline) {
                            image.drawable.setColorFilter(ChatLayout.colorFilter);
                        }
                        int iconLeft = this.avatarSize + textMargin + avatarLeft;
                        if (contact.starred) {
                            int markSize = this.avatarSize / 2;
                            if (markSize < 18) {
                                markSize = 18;
                            }
                            TT365.newMessageIcon.drawable.setBounds(iconLeft, (this.avatarSize - markSize) / 2 + avatarTop, iconLeft + markSize,
                                    (this.avatarSize - markSize) / 2 + avatarTop + markSize);
                            TT365.newMessageIcon.drawable.draw(canvas);
                            markSize += 2;
                            iconLeft += markSize;
                        }
                        int iconSize = this.avatarSize / 2;
                        if (iconSize < 16) {
                            iconSize = 16;
                        }
                        if (contact.title.equals("PC")) {
                            if (offline) {
                                BackgroundScreen.pcIcon.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                            } else {
                                BackgroundScreen.pcIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                            BackgroundScreen.pcIcon.drawable.setBounds(iconLeft, (this.avatarSize - iconSize) / 2 + avatarTop, iconLeft + iconSize,
                                    (this.avatarSize - iconSize) / 2 + avatarTop + iconSize);
                            BackgroundScreen.pcIcon.drawable.draw(canvas);
                            if (offline) {
                                BackgroundScreen.pcIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                        } else {
                            if (offline) {
                                BackgroundScreen.phoneIcon.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                            } else {
                                BackgroundScreen.phoneIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                            BackgroundScreen.phoneIcon.drawable.setBounds(iconLeft, (this.avatarSize - iconSize) / 2 + avatarTop, iconLeft + iconSize,
                                    (this.avatarSize - iconSize) / 2 + avatarTop + iconSize);
                            BackgroundScreen.phoneIcon.drawable.draw(canvas);
                            if (offline) {
                                BackgroundScreen.phoneIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                        }
                        int statusLeft = iconLeft + (iconGap + iconSize);
                        int statusIndex = BackgroundScreen.mapModeToIndex(contact.mode);
                        ChatManager.workers[statusIndex].drawable.setBounds(statusLeft, (this.avatarSize - iconSize) / 2 + avatarTop, statusLeft + iconSize, (this.avatarSize - iconSize) / 2 + avatarTop + iconSize);
                        ChatManager.workers[statusIndex].drawable.draw(canvas);
                        textLeft = statusLeft + (iconSize + iconGap);
                    }
                    String distanceText;
                    // rank is taken as metres and shown as kilometres with two decimals. For
                    // example, 12345 gives 12, then 3 and 4, so "12.34km". A negative rank shows
                    // "--km".
                    if (contact.rank >= 0) {
                        distanceText = new StringBuilder(String.valueOf(contact.rank / 1000)).append(".").append(contact.rank % 1000 / 100)
                                .append(contact.rank % 100 / 10).append("km").toString();
                    } else {
                        distanceText = "--km";
                    }
                    // The distance is right-aligned 5 px from the viewport's right edge. In the
                    // avatar layout, the name is clipped so it stops 5 px before it.
                    int distanceLeft = viewport.left + viewport.width - 5 - (int) textPaint.measureText(distanceText);
                    boolean twoLines = false;
                    // Two lines are used only in the avatar layout and only when a signature is
                    // shown. With avatarSize 50, lineHeight 20 and fontHeight 18, the text block
                    // starts 15 px down for one line or (50 - 20 - 18 - 2) / 2 = 5 px for two.
                    if (showNames && contact.url != null && contact.url.length() > 0 && showAvatars) {
                        twoLines = true;
                    }
                    int textTop;
                    if (!twoLines) {
                        textTop = (this.avatarSize - ChatLayout.lineHeight) / 2;
                    } else {
                        textTop = (this.avatarSize - ChatLayout.lineHeight - fontHeight - 2) / 2;
                    }
                    if (highlight > 0) {
                        sizePaint.setARGB(255, 0, 0, 255);
                        textPaint.setARGB(255, 0, 0, 255);
                    } else {
                        sizePaint.setColor(textColor.getArgb());
                        textPaint.setColor(textColor.getArgb());
                    }
                    if (showAvatars) {
                        // Clips the name so it stops 5 px before the right-aligned distance. The
                        // REPLACE and INTERSECT pair below restores the viewport clip for the next
                        // draws.
                        canvas.clipRect(0.0F, 0.0F, distanceLeft - 5, ChatLayout.screenHeight, Region.Op.INTERSECT);
                    }
                    canvas.drawText(nameText.toString(), textLeft, avatarTop + textTop + ChatLayout.ascent, sizePaint);
                    if (showAvatars) {
                        canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
                        canvas.clipRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height, Region.Op.INTERSECT);
                    }
                    // textOffset and rowRight are measured from the avatar's left edge. rowRight
                    // grows as the state, distance and signature are added. rowWidth keeps the
                    // widest row of this frame, and that value becomes maxRowWidth.
                    int textOffset = textLeft + 1 - avatarLeft;
                    int rowRight = textLeft + 1 - avatarLeft + (int) sizePaint.measureText(nameText.toString()) + 1;
                    // The name's position and width are stored on the contact for other code to
                    // read.
                    contact.nameX = textLeft;
                    contact.nameY = avatarTop + textTop;
                    contact.nameWidth = (int) sizePaint.measureText(nameText.toString()) + 1;
                    String state = stateText.toString();
                    // The status bracket follows the name in the smaller paint, lowered to sit
                    // between the two ascent values.
                    if (state != null && state.length() > 0) {
                        canvas.drawText(state, textLeft + 1 + (int) sizePaint.measureText(nameText.toString()),
                                avatarTop + textTop + (ChatLayout.ascent + ChatLayout.ascentBelow1) / 2, textPaint);
                        rowRight += (int) textPaint.measureText(state) + 2;
                    }
                    // Distance and signature are drawn magenta when the row is highlighted and in
                    // nameColor otherwise.
                    if (highlight > 0) {
                        textPaint.setARGB(255, 255, 0, 255);
                    } else {
                        textPaint.setColor(nameColor.getArgb());
                    }
                    if (showAvatars) {
                        canvas.drawText(distanceText, distanceLeft, avatarTop + textTop + (ChatLayout.lineHeight + ChatLayout.ascentBelow1) / 2, textPaint);
                    } else {
                        // In the one-line layout, the distance is appended in brackets after the
                        // name and status instead of being right-aligned.
                        String distanceLabel = " [" + distanceText + "]";
                        textLeft = avatarLeft + rowRight;
                        canvas.drawText(distanceLabel, textLeft, (this.avatarSize - ChatLayout.lineHeight) / 2 + avatarTop + ChatLayout.ascentBelow1, textPaint);
                        rowRight += (int) textPaint.measureText(distanceLabel);
                        if (rowWidth < rowRight) {
                            rowWidth = rowRight;
                        }
                    }
                    if (rowWidth < rowRight) {
                        rowWidth = rowRight;
                    }
                    if (showNames && contact.url != null && contact.url.length() > 0) {
                        if (highlight > 0) {
                            sizePaint.setARGB(255, 0, 0, 255);
                            textPaint.setARGB(255, 0, 0, 255);
                        } else {
                            sizePaint.setColor(nameColor.getArgb());
                            textPaint.setColor(nameColor.getArgb());
                        }
                        if (showAvatars) {
                            canvas.drawText(contact.url, textLeft, avatarTop + textTop + ChatLayout.lineHeight + ChatLayout.ascentBelow1, textPaint);
                            int signatureWidth = (int) textPaint.measureText(contact.url) + 1;
                            if (rowRight < signatureWidth + textOffset) {
                                rowRight = signatureWidth + textOffset;
                            }
                            if (rowWidth < rowRight) {
                                rowWidth = rowRight;
                            }
                        } else {
                            canvas.drawText(" -- " + contact.url, avatarLeft + rowRight,
                                    (this.avatarSize - ChatLayout.lineHeightBelow1) / 2 + avatarTop + ChatLayout.ascentBelow1, textPaint);
                            rowRight += (int) textPaint.measureText(" -- " + contact.url) + 1;
                            if (rowWidth < rowRight) {
                                rowWidth = rowRight;
                            }
                        }
                    }
                    // The hit box covers the avatar height and the drawn text extent. A tap on the
                    // avatar square itself is told apart from a tap on the text in setScroll.
                    contact.extras.width = rowRight;
                    rowTop = this.avatarSize + rowGap * 2 + rowTop;
                    lastVisible = index;
                }
            }
        }
        // 滚动条
        if (contentHeight > 0 && contentHeight > viewport.height && scrolling) {
            int offset = -scrollOffset15;
            int height = viewport.height;
            int barHeight = height * height / contentHeight;
            int barTop = offset * height / contentHeight;
            int barWidth = TT365.scrollBarWidth();
            sizePaint.setARGB(255, 0, 132, 132);
            canvas.drawRect(viewport.left + viewport.width - 1 - barWidth, viewport.top + barTop, viewport.left + viewport.width - 1, barTop + viewport.top + barHeight, sizePaint);
        }
        // Clipping is reset to the full screen so that the menus drawn afterwards can extend past
        // the list area.
        canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        maxRowWidth = rowWidth;
        releaseOffscreenAvatars(firstVisible, lastVisible);
    }

    // 显示联系人操作菜单
    private void showFriendMenu(int x, int y) {
        // The label list is rebuilt each time. "关注" appears only when no follow file exists for
        // the id, and "加为TT好友" only when the name is not already a friend. "拉黑" is always added.
        // Six fixed labels are added around them, so the menu has between 7 and 9 rows.
        closeAllMenus();
        ArrayList items = new ArrayList<>();
        if (!new File(TT365.followDir, new StringBuilder(String.valueOf(selectedContact.photoId)).append(".txt").toString()).exists()) {
            items.add("关注");
        }
        if (TT365.findFriend(selectedContact.name) == null) {
            items.add("加为TT好友");
        }
        items.add("拉黑");
        int size = items.size();
        String[] labels = new String[size + 7];
        labels[0] = "打开聊天窗口";
        int pos = 1;
        for (int i = 0; i < size; i++) {
            labels[pos] = (String) items.get(i);
            pos++;
        }
        labels[pos] = "从消息列表删除此人";
        pos++;
        labels[pos] = "修改显示名";
        pos++;
        labels[pos] = "微博";
        pos++;
        labels[pos] = "相册";
        pos++;
        labels[pos] = "资料";
        labels[pos + 1] = "设置";
        friendMenu.labels = labels;
        boolean[] submenu = new boolean[labels.length];
        for (int i = 0; i < submenu.length; i++) {
            submenu[i] = false;
        }
        // Only the last row, "设置", shows an arrow, because it opens the message settings submenu.
        submenu[labels.length - 1] = true;
        friendMenu.hasArrow = submenu;
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        friendMenu.setRowHeight(rowHeight);
        int menuHeight = rowHeight * friendMenu.labels.length + 5;
        int menuWidth = 130;
        Paint menuPaint = ChatLayout.paintBelow1;
        for (int i = 0; i < friendMenu.labels.length; i++) {
            // The width starts at 130 and grows to fit the widest label plus two line heights.
            int itemWidth = ChatLayout.lineHeight * 2 + (int) menuPaint.measureText(friendMenu.labels[i]);
            if (menuWidth < itemWidth) {
                menuWidth = itemWidth;
            }
        }
        // If less than 70 px would remain between the menu's right edge and the screen's right
        // edge, the menu shifts left so that 70 px remain.
        int left = screenWidth - x - menuWidth < 70 ? screenWidth - menuWidth - 70 : x;
        placeMenu(friendMenu, left, y - menuHeight / 5, menuWidth, menuHeight);
        friendMenu.dragging = true;
    }

    // 释放远离可见区域的头像
    private static void releaseOffscreenAvatars(int first, int last) {
        // Keeps thumbnails for a band twice the visible count on each side and releases the rest.
        // With rows 20 to 24 visible (5 rows), rows 0 to 9 and rows 34 onward are released.
        // Nothing is released when no row was drawn.
        if (first != -1) {
            int visibleCount = last - first + 1;
            if (visibleCount > 0) {
                int end = first - visibleCount * 2;
                for (int i = 0; i < end; i++) {
                    try {
                        PhotoInfo contact = (PhotoInfo) contacts.get(i);
                        FrameCursor.release(contact.thumbnail);
                        contact.thumbnail = null;
                    } catch (Throwable t) {}
                }
                for (int i = visibleCount * 2 + last; i < contacts.size(); i++) {
                    try {
                        PhotoInfo contact = (PhotoInfo) contacts.get(i);
                        FrameCursor.release(contact.thumbnail);
                        contact.thumbnail = null;
                    } catch (Throwable t) {}
                }
            }
        }
    }

    public static boolean isMenuShowing() {
        // Also counts the app-wide menu bar as a showing menu when more than one page is open.
        return friendMenu != null && friendMenu.dragging || messageMenu != null && messageMenu.dragging || soundMenu != null && soundMenu.dragging || iconMenu != null && iconMenu.dragging
                || backgroundMenu != null && backgroundMenu.dragging || brightnessBar != null && brightnessBar.pressed || contactMenu != null && contactMenu.dragging || TT365.pageCount() > 1 && TT365.menuBar.visible;
    }

    // 保存背景与颜色设置
    private static void saveTheme() {
        // Three cases. With no valid background, only the two colours are saved, inline in the
        // background key. A custom image saves its name and a theme keyed by that name. A built-in
        // image does the same with its file name.
        if (skipBackgroundRefresh) {
            skipBackgroundRefresh = false;
        } else if (customBackgroundName == null && (backgroundIndex < 0 || backgroundIndex > TT365.backgroundFiles.length - 1)) {
            ThemeStore.saveBackground("NearByMsg", "\n" + textColor.getArgb() + "\n" + nameColor.getArgb() + "\n");
        } else if (customBackgroundName != null) {
            ThemeStore.saveBackground("NearByMsg", customBackgroundName);
            ArgbColor[] colors = {textColor, nameColor};
            ThemeStore.writeTheme("NearByMsg", customBackgroundName, backgroundMode, backgroundLevel, colors);
        } else {
            ThemeStore.saveBackground("NearByMsg", TT365.backgroundFiles[backgroundIndex]);
            ArgbColor[] colors = {textColor, nameColor};
            ThemeStore.writeTheme("NearByMsg", TT365.backgroundFiles[backgroundIndex], backgroundMode, backgroundLevel, colors);
        }
    }

    // 从本地目录读取联系人，文件名为 id，内容为名字；无效文件会被删除
    private void loadContacts() {
        // Clearing the list and setting layoutDirty makes the next draw recompute contentHeight
        // for the reloaded contacts.
        needsReload = false;
        layoutDirty = true;
        try {
            synchronized (contacts) {
                contacts.clear();
            }
            File[] files = TT365.nearbyDir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        String fileName = files[i].getName();
                        int dot = fileName.lastIndexOf(".");
                        // A file is deleted if it has no dot, has an id that does not parse or is
                        // below 1, is shorter than 3 bytes, or decodes to an empty name. Names
                        // that are already friends, or are marked deleted in SearchPage, are
                        // skipped but their files are kept.
                        if (dot == -1) {
                            try {
                                files[i].delete();
                            } catch (Throwable t) {}
                        } else {
                            String idText = fileName.substring(0, dot);
                            long userId = 0L;
                            try {
                                userId = Long.parseLong(idText);
                            } catch (Throwable t) {}
                            if (userId < 1L) {
                                try {
                                    files[i].delete();
                                } catch (Throwable t) {}
                            } else {
                                int length = (int) files[i].length();
                                if (length < 3) {
                                    try {
                                        files[i].delete();
                                    } catch (Throwable t) {}
                                } else {
                                    // At most 2048 bytes are read for the length-prefixed name.
                                    if (length > 2048) {
                                        length = 2048;
                                    }
                                    byte[] data = new byte[length];
                                    String name = "";
                                    FileInputStream stream = null;
                                    try {
                                        stream = new FileInputStream(files[i]);
                                        stream.read(data);
                                        name = ByteCodec.decodeUtf8Prefixed(data, 0, new int[1]);
                                    } catch (Throwable t) {}
                                    FileUtil.closeQuietly(stream);
                                    if (name != null && !name.equals("")) {
                                        if (TT365.findFriend(name) == null && !SearchPage.isDeleted(name)) {
                                            PhotoInfo contact = new PhotoInfo();
                                            contact.name = name;
                                            contact.photoId = userId;
                                            TreeNode info = new TreeNode();
                                            info.type = 1;
                                            info.name = name;
                                            info.id = userId;
                                            // The stored display name is looked up with a type-1
                                            // node carrying the name and id, matching the node
                                            // that setSize and tick build when saving it.
                                            contact.path = ShowNameStore.getShowName(info);
                                            // addContact drops duplicate names and rewrites the
                                            // file.
                                            addContact(contact);
                                        }
                                    } else {
                                        try {
                                            files[i].delete();
                                        } catch (Throwable t) {}
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {}
    }

    // 根据字号重新计算各项尺寸
    private void updateLayout() {
        if (layoutDirty) {
            layoutDirty = false;
            // An icon size below one line height, or above twice the default avatar size, is reset
            // to the default avatar size.
            if (SearchPage.listIconSize < ChatLayout.lineHeight || SearchPage.listIconSize > TT365.defaultAvatarSize * 2) {
                SearchPage.listIconSize = TT365.defaultAvatarSize;
            }
            avatarSize = SearchPage.listIconSize;
            // With lineHeight 20, this gives avatarMargin 5, textMargin 6, iconGap 4, rowGap 5 and
            // a header of 20 + 10 + 8 = 38.
            avatarMargin = ChatLayout.lineHeight / 4;
            if (avatarMargin < 2) {
                avatarMargin = 2;
            }
            textMargin = ChatLayout.lineHeight / 3;
            if (textMargin < 5) {
                textMargin = 5;
            }
            iconGap = ChatLayout.lineHeight / 5;
            if (iconGap < 2) {
                iconGap = 2;
            }
            rowGap = ChatLayout.lineHeight / 4;
            if (rowGap < 5) {
                rowGap = 5;
            }
            headerHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2 + ChatLayout.lineHeight * 2 / 5;
            synchronized (contacts) {
                // Header plus one row per contact plus 4.5 line heights of trailing space. For 10
                // contacts with avatarSize 50, rowGap 5 and lineHeight 20, that is 38 + 600 + 90 =
                // 728.
                contentHeight = headerHeight + (avatarSize + rowGap * 2) * contacts.size() + ChatLayout.lineHeight * 3 + ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
            }
            listViewport.set(viewport);
            listViewport.height = viewport.height - host.bottomBarHeight;
        }
    }

    /**
     * The field is nulled even when cancel fails, so that scheduleRedraw can create a new timer.
     */
    private void cancelRedrawTimer() {
        try {
            if (redrawTimer != null) {
                redrawTimer.cancel();
            }
        } catch (Throwable t) {}
        redrawTask = null;
        redrawTimer = null;
    }

    /**
     * Clearing the field allows setSize to start a fresh long-press timer on the next press.
     */
    private void cancelLongPressTimer() {
        try {
            if (longPressTimer != null) {
                longPressTimer.cancel();
            }
        } catch (Throwable t) {}
        longPressTask = null;
        longPressTimer = null;
    }

    @Override
    public final void onDismiss() {
        // Hides the brightness value list when its popup reports a dismissal.
        if (contactMenu.dragging) {
            contactMenu.dragging = false;
        }
    }

    @Override
    public final void layoutTopBox() {}

    @Override
    public final void setValue(int argb) {
        // The chosen colour replaces the colour picked by colorTarget. The list is then repainted,
        // and the colour is saved at once.
        ArgbColor color = new ArgbColor(argb, false);
        if (colorTarget == 0) {
            textColor = color;
        } else {
            nameColor = color;
        }
        drawToSurface();
        skipBackgroundRefresh = false;
        saveTheme();
    }

    @Override
    public final void setSize(int x, int y) {
        try {
            // Records the press start so that checkLongPress can measure one second from here.
            touchActive = true;
            pressStartTime = System.currentTimeMillis();
            longPressFired = false;
            // While the display-name input is open, the first tap stores the typed text as the
            // selected contact's display name and closes the input, the same way tick does.
            if (TT365.inputDialogCount > 0) {
                // 输入框打开时，点击即保存显示名
                String text = TT365.inputField.getText().toString();
                if (text == null) {
                    text = "";
                }
                selectedContact.path = text;
                TreeNode info = new TreeNode();
                info.type = 1;
                info.name = selectedContact.name;
                info.id = selectedContact.photoId;
                ShowNameStore.saveShowName(info, text);
                TT365.inputListener = null;
                TT365.view.postEvent("TT_InputE", "N");
                drawToSurface();
            } else if (backgroundTab.containsPoint(x, y)) {
                // The header button is shown pressed now, and setScroll decides whether the
                // release opens the background menu.
                backgroundTab.disabled = true;
                backgroundTab.drawToSurface();
            } else if (soundMenu != null && soundMenu.dragging && soundMenu.contains(x, y)) {
                soundMenu.onTouchDown(x, y);
            } else if (iconMenu != null && iconMenu.dragging && iconMenu.contains(x, y)) {
                iconMenu.onTouchDown(x, y);
            } else if (contactMenu != null && contactMenu.dragging && contactMenu.contains(x, y)) {
                contactMenu.onTouchDown(x, y);
            } else if (brightnessBar != null && brightnessBar.pressed && brightnessBar.contains(x, y)) {
                brightnessBar.onTouchDown(x, y);
            } else if (messageMenu != null && messageMenu.dragging && messageMenu.contains(x, y)) {
                messageMenu.onTouchDown(x, y);
            } else if (friendMenu != null && friendMenu.dragging && friendMenu.contains(x, y)) {
                friendMenu.onTouchDown(x, y);
            } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.contains(x, y)) {
                backgroundMenu.onTouchDown(x, y);
            } else if (closeAllMenus()) {
                swallowNextTouch = true;
                drawToSurface();
            } else {
                lastX = x;
                this.lastY = y;
                dragging = false;
                scrolling = false;
                synchronized (contacts) {
                    for (int i = 0; i < contacts.size(); i++) {
                        PhotoInfo contact = (PhotoInfo) contacts.get(i);
                        // Only rows drawn in the last frame have real extras bounds, so only
                        // visible contacts can be hit.
                        if (contact.extras.contains(x, y)) {
                            longPressContact = contact;
                            break;
                        }
                    }
                }
                if (longPressContact != null) {
                    touchX = x;
                    touchY = y;
                    drawToSurface();
                }
                // Starts a vertical scroller session and feeds it the down point (flags 0, elapsed
                // time 0). setPosition and setScroll add the move and up points.
                flinging = TT365.scroller.beginSession(this);
                scrolling = true;
                TT365.scroller.setAxis(2);
                pressTime = System.currentTimeMillis();
                Layout event = new Layout();
                event.flags = 0;
                event.left = x;
                event.top = y;
                event.index = 0;
                TT365.scroller.addPoint(event);
                // The long-press timer is started only over a contact, while the view is alive and
                // no other timer is pending.
                if (longPressContact != null && !destroyed && longPressTimer == null) {
                    longPressTimer = new Timer();
                    longPressTask = new ChatListRefreshTask(this);
                    longPressTimer.schedule(longPressTask, 1000L);
                }
            }
        } catch (Throwable t) {}
    }

    @Override
    public final void setBounds4(int left, int top, int width, int height) {
        // Layout is recomputed only when the bounds actually change.
        if (viewport.left != left || viewport.top != top || viewport.width != width || viewport.height != height) {
            viewport.left = left;
            viewport.top = top;
            viewport.width = width;
            viewport.height = height;
            layoutDirty = true;
        }
    }

    // 各菜单的选项点击回调
    @Override
    public final void onItemClick(int index, String label, Object source) {
        // A choice in the message or friend menu first hides the sound and icon levels. A
        // friend-menu choice also hides the message menu.
        if (source == messageMenu) {
            closeSubMenus();
        } else if (source == friendMenu) {
            closeSubMenus();
            if (messageMenu != null && messageMenu.dragging) {
                messageMenu.pressedRow = -1;
                messageMenu.dragging = false;
            }
        }
        if (label.equals("设置")) {
            // The message submenu is anchored at the horizontal centre of the friend menu, level
            // with its last row ("设置").
            int left = friendMenu.bounds.left + friendMenu.bounds.width / 2 - 5;
            int top = friendMenu.bounds.top + 3 + (friendMenu.labels.length - 1) * friendMenu.getRowHeight() + friendMenu.getRowHeight() / 2;
            friendMenu.pressedRow = index;
            int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
            messageMenu.setRowHeight(rowHeight);
            int menuHeight = rowHeight * messageMenu.labels.length + 5;
            int menuWidth = 95;
            Paint menuPaint = ChatLayout.paintBelow1;
            for (int i = 0; i < messageMenu.labels.length; i++) {
                int itemWidth = ChatLayout.lineHeight * 2 + (int) menuPaint.measureText(messageMenu.labels[i]);
                if (menuWidth < itemWidth) {
                    menuWidth = itemWidth;
                }
            }
            // A positive stored flag means chat history is saved for this contact, and it sets the
            // checkbox state.
            byte saveFlag = ChatHistoryStore.readChatHistory(selectedContact.photoId, false);
            selectedContact.priority = saveFlag;
            if (saveFlag > 0) {
                messageMenu.checked[0] = true;
            } else {
                messageMenu.checked[0] = false;
            }
            placeMenu(messageMenu, left, top - menuHeight / 5, menuWidth, menuHeight);
            messageMenu.dragging = true;
            drawToSurface();
            return;
        }
        if (label.equals("消息声音")) {
            // Anchored near the right edge of the message menu, at its third row ("消息声音").
            int left = messageMenu.bounds.left + messageMenu.bounds.width - 15;
            int top = messageMenu.bounds.top + 3 + messageMenu.getRowHeight() * 2 + messageMenu.getRowHeight() / 2;
            messageMenu.pressedRow = index;
            ChatHistory.loadSaySound(selectedContact.name, selectedContact.photoId, selectedContact);
            boolean[] checked = new boolean[soundMenu.labels.length];
            for (int i = 0; i < checked.length; i++) {
                checked[i] = false;
            }
            // The stored sound index selects the checked row. An out-of-range value checks row 1
            // ("默认声").
            if (selectedContact.syncState >= 0 && selectedContact.syncState < checked.length) {
                checked[selectedContact.syncState] = true;
            } else {
                checked[1] = true;
            }
            soundMenu.checked = checked;
            int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
            soundMenu.setRowHeight(rowHeight);
            int menuHeight = rowHeight * soundMenu.labels.length + 5;
            int menuWidth = 80;
            Paint menuPaint = ChatLayout.paintBelow1;
            for (int i = 0; i < soundMenu.labels.length; i++) {
                int itemWidth = ChatLayout.lineHeight * 2 + (int) menuPaint.measureText(soundMenu.labels[i]);
                if (menuWidth < itemWidth) {
                    menuWidth = itemWidth;
                }
            }
            placeMenu(soundMenu, left, top - menuHeight / 5, menuWidth, menuHeight);
            soundMenu.dragging = true;
            drawToSurface();
            return;
        }
        if (label.equals("消息图标")) {
            int left = messageMenu.bounds.left + messageMenu.bounds.width - 15;
            // Anchored at the second row ("消息图标") of the message menu.
            int top = messageMenu.bounds.top + 3 + messageMenu.getRowHeight() + messageMenu.getRowHeight() / 2;
            messageMenu.pressedRow = index;
            int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
            iconMenu.setRowHeight(rowHeight);
            int menuHeight = rowHeight * iconMenu.labels.length + 5;
            int menuWidth = 90;
            Paint menuPaint = ChatLayout.paintBelow1;
            for (int i = 0; i < iconMenu.labels.length; i++) {
                int itemWidth = ChatLayout.lineHeight * 2 + (int) menuPaint.measureText(iconMenu.labels[i]);
                if (menuWidth < itemWidth) {
                    menuWidth = itemWidth;
                }
            }
            for (int i = 0; i < iconMenu.checked.length; i++) {
                iconMenu.checked[i] = false;
            }
            selectedContact.uploadState = MsgIconFile.readMsgIconType(selectedContact.name);
            selectedContact.retries = MsgIconFile.readMsgIconCover(selectedContact.name);
            // A stored mode outside 0 to 2 becomes 2. Mode 0 combined with the last-row toggle
            // also becomes 2. The toggle checks the last row independently.
            if (selectedContact.uploadState < 0 || selectedContact.uploadState >= iconMenu.checked.length - 1) {
                selectedContact.uploadState = 2;
            }
            if (selectedContact.uploadState == 0 && selectedContact.retries > 0) {
                selectedContact.uploadState = 2;
            }
            byte mode = selectedContact.uploadState;
            iconMenu.checked[mode] = true;
            if (selectedContact.retries > 0) {
                iconMenu.checked[iconMenu.checked.length - 1] = true;
            }
            placeMenu(iconMenu, left, top - menuHeight / 5, menuWidth, menuHeight);
            iconMenu.dragging = true;
            drawToSurface();
            return;
        }
        if (source == backgroundMenu) {
            closeAllMenus();
            // A negative index only repaints. The remaining branches follow the row layout built
            // in the constructor.
            if (index < 0) {
                drawToSurface();
            } else if (index == 0) {
                // 默认白色背景
                customBackgroundName = null;
                // Resets to the plain white background: no image, default colours, no brightness
                // adjustment. The two colour swatches are updated to match.
                backgroundIndex = -1;
                textColor = new ArgbColor(0, false);
                int defaultColor = ArgbColor.PALETTE_22;
                nameColor = new ArgbColor(defaultColor, true);
                backgroundMode = 0;
                backgroundLevel = 0;
                brightnessBar.mode = 0;
                brightnessBar.brightness = 0;
                brightnessBar.contrast = 0;
                backgroundMenu.focusedRow = index;
                skipBackgroundRefresh = false;
                backgroundDirty = true;
                backgroundMenu.itemColors[backgroundMenu.itemColors.length - 3] = textColor;
                backgroundMenu.itemColors[backgroundMenu.itemColors.length - 2] = nameColor;
                if (brightnessBar.pressed) {
                    brightnessBar.pressed = false;
                }
                drawToSurface();
            } else if (index < TT365.backgroundNames.length + 1) {
                // 内置背景
                customBackgroundName = null;
                backgroundIndex = index - 1;
                brightnessBar.mode = 0;
                brightnessBar.brightness = 0;
                brightnessBar.contrast = 0;
                // A theme saved for this image is preferred, then the built-in defaults for its
                // index. If neither exists, the first three built-ins get no adjustment and later
                // ones are darkened by 50.
                int[] theme = ThemeStore.readTheme("NearByMsg", TT365.backgroundFiles[backgroundIndex]);
                if (theme == null || theme.length < 4) {
                    theme = ThemeStore.getThemeColors(backgroundIndex);
                }
                if (theme != null && theme.length > 3) {
                    backgroundMode = theme[0];
                    backgroundLevel = theme[1];
                    int textArgb = theme[2];
                    textColor = new ArgbColor(textArgb, false);
                    int nameArgb = theme[3];
                    nameColor = new ArgbColor(nameArgb, false);
                    backgroundMenu.itemColors[backgroundMenu.itemColors.length - 3] = textColor;
                    backgroundMenu.itemColors[backgroundMenu.itemColors.length - 2] = nameColor;
                    // A non-positive level forces mode 0. Mode 1 maps to popup mode 1
                    // (brightness), and mode -1 maps to popup mode 2 (contrast).
                    if (backgroundLevel <= 0) {
                        backgroundMode = 0;
                    }
                    if (backgroundMode == 1) {
                        brightnessBar.mode = 1;
                        brightnessBar.brightness = backgroundLevel;
                    } else if (backgroundMode == -1) {
                        brightnessBar.mode = 2;
                        brightnessBar.contrast = backgroundLevel;
                    }
                } else if (index < 4) {
                    backgroundMode = 0;
                    backgroundLevel = 0;
                } else {
                    backgroundMode = -1;
                    backgroundLevel = 50;
                }
                skipBackgroundRefresh = false;
                backgroundDirty = true;
                backgroundMenu.focusedRow = index;
                drawToSurface();
            } else if (index == TT365.backgroundNames.length + 1) {
                // Opens the file chooser with this view as callback; the selected image arrives in
                // onFileReady.
                TT365View.startTreeGen((FileCallback) this);
            } else if (index == TT365.backgroundNames.length + 2) {
                // The brightness popup opens only when a background image is chosen. It is centred
                // on the tapped row, raised by a fifth of its height and clamped to the viewport.
                if (customBackgroundName != null || backgroundIndex != -1) {
                    int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight * 2 / 3;
                    brightnessBar.rowHeight = rowHeight;
                    int popupHeight = rowHeight * brightnessBar.labels.length + 10;
                    Paint menuPaint = ChatLayout.paintBelow1;
                    int popupWidth = 120;
                    for (int i = 0; i < brightnessBar.labels.length; i++) {
                        int itemWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2 + (int) menuPaint.measureText(brightnessBar.labels[i]);
                        if (popupWidth < itemWidth) {
                            popupWidth = itemWidth;
                        }
                    }
                    int left = backgroundMenu.bounds.left + backgroundMenu.bounds.width;
                    int top = backgroundMenu.bounds.top + 3 + backgroundMenu.getRowHeight() * index + backgroundMenu.getRowHeight() / 2 - popupHeight / 2;
                    if (left + popupWidth > viewport.left + viewport.width) {
                        left = viewport.left + viewport.width - popupWidth;
                    }
                    if (left < viewport.left) {
                        left = viewport.left;
                    }
                    int popupTop = top - popupHeight / 5;
                    if (popupTop < viewport.top) {
                        popupTop = viewport.top;
                    }
                    if (popupTop + popupHeight > viewport.top + viewport.height) {
                        popupTop = viewport.top + viewport.height - popupHeight;
                    }
                    if (popupTop < viewport.top) {
                        popupTop = viewport.top;
                        popupHeight = viewport.top + viewport.height - popupTop;
                    }
                    brightnessBar.mode = 0;
                    brightnessBar.brightness = 0;
                    brightnessBar.contrast = 0;
                    if (backgroundLevel <= 0) {
                        backgroundMode = 0;
                    }
                    if (backgroundMode == 1) {
                        brightnessBar.mode = 1;
                        brightnessBar.brightness = backgroundLevel;
                    } else if (backgroundMode == -1) {
                        brightnessBar.mode = 2;
                        brightnessBar.contrast = backgroundLevel;
                    }
                    brightnessBar.setBounds(left, popupTop, popupWidth, popupHeight);
                    brightnessBar.pressed = true;
                    // Re-opens the background menu that closeAllMenus just hid, so it stays
                    // visible behind the popup.
                    backgroundMenu.dragging = true;
                    drawToSurface();
                    return;
                }
                TT365.view.showDialog("未选定背景图片，不需要进行亮度调整！",
                        0, null);
            } else if (index != TT365.backgroundNames.length + 3 && index != TT365.backgroundNames.length + 4) {
                closeAllMenus();
                drawToSurface();
            } else {
                // Row n+3 edits the text colour and row n+4 the signature colour. getValue and
                // setValue serve the colour chosen here.
                if (index == TT365.backgroundNames.length + 3) {
                    colorTarget = 0;
                } else {
                    colorTarget = 1;
                }
                TT365View.colorSource = this;
                backgroundMenu.dragging = false;
                drawToSurface();
                TT365.view.log("TT_ColorPDia");
            }
        } else if (label.equals("资料")) {
            closeAllMenus();
            TreeNode info = new TreeNode();
            info.name = selectedContact.name;
            info.id = selectedContact.photoId;
            info.history = new ChatHistory();
            info.signature = selectedContact.detail;
            // An existing profile view for this name is reused unless it has been destroyed.
            // Otherwise a new one is created at the host's bounds and stored for later reuse.
            this.host.profileEditor = ChatManager.getGroupInfo(info.name);
            if (this.host.profileEditor == null || this.host.profileEditor.destroyed) {
                SaveData profile = ChatManager.getPeerInfo(info.name);
                this.host.profileEditor = new ProfileEditor(info, profile, true, this.host, listMode);
                this.host.profileEditor.setBounds4(this.host.bounds.left, this.host.bounds.top, this.host.bounds.width, this.host.bounds.height);
                ChatManager.putGroupInfo(info.name, this.host.profileEditor);
            }
            this.host.profileEditor.loadProfile();
        } else if (label.equals("微博")) {
            closeAllMenus();
            TreeNode info = new TreeNode();
            info.name = selectedContact.name;
            info.id = selectedContact.photoId;
            info.history = new ChatHistory();
            info.signature = selectedContact.detail;
            com.tt365.blacklist.data.TreeNode query = new com.tt365.blacklist.data.TreeNode();
            query.title = info.name;
            // A new page is created on every choice and registered under the contact's name.
            this.host.weiboPage = new WeiboPage(info.name, info.id, query, 0, this.host, listMode);
            this.host.weiboPage.setBounds4(this.host.bounds.left, this.host.bounds.top, this.host.bounds.width, this.host.bounds.height);
            ChatManager.putContact(info.name, this.host.weiboPage);
            this.host.weiboPage.load();
        } else if (label.equals("相册")) {
            closeAllMenus();
            TreeNode info = new TreeNode();
            info.name = selectedContact.name;
            info.id = selectedContact.photoId;
            info.history = new ChatHistory();
            info.signature = selectedContact.detail;
            // An album view is reused unless it has been closed.
            this.host.photoAlbum = ChatManager.getProfile(info.name);
            if (this.host.photoAlbum == null || this.host.photoAlbum.closed) {
                this.host.photoAlbum = new PhotoAlbumView(info.name, info.id, true, this.host, listMode);
                this.host.photoAlbum.setBounds4(this.host.bounds.left, this.host.bounds.top, this.host.bounds.width, this.host.bounds.height);
                ChatManager.putProfile(info.name, this.host.photoAlbum);
            }
            this.host.photoAlbum.loadList();
        } else if (label.equals("打开聊天窗口")) {
            closeAllMenus();
            SearchPage.openChat(selectedContact);
        } else if (label.equals("关注")) {
            closeAllMenus();
            drawToSurface();
            // Confirmation payloads are a command prefix followed by the contact, as
            // "NB_Del:<userId>-<name>" or "NB_GZ:<userId>-<name>".
            TT365.view.postEvent("TT_AskDia2", "NB_GZ:" + selectedContact.photoId + "-" + selectedContact.name);
        } else if (label.equals("拉黑")) {
            closeAllMenus();
            TT365.view.isReady2();
            TT365.view.postEvent("TT_AskDia2", "NB_Del:" + selectedContact.photoId + "-" + selectedContact.name);
        } else if (label.equals("加为TT好友")) {
            closeAllMenus();
            drawToSurface();
            // The friend request is prepared only when the contact is not already marked as a
            // friend. "x" stands in when no current user is available.
            if (selectedContact != null && !selectedContact.isFriend) {
                TreeNode self = TT365.currentUser();
                String selfName = self != null ? self.name : "x";
                TT365View.pendingFriendName = selectedContact.name;
                TT365View.pendingMessage = selfName;
                TT365.view.log("TT_AddFriend");
            }
        } else if (label.equals("从消息列表删除此人")) {
            closeAllMenus();
            drawToSurface();
            TT365.view.postEvent("TT_AskDia2", "NB_DelMsg:" + selectedContact.photoId + "-" + selectedContact.name);
        } else if (label.equals("修改显示名")) {
            closeAllMenus();
            drawToSurface();
            // This view becomes the input listener. The typed name is stored by the next tap in
            // setSize or by tick.
            TT365.inputListener = this;
            TT365.view.postEvent("TT_InputE", "Y" + InputIds.friendAlias);
            TT365.view.release();
        } else if (source == soundMenu) {
            soundMenu.dragging = false;
            // The last row opens the recording page for a custom sound. Any other row plays a
            // preview and is saved only when it differs from the current choice.
            if (index == soundMenu.labels.length - 1) {
                // 最后一项为自定义声音
                closeAllMenus();
                try {
                    TreeNode info = new TreeNode();
                    info.name = selectedContact.name;
                    info.history = new ChatHistory();
                    String name = selectedContact.name;
                    ChatHistory extra = info.history;
                    int size = ChatListView.textSize2;
                    VoiceRecordPage screen = new VoiceRecordPage(name, extra, size);
                    screen.setBounds(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight);
                    TT365View.setOverlay(screen, true);
                } catch (Throwable t) {}
            } else {
                if (selectedContact.syncState != index) {
                    selectedContact.syncState = (byte) index;
                    ChatHistory.playSoundEffect(index, false);
                    ChatHistory.saveSaySoundId(selectedContact.name, selectedContact.photoId, selectedContact, index);
                }
                drawToSurface();
            }
        } else if (source == messageMenu) {
            if (label.equals("聊天保存")) {
                // Toggles the save checkbox and stores 1 or 0 for this contact's chat history.
                messageMenu.checked[0] = !messageMenu.checked[0];
                int save = 1;
                if (!messageMenu.checked[0]) {
                    save = 0;
                }
                selectedContact.priority = (byte) save;
                ChatHistoryStore.writeChatHistory(selectedContact.photoId, (byte) save, false);
                drawToSurface();
            }
        } else if (source == iconMenu) {
            // For example, with mode 0 and toggle off, choosing "图标优先" sets the toggle, lifts the
            // mode to 2 and writes both values. "无图标" clears the toggle as well. Only the values
            // that changed are written, and the list repaints only if something changed.
            byte oldMode = selectedContact.uploadState;
            byte oldPriority = selectedContact.retries;
            if (label.equals("无图标")) {
                selectedContact.uploadState = 0;
                selectedContact.retries = 0;
                iconMenu.checked[3] = false;
            } else if (label.equals("有图标")) {
                selectedContact.uploadState = 1;
            } else if (label.equals("图标闪烁")) {
                selectedContact.uploadState = 2;
            } else if (label.equals("图标优先")) {
                iconMenu.checked[3] = !iconMenu.checked[3];
                if (iconMenu.checked[3]) {
                    selectedContact.retries = 1;
                    if (selectedContact.uploadState == 0) {
                        selectedContact.uploadState = 2;
                    }
                } else {
                    selectedContact.retries = 0;
                }
            }
            boolean modeChanged = false;
            boolean changed = true;
            if (oldMode != selectedContact.uploadState) {
                for (int i = 0; i < iconMenu.checked.length - 1; i++) {
                    iconMenu.checked[i] = false;
                }
                // The chosen mode becomes the only checked row among the first three. The toggle
                // row is left as it is.
                iconMenu.checked[selectedContact.uploadState] = true;
                MsgIconFile.writeMsgIconType(selectedContact.name, selectedContact.uploadState);
                modeChanged = true;
            }
            if (oldPriority != selectedContact.retries) {
                MsgIconFile.writeMsgIconCover(selectedContact.name, selectedContact.retries);
            } else {
                changed = modeChanged;
            }
            if (changed) {
                drawToSurface();
            }
        } else if (source == contactMenu) {
            if (brightnessBar.mode == 1) {
                // The index becomes the value (index + 1) * 2, so index 14 gives 30. It is applied
                // as brightness or contrast according to the popup's mode.
                brightnessBar.setBrightness((index + 1) * 2);
            } else if (brightnessBar.mode == 2) {
                brightnessBar.setContrast((index + 1) * 2);
            }
            contactMenu.dragging = false;
            drawToSurface();
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        try {
            // Any pending follow-up redraw is dropped, and every overlay is deactivated. drawList
            // then reactivates only those still visible and animated.
            cancelRedrawTimer();
            if (drawablePool != null) {
                try {
                    for (int i = 0; i < drawablePool.size; i++) {
                        Piece overlay = ViewPool.get(drawablePool, i);
                        if (overlay != null) {
                            overlay.active = false;
                        }
                    }
                } catch (Throwable t) {}
            }
            usedPoolCount = 0;
            if (needsReload) {
                loadContacts();
            }
            if (layoutDirty) {
                updateLayout();
            }
            if (backgroundDrawable == null || backgroundDirty) {
                // After reset2 the background is not reloaded. When it is reloaded, saveTheme runs
                // so the current choice is stored.
                if (!destroyed) {
                    // 重新加载背景图片
                    backgroundDirty = false;
                    BitmapHolder.recycle(backgroundDrawable);
                    backgroundDrawable = null;
                    if (customBackgroundName == null) {
                        if (backgroundIndex >= 0 && backgroundIndex <= TT365.backgroundFiles.length - 1) {
                            backgroundDrawable = new BitmapHolder();
                            BitmapHolder.loadFromAssets(backgroundDrawable, TT365.view.getResources().getAssets(),
                                    "images/backgrounds/" + TT365.backgroundFiles[backgroundIndex], 1);
                        }
                    } else {
                        File file = new File(TT365.customBackgroundDir, customBackgroundName);
                        if (file.exists()) {
                            backgroundDrawable = new BitmapHolder();
                            BitmapHolder.loadFromFile(backgroundDrawable, file, 1);
                        }
                    }
                    // A holder whose bitmap failed to decode is discarded, so drawList falls back
                    // to the white background.
                    if (backgroundDrawable != null && backgroundDrawable.bitmap == null) {
                        BitmapHolder.recycle(backgroundDrawable);
                        backgroundDrawable = null;
                    }
                    saveTheme();
                }
                if (backgroundDrawable != null) {
                    TT365.view.stage = 0;
                }
            }
            canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            drawList(canvas);
            // Menus are drawn in a fixed order, so the value list and the brightness popup appear
            // above the background menu.
            if (friendMenu != null && friendMenu.dragging) {
                friendMenu.draw(canvas);
            }
            if (messageMenu != null && messageMenu.dragging) {
                messageMenu.draw(canvas);
            }
            if (soundMenu != null && soundMenu.dragging) {
                soundMenu.draw(canvas);
            }
            if (iconMenu != null && iconMenu.dragging) {
                iconMenu.draw(canvas);
            }
            if (backgroundMenu != null && backgroundMenu.dragging) {
                backgroundMenu.draw(canvas);
            }
            if (brightnessBar != null && brightnessBar.pressed) {
                brightnessBar.draw(canvas);
            }
            if (contactMenu != null && contactMenu.dragging) {
                contactMenu.draw(canvas);
            }
            // While animated avatars are visible, another redraw is scheduled every 80 ms.
            if (usedPoolCount > 0) {
                scheduleRedraw();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void onItemAction(Layout event, int unused) {
        // Moves by the scroller's delta and clamps. With viewport 400 and content 728, an offset
        // of -400 would leave 800 px above the bottom, so it is clamped to -328.
        int delta = event.height;
        if (delta != 0) {
            int offset = delta + scrollOffset15;
            if (offset > 0) {
                offset = 0;
            } else if (viewport.height - offset > contentHeight) {
                offset = viewport.height - contentHeight;
            }
            if (scrollOffset15 != offset) {
                scrollOffset15 = offset;
                drawToSurface();
            }
        }
    }

    // 选定自定义背景图片后复制到背景目录，重名时追加序号
    @Override
    public final void onFileReady(String fileName, File file) {
        if (file.exists()) {
            File target = new File(TT365.customBackgroundDir, fileName);
            File destination;
            if (target.exists()) {
                try {
                    // The name is split at the first dot. "bg.jpg" becomes "bg_2.jpg", then
                    // "bg_3.jpg", and so on until the name is free; "a.b.jpg" becomes "a_2.b.jpg".
                    int dot = fileName.indexOf(".");
                    String extension;
                    String baseName;
                    if (dot != -1) {
                        extension = fileName.substring(dot + 1);
                        baseName = fileName.substring(0, dot);
                    } else {
                        extension = "";
                        baseName = fileName;
                    }
                    int suffix = 2;
                    String candidate;
                    while (true) {
                        candidate = new StringBuilder(String.valueOf(baseName)).append("_").append(suffix).toString();
                        if (!extension.equals("")) {
                            candidate = new StringBuilder(String.valueOf(candidate)).append(".").append(extension).toString();
                        }
                        destination = new File(TT365.customBackgroundDir, candidate);
                        if (!destination.exists()) {
                            break;
                        }
                        suffix++;
                    }
                    fileName = candidate;
                } catch (Throwable t) {
                    destination = target;
                }
            } else {
                destination = target;
            }
            // If the copy fails, the method returns before the source is deleted or any setting
            // changes.
            try {
                destination.createNewFile();
                FileUtil.copyFile(file, destination);
            } catch (Throwable t) {
                t.printStackTrace();
                return;
            }
            try {
                file.delete();
            } catch (Throwable t) {}
            // The new image becomes the background with no brightness adjustment. backgroundDirty
            // makes the next draw load it, and the custom row becomes the focused row.
            customBackgroundName = fileName;
            backgroundMode = 0;
            backgroundLevel = 0;
            skipBackgroundRefresh = false;
            backgroundDirty = true;
            if (backgroundMenu != null && backgroundMenu.focusedRow != TT365.backgroundNames.length + 1) {
                backgroundMenu.focusedRow = TT365.backgroundNames.length + 1;
            }
            if (brightnessBar != null && brightnessBar.pressed) {
                brightnessBar.pressed = false;
            }
            TT365.view.stage = 0;
            TT365.view.isReady2();
        }
    }

    @Override
    public final void setEnabled(boolean focused) {}

    // 输入完成，保存显示名
    @Override
    public final void tick() {
        boolean saved = false;
        // Does the same save as the input branch of setSize, for the case where the input
        // completes without a tap.
        if (TT365.inputDialogCount > 0) {
            String text = TT365.inputField.getText().toString();
            if (text == null) {
                text = "";
            }
            selectedContact.path = text;
            TreeNode info = new TreeNode();
            info.type = 1;
            info.name = selectedContact.name;
            info.id = selectedContact.photoId;
            ShowNameStore.saveShowName(info, text);
            TT365.inputListener = null;
            TT365.view.postEvent("TT_InputE", "N");
            saved = true;
        }
        if (saved) {
            TT365.view.isReady2();
        }
    }

    @Override
    public final void setPosition(int x, int y) {
        try {
            // Moves are ignored while the header button is pressed or after a press that only
            // closed menus.
            if (!backgroundTab.disabled && !swallowNextTouch) {
                if (soundMenu != null && soundMenu.dragging && soundMenu.touching) {
                    soundMenu.onDrag(x, y);
                } else if (iconMenu != null && iconMenu.dragging && iconMenu.touching) {
                    iconMenu.onDrag(x, y);
                } else if (contactMenu != null && contactMenu.dragging && contactMenu.touching) {
                    contactMenu.onDrag(x, y);
                } else if (brightnessBar != null && brightnessBar.pressed && brightnessBar.dragging) {
                    BrightnessPopup.warmUp();
                } else if (messageMenu != null && messageMenu.dragging && messageMenu.touching) {
                    messageMenu.onDrag(x, y);
                } else if (friendMenu != null && friendMenu.dragging && friendMenu.touching) {
                    friendMenu.onDrag(x, y);
                } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.touching) {
                    backgroundMenu.onDrag(x, y);
                } else if (contentHeight > viewport.height && scrolling) {
                    // Scrolling starts only once the finger has moved at least one line height
                    // vertically. That cancels the long press.
                    if (!dragging) {
                        // 移动距离超过一行高度才开始拖动
                        int distance = y > this.lastY ? y - this.lastY : this.lastY - y;
                        if (distance < ChatLayout.lineHeight) {
                            return;
                        }
                        cancelLongPressTimer();
                        dragging = true;
                    }
                    lastX = x;
                    this.lastY = y;
                    // Move points carry flags 1 and the milliseconds since the press, which lets
                    // the scroller follow the drag.
                    Layout event = new Layout();
                    event.flags = 1;
                    event.left = x;
                    event.top = y;
                    event.index = (int) (System.currentTimeMillis() - pressTime);
                    TT365.scroller.addPoint(event);
                    flinging = false;
                }
            }
        } catch (Throwable t) {}
    }

    @Override
    public final void setVisible(boolean visible) {}

    public final void scheduleRedraw() {
        // Only one redraw timer is pending at a time, and none is started after reset2.
        if (!destroyed && redrawTimer == null) {
            redrawTimer = new Timer();
            redrawTask = new ChatListCheckPendingTask(this);
            redrawTimer.schedule(redrawTask, 80L);
        }
    }

    @Override
    public final void setScroll(int x, int y) {
        try {
            touchActive = false;
            cancelLongPressTimer();
            // Releasing the header button opens the background menu, but only when the release is
            // still inside the button.
            if (backgroundTab.disabled) {
                backgroundTab.disabled = false;
                backgroundTab.drawToSurface();
                if (backgroundTab.containsPoint(x, y)) {
                    // 点击标题栏的“背景”按钮，弹出背景菜单
                    int top = viewport.top + headerHeight + 1;
                    closeAllMenus();
                    // Row n+3 is the text colour swatch and row n+4 the signature swatch; they are
                    // refreshed from the current colours before showing.
                    int colorRow = TT365.backgroundNames.length + 1 + 1 + 1;
                    backgroundMenu.itemColors[colorRow] = textColor;
                    backgroundMenu.itemColors[colorRow + 1] = nameColor;
                    if (customBackgroundName != null) {
                        backgroundMenu.focusedRow = TT365.backgroundNames.length + 1;
                    } else {
                        backgroundMenu.focusedRow = backgroundIndex + 1;
                    }
                    if (backgroundMenu.focusedRow < 0) {
                        backgroundMenu.focusedRow = 0;
                    }
                    int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
                    backgroundMenu.setRowHeight(rowHeight);
                    int menuHeight = rowHeight * backgroundMenu.labels.length + 5;
                    int menuWidth = 130;
                    Paint menuPaint = ChatLayout.paintBelow1;
                    for (int i = 0; i < backgroundMenu.labels.length; i++) {
                        // The background menu reserves three line heights beside each label for
                        // its swatch and arrow, against two in the other menus.
                        int itemWidth = ChatLayout.lineHeight * 3 + (int) menuPaint.measureText(backgroundMenu.labels[i]);
                        if (menuWidth < itemWidth) {
                            menuWidth = itemWidth;
                        }
                    }
                    int left = screenWidth - x - menuWidth < 70 ? screenWidth - menuWidth - 70 : x;
                    placeMenu(backgroundMenu, left, top - menuHeight / 5, menuWidth, menuHeight);
                    backgroundMenu.dragging = true;
                    drawToSurface();
                    return;
                }
            } else if (swallowNextTouch) {
                swallowNextTouch = false;
            } else if (soundMenu != null && soundMenu.dragging && soundMenu.touching) {
                soundMenu.onRelease(x, y);
            } else if (iconMenu != null && iconMenu.dragging && iconMenu.touching) {
                iconMenu.onRelease(x, y);
            } else if (contactMenu != null && contactMenu.dragging && contactMenu.touching) {
                contactMenu.onRelease(x, y);
            } else if (brightnessBar != null && brightnessBar.pressed && brightnessBar.dragging) {
                brightnessBar.onTouchUp(x, y);
            } else if (messageMenu != null && messageMenu.dragging && messageMenu.touching) {
                messageMenu.onRelease(x, y);
            } else if (friendMenu != null && friendMenu.dragging && friendMenu.touching) {
                friendMenu.onRelease(x, y);
            } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.touching) {
                backgroundMenu.onRelease(x, y);
            } else if (scrolling && dragging) {
                scrolling = false;
                dragging = false;
                Layout event = new Layout();
                event.flags = 2;
                event.left = x;
                event.top = y;
                event.index = (int) (System.currentTimeMillis() - pressTime);
                TT365.scroller.addPoint(event);
                longPressContact = null;
                drawToSurface();
            } else {
                scrolling = false;
                dragging = false;
                // A release without a drag is a tap. On the avatar square it opens the contact
                // menu; anywhere else in the row it opens the chat.
                if (longPressContact != null) {
                    // 点击头像弹出操作菜单，点击其他位置打开聊天
                    if (x >= longPressContact.extras.left && x < longPressContact.extras.left + avatarSize
                            && y >= longPressContact.extras.top && y < longPressContact.extras.top + avatarSize) {
                        selectedContact = longPressContact;
                        showFriendMenu(x, y);
                    } else {
                        closeAllMenus();
                        SearchPage.openChat(longPressContact);
                    }
                    longPressContact = null;
                    drawToSurface();
                }
            }
        } catch (Throwable t) {}
    }

    @Override
    public final int getValue() {
        return colorTarget == 0 ? textColor.getArgb() : nameColor.getArgb();
    }

    @Override
    public final void reset2() {
        // destroyed stops new timers and background reloads. The shared contacts are released and
        // cleared for every view that uses them.
        destroyed = true;
        cancelRedrawTimer();
        cancelLongPressTimer();
        if (backgroundDrawable != null) {
            BitmapHolder.recycle(backgroundDrawable);
            backgroundDrawable = null;
        }
        ArrayList list = ChatListView.contacts;
        try {
            if (list != null) synchronized (list) {
                for (int i = 0; i < ChatListView.contacts.size(); i++) {
                    PhotoInfo contact = (PhotoInfo) ChatListView.contacts.get(i);
                    if (contact != null) {
                        FrameCursor.release(contact.thumbnail);
                    }
                }
                ChatListView.contacts.clear();
            }
        } catch (Throwable t) {}
    }

    @Override
    public final boolean isPlaying() {
        return false;
    }

    // 锁定画布直接重绘列表区域
    @Override
    public final void drawToSurface() {
        try {
            // Drawing happens only once the surface frame counter reaches minFrames or maxFrames.
            // Before stage 3 the surface is asked to handle it instead of this view locking the
            // canvas.
            if (TT365.surface != null && (TT365.surface.frameCounter >= TT365.surface.minFrames || TT365.surface.frameCounter >= TT365.surface.maxFrames)) {
                if (TT365.surface.stage < 3) {
                    TT365.surface.isReady2();
                } else {
                    Canvas canvas = null;
                    boolean locked = false;
                    try {
                        // Only the viewport rectangle is locked, and the canvas is posted only if
                        // the lock succeeded.
                        canvas = TT365.surface.holder.lockCanvas(new Rect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height));
                        if (canvas != null) {
                            locked = true;
                            draw(canvas);
                        }
                    } catch (Throwable t) {}
                    if (locked) {
                        try {
                            TT365.surface.holder.unlockCanvasAndPost(canvas);
                        } catch (Throwable t) {}
                    }
                }
            }
        } catch (Throwable t) {}
    }

    @Override
    public final boolean isFinished() {
        return false;
    }

    @Override
    public final void onOptionSelected(int mode, int level) {
        // Stores the adjustment chosen in the brightness popup, saves it and asks the view to
        // redraw with the new background filter.
        ChatListView.backgroundMode = mode;
        ChatListView.backgroundLevel = level;
        skipBackgroundRefresh = false;
        saveTheme();
        TT365.view.stage = 0;
        TT365.view.isReady2();
    }

    @Override
    public final boolean isReady() {
        // True only when the host page is selected, its tab 2 is active and it has no overlay.
        return TT365View.isSelectedListener(host) && host.activeTab == 2 && !host.hasOverlay();
    }

    @Override
    public final void release() {}

    // 显示亮度数值菜单
    @Override
    public final void onValueSelected(int x, int y) {
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        contactMenu.setRowHeight(rowHeight);
        int menuHeight = rowHeight * contactMenu.labels.length + 5;
        int menuWidth = 70;
        Paint menuPaint = ChatLayout.paintBelow1;
        for (int i = 0; i < contactMenu.labels.length; i++) {
            int itemWidth = ChatLayout.lineHeight * 2 + (int) menuPaint.measureText(contactMenu.labels[i]);
            if (menuWidth < itemWidth) {
                menuWidth = itemWidth;
            }
        }
        // The list opens at the touch point but shifts left if it would reach the screen's right
        // edge.
        int left = screenWidth - x - menuWidth <= 0 ? screenWidth - menuWidth - 1 : x;
        placeMenu(contactMenu, left, y - menuHeight / 5, menuWidth, menuHeight);
        contactMenu.dragging = true;
        drawToSurface();
    }

    @Override
    public final com.tt365.util.Frame getController() {
        return viewport;
    }

    /**
     * Drops every thumbnail. drawList reloads them as rows become visible.
     */
    public final void releaseAvatars() {
        try {
            for (int i = 0; i < contacts.size(); i++) {
                PhotoInfo contact = (PhotoInfo) contacts.get(i);
                FrameCursor.release(contact.thumbnail);
                contact.thumbnail = null;
            }
        } catch (Throwable t) {}
    }

    // 长按超过 1 秒时弹出联系人菜单
    public final void checkLongPress() {
        // Fires once per press, only while the finger is still down, no dialog is showing and at
        // least a second has passed since touch-down. It opens the contact menu at the original
        // touch point.
        if (!longPressFired && touchActive && TT365.dialogState == 0 && System.currentTimeMillis() - pressStartTime >= 1000L) {
            longPressFired = true;
            if (longPressContact != null) {
                selectedContact = longPressContact;
                showFriendMenu(touchX, touchY);
                longPressContact = null;
                drawToSurface();
            }
        }
    }
}
