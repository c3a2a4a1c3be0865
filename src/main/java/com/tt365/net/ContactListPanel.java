/*
 * Shows a scrollable list of nearby contacts inside a host SearchPage, plus popup menus for
 * per-contact actions and for the list's background image and colours. The constructor loads
 * contacts from files in TT365.contactDir into the static contactList. drawContacts paints that
 * list row by row and stores each row's rectangle in the contact's extras, and the press, move and
 * release handlers (setSize, setPosition, setScroll) hit-test against those rectangles. A touch
 * goes first to an open popup that contains it, otherwise to scrolling through TT365.scroller, and
 * a press held for a second opens the contact menu from a timer. Menu picks return through
 * onItemClick; the background choice is saved with ThemeStore under 'NearByGZ', and all menus and
 * colours are static, shared by every instance.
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
import java.util.ArrayList;
import java.util.Timer;

/**
 * The many interfaces let the panel be the listener of its own popups (each is given listener =
 * this), the FileCallback for picking a custom background, TT365View.colorSource for the colour
 * rows and TT365.keyboardCallback while a display name is edited.
 */
public final class ContactListPanel extends ChatLayout implements FileCallback, LayoutPanel, Tickable, MenuListener, ItemClickListener, ValueHolder, ListActionListener {
    /**
     * Chooses between the two row layouts in drawContacts. When true, as the static block sets it,
     * the type and status icons are stacked in one column and the distance is right-aligned. When
     * false, everything runs in one line.
     */
    public static boolean useNewLayout;
    /**
     * When set, a contact's non-empty url string is drawn as a signature: on a second line in the
     * new layout, appended after ' -- ' in the old one.
     */
    public static boolean showSignature;
    public static ColorMatrixColorFilter greyFilter;
    /**
     * The popups are shared by all panels. Their dragging flag serves as the open flag: draw
     * paints a menu only while it is set, and dismissMenus clears it.
     */
    public static ScrollableList friendMenu;
    public static ScrollableList messageMenu;
    public static ScrollableList soundMenu;
    public static ScrollableList iconMenu;
    /**
     * The contact that the friend menu and its submenus act on. It is set from hoveredContact on a
     * tap on the avatar or on a long press, just before showContactMenu.
     */
    public static PhotoInfo selectedContact;
    /**
     * Index into TT365.argsList of the chosen built-in background, or -1 when none is chosen.
     * customBackgroundName takes precedence whenever it is set.
     */
    public static int backgroundIndex;
    /**
     * File name, inside TT365.backgroundDir, of a background the user picked; null when a built-in
     * or plain background is used.
     */
    public static String customBackgroundName;
    public static BitmapHolder backgroundImage;
    /**
     * Makes the next draw drop and reload backgroundImage, then save the choice.
     */
    public static boolean backgroundDirty;
    /**
     * Adjustment for the background image: with mode 1 drawContacts brightens the image by
     * backgroundValue percent, with any other non-zero mode it darkens it, and mode 0 or value 0
     * leaves it as is.
     */
    public static int backgroundMode;
    public static int backgroundValue;
    public static ScrollableList backgroundMenu;
    public static BrightnessPopup brightnessPanel;
    public static ScrollableList contextMenu;
    /**
     * Passed unchanged to VoiceRecordPage when the last row of the sound menu is chosen.
     */
    public static int messageType;
    public static boolean pendingSave;
    public static boolean pendingReload;
    /**
     * Colours of the name text and of the distance and signature text. They are shown as swatches
     * in backgroundMenu and saved by saveBackground.
     */
    public static ArgbColor textColor;
    public static ArgbColor signColor;
    /**
     * Which colour the colour rows edit: 0 for textColor, any other value for signColor. getValue
     * and setValue read it.
     */
    public static int colorTarget;
    /**
     * When set, the next saveBackground call only clears it and writes nothing; every place that
     * changes the background clears it before saving.
     */
    public static boolean skipNextSave;
    /**
     * Raw list of PhotoInfo shared by all instances. Additions, removals, the draw loop and the
     * press hit-test lock on the list object itself.
     */
    public static ArrayList contactList;
    public int panelIndex;
    /**
     * Panel rectangle set by setBounds4; popup placement, clipping and the scroll range are all
     * computed from it.
     */
    public com.tt365.util.Frame bounds;
    /**
     * Copy of bounds whose height excludes the host's bottom bar; it is given as the clip to the
     * pooled pieces that animate avatars.
     */
    public com.tt365.util.Frame contentBounds;
    public SearchPage host;
    public boolean layoutDirty;
    public int scrollState;
    /**
     * Vertical scroll offset, added to every y position. onItemAction keeps it at most 0, so the
     * content only moves up.
     */
    public int scrollOffset;
    /**
     * Press point inside a row. It decides whether the pressed row is highlighted as an avatar
     * press, and it is where a long press opens the menu.
     */
    public int touchX;
    public int touchY;
    public boolean hasTouch;
    /**
     * Point of the press; a move must leave it by lineHeight before it counts as a drag.
     */
    public int lastTouchX;
    public int lastTouchY;
    /**
     * Set when a press reaches the list rather than a popup. It lets moves feed the scroller and
     * lets the scrollbar be drawn.
     */
    public boolean scrolling;
    /**
     * Set once the finger has moved far enough; from then on a release ends the scroll instead of
     * tapping a row.
     */
    public boolean dragStarted;
    public int lastDragDelta;
    public int pressed;
    public long pressTime;
    /**
     * Total content height from updateLayout; the scroll clamp and the scrollbar length are
     * derived from it.
     */
    public int maxScroll;
    /**
     * Height of the strip at the top of the list that holds backgroundButton; rows start below it.
     */
    public int headerHeight;
    public int contentWidth;
    /**
     * Widest row extent found during the last draw, copied into contentWidth at the end of
     * drawContacts.
     */
    public int widestRow;
    /**
     * Row metrics. These constructor values are replaced by updateLayout, which derives them from
     * lineHeight and SearchPage.listIconSize.
     */
    public int rowHeight;
    public int avatarMargin;
    public int iconGap;
    public int textGap;
    public int rowPadding;
    /**
     * Header button. Its disabled flag doubles as the pressed state between a press (setSize) and
     * the release (setScroll), which opens backgroundMenu.
     */
    public CellView backgroundButton;
    /**
     * Row under the current press, found in setSize from the rectangles drawContacts stored. It is
     * cleared on release or when a long press fires.
     */
    public PhotoInfo hoveredContact;
    /**
     * Holds what TT365.scroller.beginSession returned; it is cleared once a drag point is sent.
     */
    public boolean pendingFlag;
    /**
     * Set by reset2. It blocks new timers and background reloads afterwards.
     */
    public boolean destroyed;
    public boolean menuTouched;
    /**
     * Set when a press only closed open popups, so the move and release of that touch are
     * swallowed.
     */
    public boolean menuDismissed;
    /**
     * True from press to release; checkLongPress does nothing while it is false.
     */
    public boolean touchActive;
    /**
     * Pool of Piece objects reused for animated avatars. iconCacheUsed counts how many slots the
     * current draw has handed out.
     */
    public ViewPool imageCache;
    public int iconCacheUsed;
    /**
     * One-shot timer that redraws the panel 80 ms after a draw that showed animated avatars.
     */
    public Timer redrawTimer;
    public ContactListRefreshTask redrawTask;
    /**
     * One-shot timer started on a press over a row; after 1000 ms its task leads to
     * checkLongPress.
     */
    public Timer longPressTimer;
    public ContactListCheckPendingTask longPressTask;
    public long touchStartTime;
    /**
     * Makes sure that one held press opens the menu at most once.
     */
    public boolean longPressFired;

    /**
     * Reads the saved background and colours, builds every shared popup, lays the panel out and
     * finally loads contacts from disk. Since the popups and colours are static, constructing
     * another panel rebuilds them for all panels. Each stage has its own catch, so a failure in
     * one stage does not stop the later ones.
     */
    public ContactListPanel(SearchPage host, int idx) {
        panelIndex = 0;
        bounds = new com.tt365.util.Frame();
        contentBounds = new com.tt365.util.Frame();
        this.host = null;
        layoutDirty = true;
        scrollState = 0;
        scrollOffset = 0;
        touchX = -1;
        touchY = -1;
        hasTouch = false;
        lastTouchX = 0;
        lastTouchY = 0;
        scrolling = false;
        dragStarted = false;
        lastDragDelta = 0;
        pressed = 0;
        pressTime = 0L;
        maxScroll = 0;
        headerHeight = 45;
        contentWidth = 0;
        widestRow = 0;
        rowHeight = 50;
        avatarMargin = 5;
        iconGap = 5;
        textGap = 5;
        rowPadding = 10;
        backgroundButton = new CellView("背景", 0);
        hoveredContact = null;
        pendingFlag = false;
        destroyed = false;
        menuTouched = false;
        menuDismissed = false;
        touchActive = false;
        imageCache = null;
        iconCacheUsed = 0;
        redrawTimer = null;
        redrawTask = null;
        longPressTimer = null;
        longPressTask = null;
        touchStartTime = 0L;
        longPressFired = false;
        this.host = host;
        panelIndex = idx;
        try {
            // The stored value has two forms. A string starting with a newline holds only the two
            // colours as decimal ints, which is the form saveBackground writes when no image is
            // chosen. Any other value names a background whose theme is read with readTheme.
            String bgValue = ThemeStore.readBackground("NearByGZ");
            if (bgValue != null) {
                if (bgValue.startsWith("\n")) {
                    // Example: for "\n100\n200\n", i1 is the second newline and i2 the third, so
                    // textColor is built from 100 and signColor from 200. A value without the
                    // third newline is skipped and the static defaults stay.
                    int i1 = bgValue.indexOf('\n', 1);
                    int i2;
                    if (i1 != -1 && (i2 = bgValue.indexOf('\n', i1 + 1)) != -1) {
                        int color1 = Integer.parseInt(bgValue.substring(1, i1));
                        textColor = new ArgbColor(color1, false);
                        int color2 = Integer.parseInt(bgValue.substring(i1 + 1, i2));
                        signColor = new ArgbColor(color2, false);
                    }
                } else {
                    // The theme holds mode, value, text colour and signature colour in that order.
                    // With fewer than four entries everything keeps its default.
                    int[] colors = ThemeStore.readTheme("NearByGZ", bgValue);
                    if (colors != null && colors.length > 3) {
                        backgroundMode = colors[0];
                        backgroundValue = colors[1];
                        textColor = new ArgbColor(colors[2], false);
                        signColor = new ArgbColor(colors[3], false);
                        int idx2 = -1;
                        // A name listed in TT365.argsList selects that built-in background by its
                        // index; any other name is treated as a custom file in the background
                        // directory.
                        for (int k = 0; k < TT365.argsList.length; ++k) {
                            if (bgValue.equals(TT365.argsList[k])) {
                                idx2 = k;
                                break;
                            }
                        }
                        if (idx2 == -1) {
                            customBackgroundName = bgValue;
                        } else {
                            backgroundIndex = idx2;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            // Value picker for the brightness popup: 50 rows labelled "2", "4", up to "100".
            // onItemClick turns row index i back into (i + 1) * 2.
            contextMenu = new ScrollableList(1, lineHeight, panelIndex);
            String[] labels = new String[50];
            boolean[] flags = new boolean[50];
            for (int i = 1; i <= 50; ++i) {
                labels[i - 1] = "" + (i * 2);
                flags[i - 1] = false;
            }
            contextMenu.labels = labels;
            contextMenu.checked = flags;
            contextMenu.listener = this;
            contextMenu.dragging = false;
            brightnessPanel = new BrightnessPopup(true, panelIndex);
            brightnessPanel.listener = this;
            brightnessPanel.pressed = false;
            backgroundMenu = new ScrollableList(1, lineHeight, panelIndex);
            // backgroundMenu layout for n built-in backgrounds: row 0 is the plain background,
            // rows 1..n the images, then custom image, brightness, text colour, signature colour
            // and cancel, n + 6 rows in all. onItemClick and setScroll depend on these positions;
            // with n = 3 the colour rows are 6 and 7.
            int bgCount = TT365.backgroundNames.length + 6;
            String[] bgLabels = new String[bgCount];
            BitmapHolder[] bgBitmaps = new BitmapHolder[bgCount];
            ArgbColor[] bgColors = new ArgbColor[bgCount];
            for (int i = 0; i < bgCount; ++i) {
                bgBitmaps[i] = null;
                bgColors[i] = null;
            }
            bgLabels[0] = "默认白色背景";
            for (int i = 0; i < TT365.backgroundNames.length; ++i) {
                bgLabels[i + 1] = TT365.backgroundNames[i];
            }
            int bgIdx = TT365.backgroundNames.length + 1;
            bgLabels[bgIdx] = "自定义背景";
            ++bgIdx;
            bgLabels[bgIdx] = "背景亮度调整";
            ++bgIdx;
            bgLabels[bgIdx] = "前景文字颜色";
            // The two colour rows show a swatch made of headerIcon and the current colour;
            // setScroll and onItemClick refresh these swatches when the colours change.
            bgBitmaps[bgIdx] = ScrollableList.headerIcon;
            bgColors[bgIdx] = textColor;
            ++bgIdx;
            bgLabels[bgIdx] = "好友签名颜色";
            bgBitmaps[bgIdx] = ScrollableList.headerIcon;
            bgColors[bgIdx] = signColor;
            ++bgIdx;
            bgLabels[bgIdx] = "    取消";
            backgroundMenu.labels = bgLabels;
            backgroundMenu.itemIcons = bgBitmaps;
            backgroundMenu.itemColors = bgColors;
            // Highlights the current choice: the custom row when a custom file is set, otherwise
            // backgroundIndex + 1, which gives row 0 when backgroundIndex is -1.
            if (customBackgroundName != null) {
                backgroundMenu.hoverRow = TT365.backgroundNames.length + 1;
            } else {
                backgroundMenu.hoverRow = backgroundIndex + 1;
            }
            if (backgroundMenu.hoverRow < 0) {
                backgroundMenu.hoverRow = 0;
            }
            backgroundMenu.listener = this;
            backgroundMenu.dragging = false;
            // Sound choices. The chosen row index is stored as the contact's syncState, and the
            // last row opens the recorder instead.
            soundMenu = new ScrollableList(1, lineHeight, panelIndex);
            String[] soundLabels = {"无声", "默认声", "狗叫声", "牛叫声", "狼叫声", "敲钟声", "自定义"};
            soundMenu.labels = soundLabels;
            soundMenu.listener = this;
            soundMenu.dragging = false;
            // The first three rows are exclusive and map to the contact's uploadState; the last
            // row is an independent toggle stored in retries.
            iconMenu = new ScrollableList(0, lineHeight, panelIndex);
            String[] iconLabels = {"无图标", "有图标", "图标闪烁", "图标优先"};
            boolean[] iconFlags = new boolean[iconLabels.length];
            for (int i = 0; i < iconFlags.length; ++i) {
                iconFlags[i] = false;
            }
            iconMenu.labels = iconLabels;
            iconMenu.checked = iconFlags;
            iconMenu.listener = this;
            iconMenu.dragging = false;
            // Row 0 toggles chat saving and is checked by default. Rows 1 and 2 carry arrows
            // because they open the icon and sound submenus.
            messageMenu = new ScrollableList(0, lineHeight, panelIndex);
            String[] msgLabels = {"聊天保存", "消息图标", "消息声音"};
            messageMenu.labels = msgLabels;
            boolean[] msgFlags = new boolean[msgLabels.length];
            for (int i = 0; i < msgFlags.length; ++i) {
                msgFlags[i] = false;
            }
            msgFlags[0] = true;
            messageMenu.checked = msgFlags;
            boolean[] msgArrows = new boolean[msgLabels.length];
            for (int i = 0; i < msgArrows.length; ++i) {
                msgArrows[i] = true;
            }
            msgArrows[0] = false;
            messageMenu.hasArrow = msgArrows;
            messageMenu.listener = this;
            messageMenu.dragging = false;
            // Initial labels only. showContactMenu rebuilds them for each contact and keeps '设置'
            // last, with the only arrow.
            friendMenu = new ScrollableList(0, lineHeight, panelIndex);
            String[] friendLabels = {"打开聊天窗口", "取消关注", "加为TT好友", "修改显示名", "微博", "相册", "资料", "设置"};
            friendMenu.labels = friendLabels;
            boolean[] friendArrows = new boolean[friendLabels.length];
            for (int i = 0; i < friendArrows.length; ++i) {
                friendArrows[i] = false;
            }
            friendArrows[7] = true;
            friendMenu.hasArrow = friendArrows;
            friendMenu.listener = this;
            friendMenu.dragging = false;
            // Runs after host is assigned above, since updateLayout reads host.bottomBarHeight.
            updateLayout();
        } catch (Throwable ignored) {
        }
        // Load the locally stored contacts: each file is named "<uid>.<ext>" and holds the contact name
        File[] files;
        // A null listing leaves the list empty. Loading is the constructor's last step, so
        // returning early skips nothing else.
        try {
            files = TT365.contactDir.listFiles();
            if (files == null) {
                return;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }
        try {
            for (int j = 0; j < files.length; ++j) {
                if (!files[j].isFile()) {
                    continue;
                }
                String fileName = files[j].getName();
                // Files are expected to be named "<uid>.<ext>". No dot, a part before the last dot
                // that is not a number of at least 1, or fewer than 3 bytes all get the file
                // deleted. For example "12345.txt" yields uid 12345, while "abc.txt" leaves uid at
                // 0 and is deleted.
                int dot = fileName.lastIndexOf(".");
                if (dot == -1) {
                    try {
                        files[j].delete();
                    } catch (Throwable ignored) {
                    }
                    continue;
                }
                String nameWithoutExt = fileName.substring(0, dot);
                long uid = 0L;
                try {
                    uid = Long.parseLong(nameWithoutExt);
                } catch (Throwable ignored) {
                }
                if (uid < 1L) {
                    try {
                        files[j].delete();
                    } catch (Throwable ignored) {
                    }
                    continue;
                }
                int fileSize = (int) files[j].length();
                if (fileSize < 3) {
                    try {
                        files[j].delete();
                    } catch (Throwable ignored) {
                    }
                    continue;
                }
                // Only the first 2048 bytes are read, and the name is decoded from the start of
                // that buffer; a read or decode failure gives an empty name.
                if (fileSize > 2048) {
                    fileSize = 2048;
                }
                byte[] buf = new byte[fileSize];
                FileInputStream fis = null;
                String name;
                try {
                    fis = new FileInputStream(files[j]);
                    fis.read(buf);
                    name = ByteCodec.decodeUtf8Prefixed(buf, 0, new int[1]);
                } catch (Throwable t) {
                    name = "";
                }
                // syncAndClose is reached after both a successful and a failed read; fis may still
                // be null if opening the stream failed.
                FileUtil.syncAndClose(fis);
                // A name already in TT365's root tree, or one marked deleted in SearchPage, is
                // skipped but its file is kept. An empty name falls through and deletes the file.
                if (name != null && !name.equals("")) {
                    if (TT365.findItemInRoot(name) == null && !SearchPage.isDeleted(name)) {
                        PhotoInfo photoInfo = new PhotoInfo();
                        photoInfo.name = name;
                        photoInfo.photoId = uid;
                        TreeNode treeNode = new TreeNode();
                        treeNode.type = 1;
                        treeNode.name = name;
                        treeNode.id = uid;
                        // The display name is looked up in ShowNameStore with a type-1 TreeNode
                        // built from the name and uid, the same shape that setSize and tick use
                        // when saving it.
                        photoInfo.path = ShowNameStore.getShowName(treeNode);
                        addContact(photoInfo);
                    }
                    continue;
                }
                try {
                    files[j].delete();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Closes every open popup and reports whether any was open, so that setSize can treat the
     * press as a dismissal only. The four list menus (friend, message, sound, icon) also have
     * their focused row reset to -1.
     */
    private static boolean dismissMenus() {
        boolean dismissed = false;
        if (friendMenu != null && friendMenu.dragging) {
            friendMenu.focusedRow = -1;
            friendMenu.dragging = false;
            dismissed = true;
        }
        if (messageMenu != null && messageMenu.dragging) {
            messageMenu.focusedRow = -1;
            messageMenu.dragging = false;
            dismissed = true;
        }
        if (soundMenu != null && soundMenu.dragging) {
            soundMenu.focusedRow = -1;
            soundMenu.dragging = false;
            dismissed = true;
        }
        if (iconMenu != null && iconMenu.dragging) {
            iconMenu.focusedRow = -1;
            iconMenu.dragging = false;
            dismissed = true;
        }
        if (backgroundMenu != null && backgroundMenu.dragging) {
            backgroundMenu.dragging = false;
            dismissed = true;
        }
        if (brightnessPanel != null && brightnessPanel.pressed) {
            brightnessPanel.pressed = false;
            dismissed = true;
        }
        if (contextMenu != null && contextMenu.dragging) {
            contextMenu.dragging = false;
            dismissed = true;
        }
        return dismissed;
    }

    /**
     * Fits a popup inside bounds, keeping a margin of 1 to 2 pixels and staying below the header.
     * It moves the popup first and shrinks it only when it cannot fit. Example: bounds left 0 and
     * width 480 with x 400 and w 130 give 400 + 130 > 478, so mx becomes 348.
     */
    private void placeMenu(ScrollableList menu, int x, int y, int w, int h) {
        int mx = x;
        int my = y;
        if (mx + w > bounds.left + bounds.width - 2) {
            mx = bounds.left + bounds.width - 2 - w;
        }
        if (mx < bounds.left + 1) {
            mx = bounds.left + 1;
        }
        // Only a popup wider than the panel itself still overflows after the shift; its width is
        // then cut to bounds.width - 2.
        if (mx + w > bounds.left + bounds.width - 2) {
            w = bounds.width - 2;
        }
        // The height is capped to the space between the header and the bottom margin. The popup
        // top is then pinned below the header and raised so that its bottom stays 2 pixels inside
        // the panel.
        if (h > bounds.height - 2 - headerHeight - 1) {
            h = bounds.height - 2 - headerHeight - 1;
        }
        if (my < bounds.top + headerHeight + 1) {
            my = bounds.top + headerHeight + 1;
        }
        if (my + h > bounds.top + bounds.height - 2) {
            my = bounds.top + bounds.height - 2 - h;
        }
        if (my < bounds.top + headerHeight + 1) {
            my = bounds.top + headerHeight + 1;
        }
        menu.setBounds(mx, my, w, h);
    }

    /**
     * Adds a contact unless one with the same name is already listed. It then marks the panel held
     * in TT365.friendStore.contactPanel for relayout, so its maxScroll counts the new row.
     */
    public static void addContact(PhotoInfo contact) {
        if (contact == null) {
            return;
        }
        try {
            for (int i = 0; i < contactList.size(); ++i) {
                if (((PhotoInfo) contactList.get(i)).name.equals(contact.name)) {
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            synchronized (contactList) {
                contactList.add(contact);
            }
            if (TT365.friendStore != null && TT365.friendStore.contactPanel != null) {
                TT365.friendStore.contactPanel.layoutDirty = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes only the first entry with a matching name; the contact's stored file is left in
     * place.
     */
    public static void removeContact(String name) {
        if (name == null) {
            return;
        }
        try {
            synchronized (contactList) {
                for (int i = 0; i < contactList.size(); ++i) {
                    if (((PhotoInfo) contactList.get(i)).name.equals(name)) {
                        contactList.remove(i);
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the flag on the first contact with that name. drawContacts then draws the star and
     * shifts the icons that follow it to the right.
     */
    public static void setContactStarred(String name, boolean starred) {
        if (name == null) {
            return;
        }
        try {
            for (int i = 0; i < contactList.size(); ++i) {
                try {
                    PhotoInfo photoInfo = (PhotoInfo) contactList.get(i);
                    if (name.equals(photoInfo.name)) {
                        photoInfo.starred = starred;
                        return;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Deletes the stored file "<id>.txt" if it exists and removes the first entry whose name
     * matches. It returns true only when an entry was removed, even if the file was deleted.
     */
    public static boolean removeContactById(String name, long id) {
        if (name == null) {
            return false;
        }
        try {
            File file = new File(TT365.contactDir, id + ".txt");
            if (file.exists()) {
                file.delete();
            }
            synchronized (contactList) {
                for (int i = 0; i < contactList.size(); ++i) {
                    if (((PhotoInfo) contactList.get(i)).name.equals(name)) {
                        contactList.remove(i);
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Paints the background, the header and each visible row, and writes into each contact's
     * extras the row rectangle that touch handling tests against. Off-screen rows get a width and
     * height of -100 so that no point can fall inside them. It also measures widestRow, tracks the
     * first and last visible index, and finally frees the thumbnails of rows far away.
     */
    private void drawContacts(Canvas canvas) {
        if (backgroundImage != null && backgroundImage.bitmap != null) {
            ColorMatrixColorFilter filter = null;
            // Brightness is a scale on R, G and B in a 4x5 colour matrix, with alpha untouched.
            // Mode 1 with value 30 gives 1.3, which is brighter; any other mode with value 30
            // gives 0.7, which is darker.
            if (backgroundMode != 0 && backgroundValue != 0) {
                ColorMatrix cm = new ColorMatrix();
                float scale;
                if (backgroundMode == 1) {
                    scale = 1.0F + backgroundValue / 100.0F;
                } else {
                    scale = 1.0F - backgroundValue / 100.0F;
                }
                float[] matrix = new float[]{scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
                cm.set(matrix);
                filter = new ColorMatrixColorFilter(cm);
            }
            TT365.drawTiled(canvas, backgroundImage, bounds.left, bounds.top, bounds.width, bounds.height, filter);
            canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);
        } else {
            canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);
            sizePaint.setARGB(255, 255, 255, 255);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, sizePaint);
            ArgbColor white = new ArgbColor(255, 255, 255);
            // On the plain white background, white or fully transparent text would not be visible.
            // Such colours are replaced with the same values the static block starts with.
            if (textColor.getArgb() == white.getArgb() || textColor.getAlpha() == 0) {
                textColor = new ArgbColor(0, false);
            }
            if (signColor.getArgb() == white.getArgb() || signColor.getAlpha() == 0) {
                signColor = new ArgbColor(64, 64, 64);
            }
        }
        // The header button is 2.5 line heights wide and 1.5 high, centred in the header, and it
        // moves with scrollOffset; with lineHeight 20 it is 50 by 30.
        int backgroundRowWidth = lineHeight * 2 + lineHeight / 2;
        int backgroundRowHeight = lineHeight + lineHeight / 2;
        int backgroundRowX = (bounds.width - backgroundRowWidth) / 2 + bounds.left;
        int backgroundRowY = bounds.top + scrollOffset + (headerHeight - backgroundRowHeight) / 2;
        backgroundButton.setBounds(backgroundRowX, backgroundRowY, backgroundRowWidth, backgroundRowHeight);
        int headerY = bounds.top + scrollOffset;
        // The header is drawn only while some part of it is still inside the panel.
        if (headerHeight + headerY >= bounds.top) {
            BackgroundScreen.hbgImage2.drawable.setBounds(bounds.left, headerY, bounds.left + bounds.width, headerHeight + headerY);
            BackgroundScreen.hbgImage2.drawable.draw(canvas);
            backgroundButton.drawInset(canvas, false);
        }
        // Each row takes rowHeight + 2 * rowPadding. The first avatar starts rowPadding below the
        // header; with rowHeight 50 and rowPadding 10 the rows are 70 pixels apart.
        int itemY = bounds.top + scrollOffset + headerHeight + rowPadding;
        // Rows whose top is more than one row height above the panel count as off-screen.
        // Off-screen rows still advance itemY so that later rows keep their positions.
        int hitTestThreshold = bounds.top - rowHeight;
        widestRow = 0;
        int firstVisibleIndex = -1;
        int lastVisibleIndex = -1;
        synchronized (contactList) {
            for (int i = 0; i < contactList.size(); ++i) {
                PhotoInfo contact = (PhotoInfo) contactList.get(i);
                if (itemY < hitTestThreshold) {
                    contact.extras.width = -100;
                    contact.extras.height = -100;
                    itemY = rowHeight + rowPadding * 2 + itemY;
                } else if (itemY >= bounds.top + bounds.height) {
                    contact.extras.width = -100;
                    contact.extras.height = -100;
                    itemY = rowHeight + rowPadding * 2 + itemY;
                } else {
                    if (firstVisibleIndex == -1) {
                        firstVisibleIndex = i;
                    }
                    // extras.left and top are the avatar's corner. height becomes rowHeight and
                    // width the text extent rowMaxX, so the hit area covers the avatar and the
                    // text.
                    contact.extras.left = bounds.left + avatarMargin;
                    contact.extras.top = itemY;
                    // A divider is drawn above every row except the first, and only on the plain
                    // background.
                    if (i > 0 && (backgroundImage == null || backgroundImage.bitmap == null)) {
                        sizePaint.setARGB(255, 224, 224, 232);
                        canvas.drawLine(bounds.left + avatarMargin, itemY - rowPadding, bounds.left + bounds.width, itemY - rowPadding, sizePaint);
                    }
                    int contentX = contact.extras.left;
                    int contentY = contact.extras.top;
                    int fontIndex = getSizeIndex();
                    Paint paint = paints[fontIndex];
                    int fontLineHeight = lineHeights[fontIndex];
                    contact.extras.height = rowHeight;
                    StringBuffer nameBuf = new StringBuffer();
                    StringBuffer infoBuf = new StringBuffer();
                    nameBuf.setLength(0);
                    infoBuf.setLength(0);
                    // path holds the display name from ShowNameStore or from a '修改显示名' edit; when
                    // it is empty the raw name is shown.
                    if (contact.path != null && !contact.path.equals("")) {
                        nameBuf.append(contact.path);
                    } else {
                        nameBuf.append(contact.name);
                    }
                    // A mode outside 0..5 counts as offline. The info part then shows the
                    // 'offline' string, and the avatar and icons are drawn with colorFilter2.
                    boolean offline = contact.mode < 0 || contact.mode >= 6;
                    boolean hasInfo = false;
                    if (!offline) {
                        // Example: an online contact with description "busy" gets the info text "
                        // [busy]".
                        if (contact.description != null && !contact.description.equals("")) {
                            infoBuf.append(" [" + contact.description);
                            hasInfo = true;
                        }
                    } else {
                        infoBuf.append(" [" + TT365.strings.lookup("offline"));
                        hasInfo = true;
                    }
                    if (hasInfo) {
                        infoBuf.append("]");
                    }
                    int highlightMode = 0;
                    // Highlight 2 means this contact's menu is open, shown as a blue box around
                    // the avatar. Highlight 1 means the row is being pressed: a blue box if the
                    // press is on the avatar, a pale strip across the row otherwise. Either one
                    // draws the row's text in blue.
                    if (selectedContact != null && selectedContact == contact && friendMenu.dragging) {
                        sizePaint.setARGB(255, 0, 0, 255);
                        canvas.drawRect(contentX - rowPadding, contentY - rowPadding, rowHeight + contentX + rowPadding, rowHeight + contentY + rowPadding, sizePaint);
                        highlightMode = 2;
                    }
                    if (highlightMode == 0 && hoveredContact != null && hoveredContact == contact) {
                        if (touchX >= hoveredContact.extras.left && touchX < hoveredContact.extras.left + rowHeight && touchY >= hoveredContact.extras.top && touchY < hoveredContact.extras.top + rowHeight) {
                            sizePaint.setARGB(255, 0, 0, 255);
                            canvas.drawRect(contentX - rowPadding, contentY - rowPadding, rowHeight + contentX + rowPadding, rowHeight + contentY + rowPadding, sizePaint);
                        } else {
                            sizePaint.setARGB(255, 255, 255, 192);
                            canvas.drawRect(contentX - rowPadding, contentY - rowPadding, bounds.left + bounds.width, rowHeight + contentY + rowPadding, sizePaint);
                        }
                        highlightMode = 1;
                    }
                    // Thumbnails are loaded lazily here, and releaseRowImages frees them again
                    // once a row is far out of view.
                    if (contact.thumbnail == null) {
                        PhotoInfo.loadThumbnail(contact);
                    }
                    int nameX;
                    if (useNewLayout) {
                        FrameCursor frameCursor = contact.thumbnail;
                        BitmapHolder holder = null;
                        // Falls back to the default avatar when the thumbnail has no frame or the
                        // frame has no drawable.
                        if (!FrameCursor.isEmpty(contact.thumbnail)) {
                            holder = frameCursor.currentFrame();
                        }
                        if (holder == null || holder.drawable == null) {
                            holder = TT365.getDefaultAvatar();
                        }
                        // The filter is only meant for this draw. Every path leaves the drawable
                        // with ChatLayout.colorFilter afterwards: it is set directly when online
                        // and restored after drawing when offline.
                        if (offline) {
                            holder.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                        } else {
                            holder.drawable.setColorFilter(ChatLayout.colorFilter);
                        }
                        holder.drawable.setBounds(contentX, contentY, rowHeight + contentX, rowHeight + contentY);
                        holder.drawable.draw(canvas);
                        if (offline) {
                            holder.drawable.setColorFilter(ChatLayout.colorFilter);
                        } else if (ChatManager.animateAvatars && FrameCursor.isValid(frameCursor)) {
                            int cacheSlot = iconCacheUsed;
                            if (imageCache == null) {
                                imageCache = new ViewPool();
                            }
                            Piece piece;
                            if (cacheSlot < imageCache.size) {
                                piece = ViewPool.get(imageCache, cacheSlot);
                            } else {
                                piece = new Piece(panelIndex);
                                ViewPool.add(imageCache, piece);
                            }
                            ++iconCacheUsed;
                            piece.clip = contentBounds;
                            piece.cursor = frameCursor;
                            piece.setBounds(contentX, contentY, rowHeight, rowHeight);
                            piece.active = true;
                        }
                        int nextX = rowHeight + iconGap + contentX;
                        // The star is half the row height, at least 18, and centred vertically;
                        // the icons after it move right by its size plus 2. With rowHeight 50 it
                        // is 25 pixels and nextX advances 27.
                        if (contact.starred) {
                            int checkSize = rowHeight / 2;
                            if (checkSize < 18) {
                                checkSize = 18;
                            }
                            TT365.starIcon.drawable.setBounds(nextX, (rowHeight - checkSize) / 2 + contentY, nextX + checkSize, (rowHeight - checkSize) / 2 + contentY + checkSize);
                            TT365.starIcon.drawable.draw(canvas);
                            checkSize += 2;
                            nextX += checkSize;
                        }
                        // The new layout stacks two icons, each a third of the row and at least
                        // 16, with equal gaps. rowHeight 60 gives size 20 and gap (60 - 40) / 3 =
                        // 6, so the type icon sits 6 below the top and the status icon 6 below the
                        // type icon.
                        int typeIconSize = rowHeight / 3;
                        if (typeIconSize < 16) {
                            typeIconSize = 16;
                        }
                        int gap = (rowHeight - typeIconSize * 2) / 3;
                        // The title "PC" selects the PC icon; any other title selects the phone
                        // icon.
                        if (contact.title.equals("PC")) {
                            if (offline) {
                                BackgroundScreen.pcIcon.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                            } else {
                                BackgroundScreen.pcIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                            BackgroundScreen.pcIcon.drawable.setBounds(nextX, contentY + gap, nextX + typeIconSize, contentY + gap + typeIconSize);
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
                            BackgroundScreen.phoneIcon.drawable.setBounds(nextX, contentY + gap, nextX + typeIconSize, contentY + gap + typeIconSize);
                            BackgroundScreen.phoneIcon.drawable.draw(canvas);
                            if (offline) {
                                BackgroundScreen.phoneIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                        }
                        // mapModeToIndex turns the contact's mode into an index into
                        // ChatManager.workers, whose drawable is drawn as the status icon.
                        int statusIndex = BackgroundScreen.mapModeToIndex(contact.mode);
                        ChatManager.workers[statusIndex].drawable.setBounds(nextX, contentY + gap + typeIconSize + gap, nextX + typeIconSize, gap + (contentY + gap + typeIconSize) + typeIconSize);
                        ChatManager.workers[statusIndex].drawable.draw(canvas);
                        nameX = nextX + (typeIconSize + textGap);
                    } else {
                        BitmapHolder holder = null;
                        if (!FrameCursor.isEmpty(contact.thumbnail)) {
                            holder = contact.thumbnail.currentFrame();
                        }
                        if (holder == null || holder.drawable == null) {
                            holder = TT365.getDefaultAvatar();
                        }
                        if (offline) {
                            holder.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                        } else {
                            holder.drawable.setColorFilter(ChatLayout.colorFilter);
                        }
                        holder.drawable.setBounds(contentX, contentY, rowHeight + contentX, rowHeight + contentY);
                        holder.drawable.draw(canvas);
                        if (offline) {
                            holder.drawable.setColorFilter(ChatLayout.colorFilter);
                        }
                        int nextX = rowHeight + iconGap + contentX;
                        if (contact.starred) {
                            int checkSize = rowHeight / 2;
                            if (checkSize < 18) {
                                checkSize = 18;
                            }
                            TT365.starIcon.drawable.setBounds(nextX, (rowHeight - checkSize) / 2 + contentY, nextX + checkSize, (rowHeight - checkSize) / 2 + contentY + checkSize);
                            TT365.starIcon.drawable.draw(canvas);
                            checkSize += 2;
                            nextX += checkSize;
                        }
                        // The old layout puts the type and status icons side by side. Each is half
                        // the row and at least 16, centred vertically, with textGap between them.
                        int typeIconSize = rowHeight / 2;
                        if (typeIconSize < 16) {
                            typeIconSize = 16;
                        }
                        if (contact.title.equals("PC")) {
                            if (offline) {
                                BackgroundScreen.pcIcon.drawable.setColorFilter(BackgroundScreen.colorFilter2);
                            } else {
                                BackgroundScreen.pcIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                            BackgroundScreen.pcIcon.drawable.setBounds(nextX, (rowHeight - typeIconSize) / 2 + contentY, nextX + typeIconSize, (rowHeight - typeIconSize) / 2 + contentY + typeIconSize);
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
                            BackgroundScreen.phoneIcon.drawable.setBounds(nextX, (rowHeight - typeIconSize) / 2 + contentY, nextX + typeIconSize, (rowHeight - typeIconSize) / 2 + contentY + typeIconSize);
                            BackgroundScreen.phoneIcon.drawable.draw(canvas);
                            if (offline) {
                                BackgroundScreen.phoneIcon.drawable.setColorFilter(ChatLayout.colorFilter);
                            }
                        }
                        int statusX = nextX + (textGap + typeIconSize);
                        int statusIndex = BackgroundScreen.mapModeToIndex(contact.mode);
                        ChatManager.workers[statusIndex].drawable.setBounds(statusX, (rowHeight - typeIconSize) / 2 + contentY, statusX + typeIconSize, (rowHeight - typeIconSize) / 2 + contentY + typeIconSize);
                        ChatManager.workers[statusIndex].drawable.draw(canvas);
                        nameX = statusX + (typeIconSize + textGap);
                    }
                    String distanceText;
                    // rank is read as metres and shown in km with two decimals, truncated. For
                    // example 12345 gives 12, then 345 / 100 = 3, then 45 / 10 = 4, which is
                    // "12.34km". A negative rank shows "--km".
                    if (contact.rank >= 0) {
                        int kilometers = contact.rank / 1000;
                        distanceText = kilometers + "." + (contact.rank % 1000 / 100) + (contact.rank % 100 / 10) + "km";
                    } else {
                        distanceText = "--km";
                    }
                    // The distance text is right-aligned 5 pixels from the panel's right edge.
                    int distanceX = bounds.left + bounds.width - 5 - (int) paint.measureText(distanceText);
                    boolean showSubtitle = false;
                    if (showSignature && contact.url != null && contact.url.length() > 0 && useNewLayout) {
                        showSubtitle = true;
                    }
                    int textOffset;
                    if (!showSubtitle) {
                        // One text line is centred in the row. With a signature line, the name
                        // line, the signature line and a 2-pixel gap are centred together. With
                        // rowHeight 50 and lineHeight 20 the offset is 15; adding fontLineHeight
                        // 16 gives (50 - 20 - 16 - 2) / 2 = 6.
                        textOffset = (rowHeight - lineHeight) / 2;
                    } else {
                        textOffset = (rowHeight - lineHeight - fontLineHeight - 2) / 2;
                    }
                    if (highlightMode > 0) {
                        sizePaint.setARGB(255, 0, 0, 255);
                        paint.setARGB(255, 0, 0, 255);
                    } else {
                        sizePaint.setColor(textColor.getArgb());
                        paint.setColor(textColor.getArgb());
                    }
                    if (useNewLayout) {
                        // Keep the name clear of the distance text on the right
                        canvas.clipRect(0.0F, 0.0F, distanceX - 5, screenHeight, Region.Op.INTERSECT);
                        // This clip intersects again with the panel, so the name stays inside both
                        // the panel and the area left of the distance.
                        canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);
                    }
                    canvas.drawText(nameBuf.toString(), nameX, contentY + textOffset + ascent, sizePaint);
                    if (useNewLayout) {
                        // REPLACE with the full screen undoes the name clip for the rest of the row.
                        canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
                    }
                    // baseX and rowMaxX are measured from the avatar's left edge, so rowMaxX ends
                    // up as the row's extent from contentX and is stored as extras.width.
                    int baseX = nameX + 1 - contentX;
                    int rowMaxX = nameX + 1 - contentX + (int) sizePaint.measureText(nameBuf.toString()) + 1;
                    // The name's position and width are stored on the contact alongside the row
                    // rectangle.
                    contact.nameX = nameX;
                    contact.nameY = contentY + textOffset;
                    contact.nameWidth = (int) sizePaint.measureText(nameBuf.toString()) + 1;
                    String infoStr = infoBuf.toString();
                    if (infoStr != null && infoStr.length() > 0) {
                        // The info text follows the name at the name's measured width and is drawn
                        // with the row font from paints, not with sizePaint.
                        canvas.drawText(infoStr, nameX + 1 + (int) sizePaint.measureText(nameBuf.toString()), contentY + textOffset + (ascent + ascentBelow1) / 2, paint);
                        rowMaxX += (int) paint.measureText(infoStr) + 2;
                    }
                    if (highlightMode > 0) {
                        paint.setARGB(255, 255, 0, 255);
                    } else {
                        paint.setColor(signColor.getArgb());
                    }
                    // The new layout draws the distance at its right-aligned spot. The old layout
                    // appends " [distance]" after the text and widens the row to include it.
                    if (useNewLayout) {
                        canvas.drawText(distanceText, distanceX, contentY + textOffset + (lineHeight + ascentBelow1) / 2, paint);
                    } else {
                        String wrappedDist = " [" + distanceText + "]";
                        nameX = contentX + rowMaxX;
                        canvas.drawText(wrappedDist, nameX, (rowHeight - lineHeight) / 2 + contentY + ascentBelow1, paint);
                        rowMaxX += (int) paint.measureText(wrappedDist);
                        if (widestRow < rowMaxX) {
                            widestRow = rowMaxX;
                        }
                    }
                    if (widestRow < rowMaxX) {
                        widestRow = rowMaxX;
                    }
                    // The new layout puts the signature on a second line starting at nameX. The
                    // old layout appends " -- " and the signature on the same line.
                    if (showSignature && contact.url != null && contact.url.length() > 0) {
                        if (highlightMode > 0) {
                            sizePaint.setARGB(255, 0, 0, 255);
                            paint.setARGB(255, 0, 0, 255);
                        } else {
                            sizePaint.setColor(signColor.getArgb());
                            paint.setColor(signColor.getArgb());
                        }
                        if (useNewLayout) {
                            canvas.drawText(contact.url, nameX, contentY + textOffset + lineHeight + ascentBelow1, paint);
                            int urlWidth = (int) paint.measureText(contact.url) + 1;
                            // The row extent becomes the larger of the name line and the signature
                            // line, both measured from baseX.
                            if (rowMaxX < urlWidth + baseX) {
                                rowMaxX = urlWidth + baseX;
                            }
                            if (widestRow < rowMaxX) {
                                widestRow = rowMaxX;
                            }
                        } else {
                            canvas.drawText(" -- " + contact.url, contentX + rowMaxX, (rowHeight - lineHeightBelow1) / 2 + contentY + ascentBelow1, paint);
                            rowMaxX += (int) paint.measureText(" -- " + contact.url) + 1;
                            if (widestRow < rowMaxX) {
                                widestRow = rowMaxX;
                            }
                        }
                    }
                    contact.extras.width = rowMaxX;
                    itemY = rowHeight + rowPadding * 2 + itemY;
                    lastVisibleIndex = i;
                }
            }
        }
        // The scrollbar is drawn only during a scroll session and only when the content is taller
        // than the panel. Length is height * height / maxScroll and top is -scrollOffset * height
        // / maxScroll; height 400, maxScroll 1600 and offset -400 give length 100 starting 100
        // down.
        if (maxScroll > 0 && maxScroll > bounds.height && scrolling) {
            int scrollBarOffset = -scrollOffset;
            int viewHeight = bounds.height;
            int scrollBarHeight = viewHeight * viewHeight / maxScroll;
            int scrollBarY = scrollBarOffset * viewHeight / maxScroll;
            int scrollBarWidth = TT365.getColumnCount();
            sizePaint.setARGB(255, 0, 132, 132);
            canvas.drawRect(bounds.left + bounds.width - 1 - scrollBarWidth, bounds.top + scrollBarY, bounds.left + bounds.width - 1, scrollBarY + bounds.top + scrollBarHeight, sizePaint);
        }
        // The full-screen REPLACE removes the panel clip before draw paints the popups over the
        // list.
        canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
        contentWidth = widestRow;
        releaseRowImages(firstVisibleIndex, lastVisibleIndex);
    }

    /**
     * Rebuilds friendMenu for selectedContact. '加为TT好友' is offered only when the contact is not in
     * TT365's root tree, and '拉黑' is always added, giving 8 or 9 rows with '设置' last and the only
     * arrow. The width is at least 130 and grows to fit the widest label plus two line heights.
     */
    private void showContactMenu(int x, int y) {
        dismissMenus();
        ArrayList extraLabels = new ArrayList();
        if (TT365.findItemInRoot(selectedContact.name) == null) {
            extraLabels.add("加为TT好友");
        }
        extraLabels.add("拉黑");
        int extraCount = extraLabels.size();
        String[] labels = new String[extraCount + 7];
        labels[0] = "打开聊天窗口";
        labels[1] = "取消关注";
        int idx = 2;
        for (int i = 0; i < extraCount; ++i) {
            labels[idx++] = (String) extraLabels.get(i);
        }
        labels[idx++] = "修改显示名";
        labels[idx++] = "微博";
        labels[idx++] = "相册";
        labels[idx++] = "资料";
        labels[idx] = "设置";
        friendMenu.labels = labels;
        boolean[] arrows = new boolean[labels.length];
        for (int i = 0; i < arrows.length; ++i) {
            arrows[i] = false;
        }
        arrows[labels.length - 1] = true;
        friendMenu.hasArrow = arrows;
        // Rows are two line heights tall, and 5 pixels are added to the height for the border.
        int menuRowHeight = lineHeight + lineHeight;
        friendMenu.setRowHeight(menuRowHeight);
        int menuHeight = menuRowHeight * friendMenu.labels.length + 5;
        int menuWidth = 130;
        Paint paint = ChatLayout.paintBelow1;
        for (int i = 0; i < friendMenu.labels.length; ++i) {
            int itemWidth = lineHeight * 2 + (int) paint.measureText(friendMenu.labels[i]);
            if (menuWidth < itemWidth) {
                menuWidth = itemWidth;
            }
        }
        // A menu that would end within 70 pixels of the screen's right edge is moved left. It
        // opens a fifth of its height above the touch point, and placeMenu then fits it into the
        // panel.
        int adjustedX = screenWidth - x - menuWidth < 70 ? screenWidth - menuWidth - 70 : x;
        placeMenu(friendMenu, adjustedX, y - menuHeight / 5, menuWidth, menuHeight);
        friendMenu.dragging = true;
    }

    // Frees the thumbnails of rows far outside the visible range
    private static void releaseRowImages(int first, int last) {
        // first is -1 when the last draw showed no row, and then nothing is released.
        if (first == -1) {
            return;
        }
        int visibleCount = last - first + 1;
        if (visibleCount <= 0) {
            return;
        }
        // A margin of twice the visible count is kept on each side. With rows 10 to 14 visible (5
        // rows), endIndex is 10 - 10 = 0, so nothing before them is freed, and rows from 14 + 10 =
        // 24 onward are freed.
        int endIndex = first - visibleCount * 2;
        for (int i = 0; i < endIndex; ++i) {
            try {
                PhotoInfo contact = (PhotoInfo) contactList.get(i);
                FrameCursor.release(contact.thumbnail);
                contact.thumbnail = null;
            } catch (Throwable ignored) {
            }
        }
        for (int i = visibleCount * 2 + last; i < contactList.size(); ++i) {
            try {
                PhotoInfo contact = (PhotoInfo) contactList.get(i);
                FrameCursor.release(contact.thumbnail);
                contact.thumbnail = null;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * True while any popup is open, or while more than one dialog exists and the top one is modal.
     */
    public static boolean isMenuShowing() {
        return (friendMenu != null && friendMenu.dragging) || (messageMenu != null && messageMenu.dragging) || (soundMenu != null && soundMenu.dragging) || (iconMenu != null && iconMenu.dragging) || (backgroundMenu != null && backgroundMenu.dragging) || (brightnessPanel != null && brightnessPanel.pressed) || (contextMenu != null && contextMenu.dragging) || (TT365.getDialogCount() > 1 && TT365.topDialog.modal);
    }

    /**
     * Saves the background under 'NearByGZ' in one of three shapes. With no image it saves just
     * the two colours, newline-separated, in the form the constructor parses first. With a custom
     * file or a built-in image it saves the name plus a theme record of mode, value and both
     * colours.
     */
    private static void saveBackground() {
        if (skipNextSave) {
            skipNextSave = false;
        } else if (customBackgroundName == null && (backgroundIndex < 0 || backgroundIndex > TT365.argsList.length - 1)) {
            String bgData = "\n" + textColor.getArgb() + "\n" + signColor.getArgb() + "\n";
            ThemeStore.saveBackground("NearByGZ", bgData);
        } else if (customBackgroundName != null) {
            ThemeStore.saveBackground("NearByGZ", customBackgroundName);
            ArgbColor[] colors = new ArgbColor[]{textColor, signColor};
            ThemeStore.writeTheme("NearByGZ", customBackgroundName, backgroundMode, backgroundValue, colors);
        } else {
            ThemeStore.saveBackground("NearByGZ", TT365.argsList[backgroundIndex]);
            ArgbColor[] colors = new ArgbColor[]{textColor, signColor};
            ThemeStore.writeTheme("NearByGZ", TT365.argsList[backgroundIndex], backgroundMode, backgroundValue, colors);
        }
    }

    /**
     * Runs only when bounds changed or on first use. rowHeight comes from SearchPage.listIconSize,
     * which is reset to sizeEm when outside [lineHeight, 2*sizeEm]. Each spacing has a floor so
     * small fonts keep usable gaps.
     */
    private void updateLayout() {
        if (!layoutDirty) {
            return;
        }
        layoutDirty = false;
        // With lineHeight 20 and sizeEm 40, a listIconSize of 100 is reset to 40, and so is one of
        // 10.
        if (SearchPage.listIconSize < lineHeight || SearchPage.listIconSize > TT365.sizeEm * 2) {
            SearchPage.listIconSize = TT365.sizeEm;
        }
        rowHeight = SearchPage.listIconSize;
        // With lineHeight 20 this gives avatarMargin 5, iconGap 6, textGap 4 and rowPadding 5.
        avatarMargin = lineHeight / 4;
        if (avatarMargin < 2) {
            avatarMargin = 2;
        }
        iconGap = lineHeight / 3;
        if (iconGap < 5) {
            iconGap = 5;
        }
        textGap = lineHeight / 5;
        if (textGap < 2) {
            textGap = 2;
        }
        rowPadding = lineHeight / 4;
        if (rowPadding < 5) {
            rowPadding = 5;
        }
        // With lineHeight 20 the header is 20 + 10 + 8 = 38 pixels.
        headerHeight = lineHeight + lineHeight / 2 + lineHeight * 2 / 5;
        synchronized (contactList) {
            // maxScroll is the header plus one row pitch per contact plus 4.5 line heights of
            // space at the bottom. For 10 contacts with rowHeight 40, rowPadding 5 and lineHeight
            // 20: 38 + 50 * 10 + 90 = 628.
            maxScroll = headerHeight + (rowHeight + rowPadding * 2) * contactList.size() + lineHeight * 3 + lineHeight + lineHeight / 2;
        }
        contentBounds.set(bounds);
        contentBounds.height = bounds.height - host.bottomBarHeight;
    }

    /**
     * Cancels a pending redraw and clears both references so that scheduleRedraw can start a new
     * one. draw calls this first, so at most one redraw timer is pending.
     */
    private void cancelRedrawTimer() {
        try {
            if (redrawTimer != null) {
                redrawTimer.cancel();
            }
        } catch (Throwable ignored) {
        }
        redrawTask = null;
        redrawTimer = null;
    }

    /**
     * Called on release and when a drag starts, so a finger that has moved or been lifted never
     * opens the contact menu.
     */
    private void cancelLongPress() {
        try {
            if (longPressTimer != null) {
                longPressTimer.cancel();
            }
        } catch (Throwable ignored) {
        }
        longPressTask = null;
        longPressTimer = null;
    }

    /**
     * Closes the two submenus of messageMenu when a pick in messageMenu or friendMenu makes them
     * out of date.
     */
    private static void hideSoundAndIconMenus() {
        if (soundMenu != null && soundMenu.dragging) {
            soundMenu.focusedRow = -1;
            soundMenu.dragging = false;
        }
        if (iconMenu != null && iconMenu.dragging) {
            iconMenu.focusedRow = -1;
            iconMenu.dragging = false;
        }
    }

    @Override
    public final void onDismiss() {
        if (contextMenu.dragging) {
            contextMenu.dragging = false;
        }
    }

    @Override
    public final void layoutTopBox() {
    }

    /**
     * Applies an ARGB value to the colour chosen by colorTarget, then redraws and saves at once.
     * skipNextSave is cleared first so that saveBackground cannot skip this write.
     */
    @Override
    public final void setValue(int value) {
        ArgbColor color = new ArgbColor(value, false);
        if (colorTarget == 0) {
            textColor = color;
        } else {
            signColor = color;
        }
        drawToSurface();
        skipNextSave = false;
        saveBackground();
    }

    /**
     * Handles a press. It commits a pending display-name edit, arms the header button, or gives
     * the press to the first open popup containing it, checked in a fixed order. A press outside
     * all popups only closes them. Otherwise it finds the row under the finger, starts a scroller
     * session, and over a row starts a 1000 ms long-press timer.
     */
    @Override
    public final void setSize(int x, int y) {
        try {
            touchActive = true;
            touchStartTime = System.currentTimeMillis();
            longPressFired = false;
            // While TT365.inputMode is positive, the press ends a '修改显示名' edit. The text becomes
            // the contact's path and is stored in ShowNameStore, then 'TT_InputE' 'N' is posted;
            // tick runs the same steps.
            if (TT365.inputMode > 0) {
                String inputText = TT365.inputField.getText().toString();
                if (inputText == null) {
                    inputText = "";
                }
                selectedContact.path = inputText;
                TreeNode treeNode = new TreeNode();
                treeNode.type = 1;
                treeNode.name = selectedContact.name;
                treeNode.id = selectedContact.photoId;
                ShowNameStore.saveShowName(treeNode, inputText);
                TT365.keyboardCallback = null;
                TT365.mainView.postEvent("TT_InputE", "N");
                drawToSurface();
            } else if (backgroundButton.containsPoint(x, y)) {
                backgroundButton.disabled = true;
                backgroundButton.drawToSurface();
            } else if (soundMenu != null && soundMenu.dragging && soundMenu.contains(x, y)) {
                soundMenu.onTouchDown(x, y);
            } else if (iconMenu != null && iconMenu.dragging && iconMenu.contains(x, y)) {
                iconMenu.onTouchDown(x, y);
            } else if (contextMenu != null && contextMenu.dragging && contextMenu.contains(x, y)) {
                contextMenu.onTouchDown(x, y);
            } else if (brightnessPanel != null && brightnessPanel.pressed && brightnessPanel.contains(x, y)) {
                brightnessPanel.onTouchDown(x, y);
            } else if (messageMenu != null && messageMenu.dragging && messageMenu.contains(x, y)) {
                messageMenu.onTouchDown(x, y);
            } else if (friendMenu != null && friendMenu.dragging && friendMenu.contains(x, y)) {
                friendMenu.onTouchDown(x, y);
            } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.contains(x, y)) {
                backgroundMenu.onTouchDown(x, y);
            } else if (dismissMenus()) {
                menuDismissed = true;
                drawToSurface();
            } else {
                lastTouchX = x;
                lastTouchY = y;
                dragStarted = false;
                scrolling = false;
                synchronized (contactList) {
                    // The hit-test uses the rectangles written by the last draw; rows off screen
                    // have sizes of -100 and never match.
                    for (int i = 0; i < contactList.size(); ++i) {
                        PhotoInfo contact = (PhotoInfo) contactList.get(i);
                        if (contact.extras.contains(x, y)) {
                            hoveredContact = contact;
                            break;
                        }
                    }
                }
                if (hoveredContact != null) {
                    touchX = x;
                    touchY = y;
                    drawToSurface();
                }
                // Scrolling is driven through scroller with Layout events. Action 0 is
                // sent here, 1 on move and 2 on release, and time counts milliseconds since the
                // press.
                pendingFlag = TT365.scroller.beginSession(this);
                scrolling = true;
                TT365.scroller.setAxis(2);
                pressTime = System.currentTimeMillis();
                Layout layout = new Layout();
                layout.flags = 0;
                layout.left = x;
                layout.top = y;
                layout.index = 0;
                TT365.scroller.addPoint(layout);
                // Only one long-press timer runs at a time, and none is started after reset2.
                if (hoveredContact != null && !destroyed && longPressTimer == null) {
                    longPressTimer = new Timer();
                    longPressTask = new ContactListCheckPendingTask(this);
                    longPressTimer.schedule(longPressTask, 1000L);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Marks the layout dirty only when a value changed, so draw runs updateLayout again only after
     * a real resize or move.
     */
    @Override
    public final void setBounds4(int left, int top, int width, int height) {
        if (bounds.left != left || bounds.top != top || bounds.width != width || bounds.height != height) {
            bounds.left = left;
            bounds.top = top;
            bounds.width = width;
            bounds.height = height;
            layoutDirty = true;
        }
    }

    /**
     * Central handler for every popup, deciding by label and source. '设置', '消息图标' and '消息声音' open
     * submenus and return early. A backgroundMenu pick is handled by row index, and the other
     * friend-menu labels open pages or dialogs for selectedContact. Picks in the sound, message,
     * icon and value menus update per-contact or background settings.
     */
    @Override
    public final void onItemClick(int index, String label, Object source) {
        // A pick in an outer menu closes the deeper menus it may have opened before.
        if (source == messageMenu) {
            hideSoundAndIconMenus();
        } else if (source == friendMenu) {
            hideSoundAndIconMenus();
            if (messageMenu != null && messageMenu.dragging) {
                messageMenu.focusedRow = -1;
                messageMenu.dragging = false;
            }
        }
        if (label.equals("设置")) {
            // '设置' is the friend menu's last row, and the message menu opens from that row's
            // middle. With top 100, 9 rows of 40 gives my = 100 + 3 + 320 + 20 = 443, and the menu
            // opens a fifth of its height higher.
            int mx = friendMenu.bounds.left + friendMenu.bounds.width / 2 - 5;
            int my = friendMenu.bounds.top + 3 + (friendMenu.labels.length - 1) * friendMenu.getRowHeight() + friendMenu.getRowHeight() / 2;
            friendMenu.focusedRow = index;
            int menuRowHeight = lineHeight + lineHeight;
            messageMenu.setRowHeight(menuRowHeight);
            int menuHeight = menuRowHeight * messageMenu.labels.length + 5;
            int menuWidth = 95;
            Paint paint = ChatLayout.paintBelow1;
            for (int i = 0; i < messageMenu.labels.length; ++i) {
                int itemWidth = lineHeight * 2 + (int) paint.measureText(messageMenu.labels[i]);
                if (menuWidth < itemWidth) {
                    menuWidth = itemWidth;
                }
            }
            // The saved chat-history flag is read fresh, so the '聊天保存' check matches storage: a
            // positive value means checked.
            byte saveFlag = ChatHistoryStore.readChatHistory(selectedContact.photoId, false);
            selectedContact.priority = saveFlag;
            if (saveFlag > 0) {
                messageMenu.checked[0] = true;
            } else {
                messageMenu.checked[0] = false;
            }
            placeMenu(messageMenu, mx, my - menuHeight / 5, menuWidth, menuHeight);
            messageMenu.dragging = true;
            drawToSurface();
            return;
        }
        if (label.equals("消息声音")) {
            // The sound submenu opens beside messageMenu's row 2, the row holding '消息声音'.
            int mx = messageMenu.bounds.left + messageMenu.bounds.width - 15;
            int my = messageMenu.bounds.top + 3 + messageMenu.getRowHeight() * 2 + messageMenu.getRowHeight() / 2;
            messageMenu.focusedRow = index;
            ChatHistory.loadSaySound(selectedContact.name, selectedContact.photoId, selectedContact);
            boolean[] flags = new boolean[soundMenu.labels.length];
            for (int i = 0; i < flags.length; ++i) {
                flags[i] = false;
            }
            // syncState, filled in by loadSaySound, picks the checked row. An out-of-range value
            // checks row 1.
            if (selectedContact.syncState >= 0 && selectedContact.syncState < flags.length) {
                flags[selectedContact.syncState] = true;
            } else {
                flags[1] = true;
            }
            soundMenu.checked = flags;
            int menuRowHeight = lineHeight + lineHeight;
            soundMenu.setRowHeight(menuRowHeight);
            int menuHeight = menuRowHeight * soundMenu.labels.length + 5;
            int menuWidth = 80;
            Paint paint = ChatLayout.paintBelow1;
            for (int i = 0; i < soundMenu.labels.length; ++i) {
                int itemWidth = lineHeight * 2 + (int) paint.measureText(soundMenu.labels[i]);
                if (menuWidth < itemWidth) {
                    menuWidth = itemWidth;
                }
            }
            placeMenu(soundMenu, mx, my - menuHeight / 5, menuWidth, menuHeight);
            soundMenu.dragging = true;
            drawToSurface();
            return;
        }
        if (label.equals("消息图标")) {
            // The icon submenu opens beside messageMenu's row 1, the row holding '消息图标'.
            int mx = messageMenu.bounds.left + messageMenu.bounds.width - 15;
            int my = messageMenu.bounds.top + 3 + messageMenu.getRowHeight() + messageMenu.getRowHeight() / 2;
            messageMenu.focusedRow = index;
            int menuRowHeight = lineHeight + lineHeight;
            iconMenu.setRowHeight(menuRowHeight);
            int menuHeight = menuRowHeight * iconMenu.labels.length + 5;
            int menuWidth = 90;
            Paint paint = ChatLayout.paintBelow1;
            for (int i = 0; i < iconMenu.labels.length; ++i) {
                int itemWidth = lineHeight * 2 + (int) paint.measureText(iconMenu.labels[i]);
                if (menuWidth < itemWidth) {
                    menuWidth = itemWidth;
                }
            }
            for (int i = 0; i < iconMenu.checked.length; ++i) {
                iconMenu.checked[i] = false;
            }
            // uploadState picks one of the three exclusive rows, and retries above 0 also checks
            // the last row. Values outside 0..2 become 2, and type 0 with retries set also becomes
            // 2, the same rule as when '图标优先' is switched on.
            selectedContact.uploadState = MsgIconFile.readMsgIconType(selectedContact.name);
            selectedContact.retries = MsgIconFile.readMsgIconCover(selectedContact.name);
            if (selectedContact.uploadState < 0 || selectedContact.uploadState >= iconMenu.checked.length - 1) {
                selectedContact.uploadState = 2;
            }
            if (selectedContact.uploadState == 0 && selectedContact.retries > 0) {
                selectedContact.uploadState = 2;
            }
            iconMenu.checked[selectedContact.uploadState] = true;
            if (selectedContact.retries > 0) {
                iconMenu.checked[iconMenu.checked.length - 1] = true;
            }
            placeMenu(iconMenu, mx, my - menuHeight / 5, menuWidth, menuHeight);
            iconMenu.dragging = true;
            drawToSurface();
            return;
        }
        // Row 0 resets to the plain background with default colours, and rows 1..n pick a built-in
        // image and its theme. Row n+1 opens the file picker, row n+2 the brightness popup, rows
        // n+3 and n+4 the colour rows. Any other row just closes the menus.
        if (source == backgroundMenu) {
            dismissMenus();
            // A negative index means nothing was picked, so the panel only redraws.
            if (index < 0) {
                drawToSurface();
            } else if (index == 0) {
                customBackgroundName = null;
                backgroundIndex = -1;
                textColor = new ArgbColor(0, false);
                signColor = new ArgbColor(ArgbColor.PALETTE_22, true);
                backgroundMode = 0;
                backgroundValue = 0;
                brightnessPanel.selectedIndex = 0;
                brightnessPanel.brightness = 0;
                brightnessPanel.contrast = 0;
                backgroundMenu.hoverRow = index;
                skipNextSave = false;
                backgroundDirty = true;
                // The last three itemColors entries belong to the text swatch, the signature
                // swatch and the cancel row, so -3 and -2 address the two swatches.
                backgroundMenu.itemColors[backgroundMenu.itemColors.length - 3] = textColor;
                backgroundMenu.itemColors[backgroundMenu.itemColors.length - 2] = signColor;
                if (brightnessPanel.pressed) {
                    brightnessPanel.pressed = false;
                }
                drawToSurface();
            } else if (index < TT365.backgroundNames.length + 1) {
                customBackgroundName = null;
                backgroundIndex = index - 1;
                brightnessPanel.selectedIndex = 0;
                brightnessPanel.brightness = 0;
                brightnessPanel.contrast = 0;
                // A theme saved earlier for this image wins; otherwise ThemeStore.getThemeColors
                // supplies defaults for this index.
                int[] colors = ThemeStore.readTheme("NearByGZ", TT365.argsList[backgroundIndex]);
                if (colors == null || colors.length < 4) {
                    colors = ThemeStore.getThemeColors(backgroundIndex);
                }
                if (colors != null && colors.length > 3) {
                    backgroundMode = colors[0];
                    backgroundValue = colors[1];
                    textColor = new ArgbColor(colors[2], false);
                    signColor = new ArgbColor(colors[3], false);
                    backgroundMenu.itemColors[backgroundMenu.itemColors.length - 3] = textColor;
                    backgroundMenu.itemColors[backgroundMenu.itemColors.length - 2] = signColor;
                    // A value of 0 or less turns the adjustment off. The brightness popup is then
                    // preset to row 1 with the brightness for mode 1, or row 2 with the contrast
                    // for mode -1.
                    if (backgroundValue <= 0) {
                        backgroundMode = 0;
                    }
                    if (backgroundMode == 1) {
                        brightnessPanel.selectedIndex = 1;
                        brightnessPanel.brightness = backgroundValue;
                    } else if (backgroundMode == -1) {
                        brightnessPanel.selectedIndex = 2;
                        brightnessPanel.contrast = backgroundValue;
                    }
                } else if (index < 4) {
                    backgroundMode = 0;
                    backgroundValue = 0;
                } else {
                    backgroundMode = -1;
                    backgroundValue = 50;
                }
                skipNextSave = false;
                backgroundDirty = true;
                backgroundMenu.hoverRow = index;
                drawToSurface();
            } else if (index == TT365.backgroundNames.length + 1) {
                // Passes this panel as the FileCallback; the chosen file arrives in onFileReady.
                TT365View.startTreeGen((FileCallback) this);
            } else if (index == TT365.backgroundNames.length + 2) {
                // The brightness popup opens only when an image is chosen; otherwise a message
                // dialog is shown instead.
                if (customBackgroundName != null || backgroundIndex != -1) {
                    // Popup rows are 1 2/3 line heights, and the width is at least 120. The popup
                    // opens right of backgroundMenu, centred on the brightness row, raised by a
                    // fifth of its height and clamped into the panel.
                    int itemHeight = lineHeight + lineHeight * 2 / 3;
                    brightnessPanel.rowHeight = itemHeight;
                    int panelHeight = itemHeight * brightnessPanel.labels.length + 10;
                    Paint paint = ChatLayout.paintBelow1;
                    int menuWidth = 120;
                    for (int i = 0; i < brightnessPanel.labels.length; ++i) {
                        int itemWidth = lineHeight * 2 + lineHeight / 2 + (int) paint.measureText(brightnessPanel.labels[i]);
                        if (menuWidth < itemWidth) {
                            menuWidth = itemWidth;
                        }
                    }
                    int mx = backgroundMenu.bounds.left + backgroundMenu.bounds.width;
                    int my = backgroundMenu.bounds.top + 3 + backgroundMenu.getRowHeight() * index + backgroundMenu.getRowHeight() / 2 - panelHeight / 2;
                    if (mx + menuWidth > bounds.left + bounds.width) {
                        mx = bounds.left + bounds.width - menuWidth;
                    }
                    if (mx < bounds.left) {
                        mx = bounds.left;
                    }
                    my -= panelHeight / 5;
                    if (my < bounds.top) {
                        my = bounds.top;
                    }
                    if (my + panelHeight > bounds.top + bounds.height) {
                        my = bounds.top + bounds.height - panelHeight;
                    }
                    // A popup taller than the panel is pinned to the top and its height is cut to
                    // the panel's height.
                    if (my < bounds.top) {
                        my = bounds.top;
                        panelHeight = bounds.top + bounds.height - my;
                    }
                    brightnessPanel.selectedIndex = 0;
                    brightnessPanel.brightness = 0;
                    brightnessPanel.contrast = 0;
                    if (backgroundValue <= 0) {
                        backgroundMode = 0;
                    }
                    if (backgroundMode == 1) {
                        brightnessPanel.selectedIndex = 1;
                        brightnessPanel.brightness = backgroundValue;
                    } else if (backgroundMode == -1) {
                        brightnessPanel.selectedIndex = 2;
                        brightnessPanel.contrast = backgroundValue;
                    }
                    brightnessPanel.setBounds(mx, my, menuWidth, panelHeight);
                    brightnessPanel.pressed = true;
                    // dismissMenus closed backgroundMenu at the start of this branch; it is
                    // reopened so it stays visible behind the popup.
                    backgroundMenu.dragging = true;
                    drawToSurface();
                    return;
                }
                TT365.mainView.showDialog("未选定背景图片，不需要进行亮度调整！", 0, null);
            } else if (index != TT365.backgroundNames.length + 3 && index != TT365.backgroundNames.length + 4) {
                dismissMenus();
                drawToSurface();
            } else {
                // colorTarget tells setValue and getValue which of the two colours the picker
                // works on.
                if (index == TT365.backgroundNames.length + 3) {
                    colorTarget = 0;
                } else {
                    colorTarget = 1;
                }
                TT365View.colorSource = this;
                backgroundMenu.dragging = false;
                drawToSurface();
                TT365.mainView.log("TT_ColorPDia");
            }
        } else if (label.equals("资料")) {
            dismissMenus();
            TreeNode treeNode = new TreeNode();
            treeNode.name = selectedContact.name;
            treeNode.id = selectedContact.photoId;
            treeNode.history = new ChatHistory();
            treeNode.signature = selectedContact.detail;
            host.profileEditor = ChatManager.getGroupInfo(treeNode.name);
            if (host.profileEditor == null || host.profileEditor.destroyed) {
                SaveData saveData = ChatManager.getPeerInfo(treeNode.name);
                host.profileEditor = new ProfileEditor(treeNode, saveData, true, host, 0);
                host.profileEditor.setBounds4(host.bounds.left, host.bounds.top, host.bounds.width, host.bounds.height);
                ChatManager.putGroupInfo(treeNode.name, host.profileEditor);
            }
            host.profileEditor.loadProfile();
        } else if (label.equals("微博")) {
            dismissMenus();
            TreeNode treeNode = new TreeNode();
            treeNode.name = selectedContact.name;
            treeNode.id = selectedContact.photoId;
            treeNode.history = new ChatHistory();
            treeNode.signature = selectedContact.detail;
            com.tt365.blacklist.data.TreeNode target = new com.tt365.blacklist.data.TreeNode();
            target.title = treeNode.name;
            host.weiboPage = new WeiboPage(treeNode.name, treeNode.id, target, 0, host, 0);
            host.weiboPage.setBounds4(host.bounds.left, host.bounds.top, host.bounds.width, host.bounds.height);
            ChatManager.putContact(treeNode.name, host.weiboPage);
            host.weiboPage.load();
        } else if (label.equals("相册")) {
            dismissMenus();
            TreeNode treeNode = new TreeNode();
            treeNode.name = selectedContact.name;
            treeNode.id = selectedContact.photoId;
            treeNode.history = new ChatHistory();
            treeNode.signature = selectedContact.detail;
            host.photoAlbum = ChatManager.getProfile(treeNode.name);
            if (host.photoAlbum == null || host.photoAlbum.closed) {
                host.photoAlbum = new PhotoAlbumView(treeNode.name, treeNode.id, true, host, 0);
                host.photoAlbum.setBounds4(host.bounds.left, host.bounds.top, host.bounds.width, host.bounds.height);
                ChatManager.putProfile(treeNode.name, host.photoAlbum);
            }
            host.photoAlbum.loadList();
        } else if (label.equals("打开聊天窗口")) {
            dismissMenus();
            SearchPage.openChat(selectedContact);
        } else if (label.equals("取消关注")) {
            dismissMenus();
            drawToSurface();
            TT365.mainView.postEvent("TT_AskDia2", "NB_QXGZ:" + selectedContact.photoId + "-" + selectedContact.name);
        } else if (label.equals("拉黑")) {
            dismissMenus();
            TT365.mainView.isReady2();
            TT365.mainView.postEvent("TT_AskDia2", "NB_Del:" + selectedContact.photoId + "-" + selectedContact.name);
        } else if (label.equals("加为TT好友")) {
            dismissMenus();
            drawToSurface();
            if (selectedContact != null && !selectedContact.isFriend) {
                TreeNode myInfo = TT365.getFirstItem();
                String myName = myInfo != null ? myInfo.name : "x";
                TT365View.pendingFriendName = selectedContact.name;
                TT365View.pendingMessage = myName;
                TT365.mainView.log("TT_AddFriend");
            }
        } else if (label.equals("修改显示名")) {
            dismissMenus();
            drawToSurface();
            TT365.keyboardCallback = this;
            TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.friendAlias);
            TT365.mainView.release();
        } else if (source == soundMenu) {
            soundMenu.dragging = false;
            if (index == soundMenu.labels.length - 1) {
                dismissMenus();
                try {
                    TreeNode treeNode = new TreeNode();
                    treeNode.name = selectedContact.name;
                    treeNode.history = new ChatHistory();
                    VoiceRecordPage voicePage = new VoiceRecordPage(selectedContact.name, treeNode.history, messageType);
                    voicePage.setBounds(0, 0, screenWidth, screenHeight);
                    TT365View.setOverlay(voicePage, true);
                } catch (Throwable ignored) {
                }
            } else {
                if (selectedContact.syncState != index) {
                    selectedContact.syncState = (byte) index;
                    ChatHistory.playSoundEffect(index, false);
                    ChatHistory.saveSaySoundId(selectedContact.name, selectedContact.photoId, selectedContact, index);
                }
                drawToSurface();
            }
        } else if (source == messageMenu) {
            // Flips the '聊天保存' check and writes 1 or 0 as the contact's chat-history flag.
            if (label.equals("聊天保存")) {
                messageMenu.checked[0] = !messageMenu.checked[0];
                byte saveChat = (byte) (messageMenu.checked[0] ? 1 : 0);
                selectedContact.priority = saveChat;
                ChatHistoryStore.writeChatHistory(selectedContact.photoId, saveChat, false);
                drawToSurface();
            }
        } else if (source == iconMenu) {
            // The first three rows set uploadState, and '图标优先' toggles retries between 0 and 1.
            // '无图标' also clears retries, and switching retries on with type 0 forces type 2. Each
            // value is written to MsgIconFile only when it changed.
            byte oldType = selectedContact.uploadState;
            byte oldCover = selectedContact.retries;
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
            boolean changed = false;
            if (oldType != selectedContact.uploadState) {
                // Only the exclusive rows are cleared here; the toggle row keeps its own check.
                for (int i = 0; i < iconMenu.checked.length - 1; ++i) {
                    iconMenu.checked[i] = false;
                }
                iconMenu.checked[selectedContact.uploadState] = true;
                MsgIconFile.writeMsgIconType(selectedContact.name, selectedContact.uploadState);
                changed = true;
            }
            if (oldCover != selectedContact.retries) {
                MsgIconFile.writeMsgIconCover(selectedContact.name, selectedContact.retries);
                changed = true;
            }
            if (changed) {
                drawToSurface();
            }
        } else if (source == contextMenu) {
            if (brightnessPanel.selectedIndex == 1) {
                brightnessPanel.setBrightness((index + 1) * 2);
            } else if (brightnessPanel.selectedIndex == 2) {
                brightnessPanel.setContrast((index + 1) * 2);
            }
            contextMenu.dragging = false;
            drawToSurface();
        }
    }

    /**
     * Repaints the whole panel. It cancels any pending redraw, marks the pooled pieces inactive
     * and runs layout if needed. It reloads the background when asked, then draws the rows and the
     * open popups in a fixed order, later ones over earlier ones; a redraw is scheduled whenever
     * animated pieces were used.
     */
    @Override
    public final void draw(Canvas canvas) {
        try {
            cancelRedrawTimer();
            if (imageCache != null) {
                try {
                    for (int j = 0; j < imageCache.size; ++j) {
                        Piece piece = ViewPool.get(imageCache, j);
                        if (piece != null) {
                            piece.active = false;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            iconCacheUsed = 0;
            if (layoutDirty) {
                updateLayout();
            }
            // Built-in images load from the assets path "images/backgrounds/" plus the argsList
            // name, and custom ones from TT365.backgroundDir. An image without a bitmap is
            // dropped, and the current choice is saved after each reload.
            if (backgroundImage == null || backgroundDirty) {
                if (!destroyed) {
                    backgroundDirty = false;
                    BitmapHolder.recycle(backgroundImage);
                    backgroundImage = null;
                    if (customBackgroundName == null) {
                        if (backgroundIndex >= 0 && backgroundIndex <= TT365.argsList.length - 1) {
                            backgroundImage = new BitmapHolder();
                            BitmapHolder.loadFromAssets(backgroundImage, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.argsList[backgroundIndex], 1);
                        }
                    } else {
                        File bgFile = new File(TT365.backgroundDir, customBackgroundName);
                        if (bgFile.exists()) {
                            backgroundImage = new BitmapHolder();
                            BitmapHolder.loadFromFile(backgroundImage, bgFile, 1);
                        }
                    }
                    if (backgroundImage != null && backgroundImage.bitmap == null) {
                        BitmapHolder.recycle(backgroundImage);
                        backgroundImage = null;
                    }
                    saveBackground();
                }
                if (backgroundImage != null) {
                    TT365.mainView.stage = 0;
                }
            }
            // REPLACE with the full screen clears any clip left from an earlier frame.
            canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
            drawContacts(canvas);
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
            if (brightnessPanel != null && brightnessPanel.pressed) {
                brightnessPanel.draw(canvas);
            }
            if (contextMenu != null && contextMenu.dragging) {
                contextMenu.draw(canvas);
            }
            // A non-zero count means at least one animated avatar is on screen, so another frame
            // is wanted.
            if (iconCacheUsed > 0) {
                scheduleRedraw();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Scroll callback where layout.height is the vertical delta. With bounds.height 400, maxScroll
     * 1000, offset -550 and delta -100 the candidate is -650; since 400 + 650 > 1000 it is clamped
     * to -600. The panel redraws only when the offset changes.
     */
    @Override
    public final void onItemAction(Layout layout, int index) {
        int deltaY = layout.height;
        if (deltaY == 0) {
            return;
        }
        int candidateOffset = deltaY + scrollOffset;
        if (candidateOffset > 0) {
            candidateOffset = 0;
        } else if (bounds.height - candidateOffset > maxScroll) {
            candidateOffset = bounds.height - maxScroll;
        }
        if (scrollOffset != candidateOffset) {
            scrollOffset = candidateOffset;
            drawToSurface();
        }
    }

    /**
     * Copies a picked image into TT365.backgroundDir, makes it the custom background with no
     * adjustment, deletes the source and marks the background dirty. A name already in use gets a
     * numeric suffix, so "sky.jpg" becomes "sky_2.jpg", then "sky_3.jpg".
     */
    @Override
    public final void onFileReady(String fileName, File sourceFile) {
        if (!sourceFile.exists()) {
            return;
        }
        File originalFile = new File(TT365.backgroundDir, fileName);
        File targetFile;
        if (originalFile.exists()) {
            try {
                String baseName;
                String extension;
                // The split is at the first dot, so "a.b.jpg" gives base "a" and extension
                // "b.jpg", which becomes "a_2.b.jpg".
                int dot = fileName.indexOf(".");
                if (dot != -1) {
                    extension = fileName.substring(dot + 1);
                    baseName = fileName.substring(0, dot);
                } else {
                    extension = "";
                    baseName = fileName;
                }
                String candidateName;
                int suffix = 2;
                while (true) {
                    candidateName = baseName + "_" + suffix;
                    if (!extension.equals("")) {
                        candidateName = candidateName + "." + extension;
                    }
                    targetFile = new File(TT365.backgroundDir, candidateName);
                    if (!targetFile.exists()) {
                        break;
                    }
                    ++suffix;
                }
                fileName = candidateName;
            } catch (Throwable t) {
                targetFile = originalFile;
            }
        } else {
            targetFile = originalFile;
        }
        // If the copy fails, nothing is changed and the source file is kept.
        try {
            targetFile.createNewFile();
            FileUtil.copyFile(sourceFile, targetFile);
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }
        try {
            sourceFile.delete();
        } catch (Throwable ignored) {
        }
        customBackgroundName = fileName;
        backgroundMode = 0;
        backgroundValue = 0;
        skipNextSave = false;
        backgroundDirty = true;
        if (backgroundMenu != null && backgroundMenu.hoverRow != TT365.backgroundNames.length + 1) {
            backgroundMenu.hoverRow = TT365.backgroundNames.length + 1;
        }
        if (brightnessPanel != null && brightnessPanel.pressed) {
            brightnessPanel.pressed = false;
        }
        TT365.mainView.stage = 0;
        TT365.mainView.isReady2();
    }

    @Override
    public final void setVisible(boolean visible) {
    }

    /**
     * Commits a pending display-name edit exactly as a press does while input mode is on.
     */
    @Override
    public final void tick() {
        boolean saved = false;
        if (TT365.inputMode > 0) {
            String text = TT365.inputField.getText().toString();
            if (text == null) {
                text = "";
            }
            selectedContact.path = text;
            TreeNode treeNode = new TreeNode();
            treeNode.type = 1;
            treeNode.name = selectedContact.name;
            treeNode.id = selectedContact.photoId;
            ShowNameStore.saveShowName(treeNode, text);
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE", "N");
            saved = true;
        }
        if (saved) {
            TT365.mainView.isReady2();
        }
    }

    /**
     * Handles a move. It is ignored while the header button is held or after a press that only
     * closed popups. Otherwise it goes to the first open popup being touched, or else scrolls the
     * list.
     */
    @Override
    public final void setPosition(int x, int y) {
        try {
            if (!backgroundButton.disabled && !menuDismissed) {
                if (soundMenu != null && soundMenu.dragging && soundMenu.touching) {
                    soundMenu.onDrag(x, y);
                } else if (iconMenu != null && iconMenu.dragging && iconMenu.touching) {
                    iconMenu.onDrag(x, y);
                } else if (contextMenu != null && contextMenu.dragging && contextMenu.touching) {
                    contextMenu.onDrag(x, y);
                } else if (brightnessPanel != null && brightnessPanel.pressed && brightnessPanel.dragging) {
                    BrightnessPopup.warmUp();
                } else if (messageMenu != null && messageMenu.dragging && messageMenu.touching) {
                    messageMenu.onDrag(x, y);
                } else if (friendMenu != null && friendMenu.dragging && friendMenu.touching) {
                    friendMenu.onDrag(x, y);
                } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.touching) {
                    backgroundMenu.onDrag(x, y);
                } else if (maxScroll > bounds.height && scrolling) {
                    // A drag starts only after the finger has moved lineHeight vertically from the
                    // press; smaller moves still count as a tap. Starting a drag cancels the long
                    // press.
                    if (!dragStarted) {
                        int dy = y > lastTouchY ? y - lastTouchY : lastTouchY - y;
                        if (dy < lineHeight) {
                            return;
                        }
                        cancelLongPress();
                        dragStarted = true;
                    }
                    lastTouchX = x;
                    lastTouchY = y;
                    Layout layout = new Layout();
                    layout.flags = 1;
                    layout.left = x;
                    layout.top = y;
                    // Each point sent to the scroller carries, in index, the milliseconds elapsed
                    // since the press.
                    layout.index = (int) (System.currentTimeMillis() - pressTime);
                    TT365.scroller.addPoint(layout);
                    pendingFlag = false;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void setEnabled(boolean focused) {
    }

    /**
     * Starts an 80 ms one-shot redraw unless one is pending or the panel is destroyed. draw
     * cancels it and schedules again, which keeps frames coming while animated avatars are
     * visible.
     */
    public final void scheduleRedraw() {
        if (!destroyed && redrawTimer == null) {
            redrawTimer = new Timer();
            redrawTask = new ContactListRefreshTask(this);
            redrawTimer.schedule(redrawTask, 80L);
        }
    }

    /**
     * Handles a release. It finishes a header-button press, ends a drag, or treats the release as
     * a tap on the pressed row: on the avatar it opens the contact menu, elsewhere in the row it
     * opens the chat.
     */
    @Override
    public final void setScroll(int x, int y) {
        try {
            touchActive = false;
            cancelLongPress();
            if (backgroundButton.disabled) {
                backgroundButton.disabled = false;
                backgroundButton.drawToSurface();
                // Only a release still inside the button opens backgroundMenu, anchored below the
                // header.
                if (backgroundButton.containsPoint(x, y)) {
                    int menuY = bounds.top + headerHeight + 1;
                    dismissMenus();
                    // Rows n + 3 and n + 4 are the colour rows; their swatches are refreshed
                    // before the menu is shown.
                    int colorIdx = TT365.backgroundNames.length + 1 + 1 + 1;
                    backgroundMenu.itemColors[colorIdx] = textColor;
                    backgroundMenu.itemColors[colorIdx + 1] = signColor;
                    if (customBackgroundName != null) {
                        backgroundMenu.hoverRow = TT365.backgroundNames.length + 1;
                    } else {
                        backgroundMenu.hoverRow = backgroundIndex + 1;
                    }
                    if (backgroundMenu.hoverRow < 0) {
                        backgroundMenu.hoverRow = 0;
                    }
                    int menuRowHeight = lineHeight + lineHeight;
                    backgroundMenu.setRowHeight(menuRowHeight);
                    int menuHeight = menuRowHeight * backgroundMenu.labels.length + 5;
                    int menuWidth = 130;
                    Paint paint = ChatLayout.paintBelow1;
                    for (int i = 0; i < backgroundMenu.labels.length; ++i) {
                        // Rows are sized with three line heights plus the label width, more than
                        // the other menus use.
                        int itemWidth = lineHeight * 3 + (int) paint.measureText(backgroundMenu.labels[i]);
                        if (menuWidth < itemWidth) {
                            menuWidth = itemWidth;
                        }
                    }
                    int menuX = screenWidth - x - menuWidth < 70 ? screenWidth - menuWidth - 70 : x;
                    placeMenu(backgroundMenu, menuX, menuY - menuHeight / 5, menuWidth, menuHeight);
                    backgroundMenu.dragging = true;
                    drawToSurface();
                }
            } else if (menuDismissed) {
                menuDismissed = false;
            } else if (soundMenu != null && soundMenu.dragging && soundMenu.touching) {
                soundMenu.onRelease(x, y);
            } else if (iconMenu != null && iconMenu.dragging && iconMenu.touching) {
                iconMenu.onRelease(x, y);
            } else if (contextMenu != null && contextMenu.dragging && contextMenu.touching) {
                contextMenu.onRelease(x, y);
            } else if (brightnessPanel != null && brightnessPanel.pressed && brightnessPanel.dragging) {
                brightnessPanel.onTouchUp(x, y);
            } else if (messageMenu != null && messageMenu.dragging && messageMenu.touching) {
                messageMenu.onRelease(x, y);
            } else if (friendMenu != null && friendMenu.dragging && friendMenu.touching) {
                friendMenu.onRelease(x, y);
            } else if (backgroundMenu != null && backgroundMenu.dragging && backgroundMenu.touching) {
                backgroundMenu.onRelease(x, y);
            } else if (scrolling && dragStarted) {
                scrolling = false;
                dragStarted = false;
                Layout layout = new Layout();
                layout.flags = 2;
                layout.left = x;
                layout.top = y;
                layout.index = (int) (System.currentTimeMillis() - pressTime);
                TT365.scroller.addPoint(layout);
                hoveredContact = null;
                drawToSurface();
            } else {
                scrolling = false;
                dragStarted = false;
                if (hoveredContact != null) {
                    // A tap inside the avatar square selects the contact and opens its menu;
                    // anywhere else in the row opens the chat.
                    if (x >= hoveredContact.extras.left && x < hoveredContact.extras.left + rowHeight && y >= hoveredContact.extras.top && y < hoveredContact.extras.top + rowHeight) {
                        selectedContact = hoveredContact;
                        showContactMenu(x, y);
                    } else {
                        dismissMenus();
                        SearchPage.openChat(hoveredContact);
                    }
                    hoveredContact = null;
                    drawToSurface();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final int getValue() {
        return colorTarget == 0 ? textColor.getArgb() : signColor.getArgb();
    }

    /**
     * Tears the panel down: it blocks timers and reloads, frees the shared background image and
     * every thumbnail, and empties the shared contactList, which affects all panels.
     */
    @Override
    public final void reset2() {
        destroyed = true;
        cancelRedrawTimer();
        cancelLongPress();
        if (backgroundImage != null) {
            BitmapHolder.recycle(backgroundImage);
            backgroundImage = null;
        }
        try {
            if (contactList != null) synchronized (contactList) {
                for (int i = 0; i < contactList.size(); ++i) {
                    PhotoInfo photoInfo = (PhotoInfo) contactList.get(i);
                    if (photoInfo != null) {
                        FrameCursor.release(photoInfo.thumbnail);
                    }
                }
                contactList.clear();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final boolean isPlaying() {
        return false;
    }

    /**
     * Draws straight into the TT365.surface holder, locking only this panel's rectangle. It does
     * nothing until the surface's frameCounter reaches minFrames or maxFrames; before stage 3 it
     * calls isReady2 on the surface instead.
     */
    @Override
    public final void drawToSurface() {
        try {
            if (TT365.surface != null && (TT365.surface.frameCounter >= TT365.surface.minFrames || TT365.surface.frameCounter >= TT365.surface.maxFrames)) {
                if (TT365.surface.stage < 3) {
                    TT365.surface.isReady2();
                } else {
                    Canvas canvas = null;
                    boolean locked = false;
                    try {
                        canvas = TT365.surface.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
                        if (canvas != null) {
                            locked = true;
                            draw(canvas);
                        }
                    } catch (Throwable ignored) {
                    }
                    // unlockCanvasAndPost runs only after a successful lock, as SurfaceHolder
                    // requires.
                    if (locked) {
                        try {
                            TT365.surface.holder.unlockCanvasAndPost(canvas);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final boolean isFinished() {
        return false;
    }

    /**
     * Stores a new adjustment mode and value for the background and saves them immediately.
     */
    @Override
    public final void onOptionSelected(int mode, int value) {
        backgroundMode = mode;
        backgroundValue = value;
        skipNextSave = false;
        saveBackground();
        TT365.mainView.stage = 0;
        TT365.mainView.isReady2();
    }

    /**
     * The panel is active only when its host is the selected listener, shows tab 1 and has no
     * overlay.
     */
    @Override
    public final boolean isReady() {
        return TT365View.isSelectedListener(host) && host.activeTab == 1 && !host.hasOverlay();
    }

    @Override
    public final void release() {
    }

    /**
     * Opens the 2..100 value picker near (x, y) with two-line-height rows and a width of at least
     * 70. If it would reach the screen's right edge it is moved to end 1 pixel before it.
     */
    @Override
    public final void onValueSelected(int x, int y) {
        int menuRowHeight = lineHeight + lineHeight;
        contextMenu.setRowHeight(menuRowHeight);
        int menuHeight = menuRowHeight * contextMenu.labels.length + 5;
        int menuWidth = 70;
        Paint paint = ChatLayout.paintBelow1;
        for (int i = 0; i < contextMenu.labels.length; ++i) {
            int itemWidth = lineHeight * 2 + (int) paint.measureText(contextMenu.labels[i]);
            if (menuWidth < itemWidth) {
                menuWidth = itemWidth;
            }
        }
        int menuX = screenWidth - x - menuWidth <= 0 ? screenWidth - menuWidth - 1 : x;
        placeMenu(contextMenu, menuX, y - menuHeight / 5, menuWidth, menuHeight);
        contextMenu.dragging = true;
        drawToSurface();
    }

    @Override
    public final com.tt365.util.Frame getController() {
        return bounds;
    }

    /**
     * Frees every contact's thumbnail; drawContacts loads them again on demand.
     */
    public final void releaseAllImages() {
        try {
            for (int i = 0; i < contactList.size(); ++i) {
                try {
                    PhotoInfo contact = (PhotoInfo) contactList.get(i);
                    FrameCursor.release(contact.thumbnail);
                    contact.thumbnail = null;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Opens the contact menu once a press on a row has been held long enough
    public final void checkLongPress() {
        // Reached from the long-press timer. It fires at most once per press, only while the
        // finger is down, TT365.busyCount is 0 and at least 1000 ms have passed since the press.
        if (!longPressFired && touchActive && TT365.busyCount == 0 && System.currentTimeMillis() - touchStartTime >= 1000L) {
            longPressFired = true;
            if (hoveredContact != null) {
                selectedContact = hoveredContact;
                showContactMenu(touchX, touchY);
                hoveredContact = null;
                drawToSurface();
            }
        }
    }

    static {
        // Shared defaults. A value of -1 for backgroundIndex and for colorTarget means nothing has
        // been chosen, and backgroundDirty set to true makes the first draw load the background.
        useNewLayout = true;
        showSignature = true;
        greyFilter = null;
        friendMenu = null;
        messageMenu = null;
        soundMenu = null;
        iconMenu = null;
        selectedContact = null;
        backgroundIndex = -1;
        customBackgroundName = null;
        backgroundImage = null;
        backgroundDirty = true;
        backgroundMode = 0;
        backgroundValue = 0;
        backgroundMenu = null;
        brightnessPanel = null;
        contextMenu = null;
        messageType = 2;
        pendingSave = false;
        pendingReload = false;
        textColor = new ArgbColor(0, false);
        signColor = new ArgbColor(64, 64, 64);
        colorTarget = -1;
        skipNextSave = false;
        contactList = new ArrayList();
    }
}
