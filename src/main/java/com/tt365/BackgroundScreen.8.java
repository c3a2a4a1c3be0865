package com.tt365;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Region;

import com.tt365.editor.FileCallback;
import com.tt365.BlacklistMenu;
import com.tt365.net.Connection;
import com.tt365.net.GroupInfoScreen;
import com.tt365.net.GroupNewsPanel;
import com.tt365.net.Packet;
import com.tt365.net.ProfileEditor;
import com.tt365.net.SearchPage;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.pool.Piece;
import com.tt365.pool.ViewPool;
import com.tt365.storage.NearbyAutoFlag;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;
import com.tt365.Tickable;

import java.io.File;
import java.util.Timer;

/**
 * Main screen painter. Static fields hold state shared by every instance: the background choice,
 * the floating lists and the overlay windows. Instance fields hold the scroll and layout state of
 * the tree view.
 */
public final class BackgroundScreen extends ChatLayout implements FileCallback, MenuListener, Refreshable, LayoutPanel, Tickable, ItemClickListener, ValueHolder, ListActionListener, com.tt365.net.imagepicker.FileCallback {
    public static ColorMatrixColorFilter colorFilter2 = null;
    public static HitBox boundsRect = new HitBox();
    public static BitmapHolder backgroundImage = null;
    public static boolean highlight = false;
    public static ScrollableList contactMenu = null;
    public static ScrollableList avatarItem = null;
    public static ScrollableList friendItem = null;
    public static ScrollableList downArrow = null;
    public static ScrollableList chatPanel2 = null;
    public static ScrollableList blockItem = null;
    public static ScrollableList chatGroupMenu = null;
    public static ScrollableList blacklistMenuSource = null;
    public static ScrollableList backButton = null;
    public static ScrollableList blacklistMenu = null;
    public static ScrollableList eleventhOverlay = null;
    public static ScrollableList actionPad = null;
    public static ScrollableList dpadLeft = null;
    public static ScrollableList dpadRight = null;
    public static ScrollableList badgeItem = null;
    public static int selectedIndex = -1;
    public static String customBackgroundPath = null;
    public static BitmapHolder backgroundBitmap = null;
    public static boolean backgroundNeedsLoad = true;
    public static int backgroundMode = 0;
    public static int backgroundValue = 0;
    public static ScrollableList backgroundItem = null;
    public static BrightnessPopup dialog = null;
    public static ScrollableList brightnessItem = null;
    public static ProfileEditor chatWindow = null;
    public static WeiboPage chatScreen = null;
    public static PhotoAlbumView albumWindow = null;
    public static GroupNewsPanel groupNewsWindow = null;
    public static ChatFrame activeGame = null;
    public static GroupInfoScreen errorScreen = null;
    public static ArgbColor colorNone = new ArgbColor(0, false);
    public static ArgbColor colorGray = new ArgbColor(64, 64, 64);
    public static boolean backgroundChanged = false;
    public static int leftMargin = 5;
    public static int minSpacing2 = 5;
    public static boolean chatEnabled = false;
    public int scrollOffset10 = 0;
    public Rect2 dirtyRect = new Rect2();
    public boolean enabled = true;
    public int dragDirection = 0;
    public int scrollOffsetY = 0;
    public int activePointerId = -1;
    public boolean busy = false;
    public int pageIndex = 0;
    public int contentWidth = 0;
    public int columnCount = 0;
    public int rowHeight = 22;
    public int bounceOffset = 0;
    public int topBound = 0;
    public int gestureKind = 0;
    public BlacklistMenu activeView = null;
    public SettingsPanel chatPanel = null;
    public boolean chatVisible = false;
    public boolean paused = false;
    public ScrollableList actionPanel = null;
    public ChatInputPanel dialogW = null;
    public ViewPool itemList = null;
    public int activeIndex = 0;
    public Timer refreshTimer = null;

    /**
     * Each frame either hands the whole canvas to the first visible overlay or draws the full
     * screen: background, title bar, node tree, scroll bars, dragged lists and notification icon.
     * Any Throwable is printed and the frame is dropped, so one faulty element cannot stop later
     * frames.
     */
    @Override
    public final void draw(Canvas canvas) {
        try {
            ColorMatrixColorFilter filter = null;
            if (this.dialogW != null) {
                this.dialogW.draw(canvas);
            } else {
                stopInputTimer();

                // Every pooled piece is marked unused at the start of a frame. Only pieces claimed
                // again while drawing count as in use afterwards.
                if (this.itemList != null) {
                    try {
                        for (int i = 0; i < this.itemList.count; i++) {
                            Piece piece = ViewPool.get(this.itemList, i);
                            if (piece != null) {
                                piece.inUse = false;
                            }
                        }
                    } catch (Throwable th) {
                    }
                }
                // activeIndex starts at 0 each frame. If drawing below raises it, another redraw
                // is scheduled at the end.
                this.activeIndex = 0;
                // Extends the clip to the whole screen, in case an earlier draw narrowed it.
                canvas.clipRect(0.0f, 0.0f, (float) screenWidth, (float) screenHeight, Region.Op.UNION);
                // Overlays are tested in a fixed priority order. Only the first one that is
                // showing gets drawn, and all the screens after it are skipped for this frame.
                if (activeGame != null && activeGame.showing) {
                    activeGame.drawChat(canvas);
                } else if (chatWindow != null && !chatWindow.destroyed && chatWindow.active) {
                    chatWindow.draw(canvas);
                } else if (chatScreen != null && !chatScreen.closed && chatScreen.visible) {
                    chatScreen.draw(canvas);
                } else if (TT365.weiboScreen != null && !TT365.weiboScreen.closed && TT365.weiboScreen.visible) {
                    TT365.weiboScreen.draw(canvas);
                } else if (albumWindow != null && !albumWindow.closed && albumWindow.running) {
                    albumWindow.draw(canvas);
                } else if (this.chatVisible && this.chatPanel != null) {
                    this.chatPanel.draw(canvas);
                } else if (this.activeView != null) {
                    this.activeView.draw(canvas);
                } else if (errorScreen != null) {
                    errorScreen.draw(canvas);
                } else {
                    // The background is reloaded only while not paused. backgroundNeedsLoad stays
                    // set when paused, so the load is retried on the first frame after resuming.
                    if (backgroundBitmap == null || backgroundNeedsLoad) {
                        if (!this.paused) {
                            backgroundNeedsLoad = false;
                            BitmapHolder.recycle(backgroundBitmap);
                            backgroundBitmap = null;
                            if (customBackgroundPath == null) {
                                // A built-in background comes from the assets folder. An index
                                // outside argsList leaves no bitmap, and the white fill is used
                                // instead.
                                if (selectedIndex >= 0 && selectedIndex <= TT365.argsList.length - 1) {
                                    backgroundBitmap = new BitmapHolder();
                                    BitmapHolder.loadFromAssets(backgroundBitmap, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.argsList[selectedIndex], 1);
                                }
                            } else {
                                File file = new File(TT365.backgroundDir, customBackgroundPath);
                                if (file.exists()) {
                                    backgroundBitmap = new BitmapHolder();
                                    BitmapHolder.loadFromFile(backgroundBitmap, file, 1);
                                }
                            }
                            // drop a holder whose bitmap failed to load
                            if (backgroundBitmap != null && backgroundBitmap.bitmap == null) {
                                BitmapHolder.recycle(backgroundBitmap);
                                backgroundBitmap = null;
                            }
                            logTreeState();
                        }
                        if (backgroundBitmap != null) {
                            TT365.mainView.dirtyCount = 0;
                        }
                    }
                    if (this.enabled) {
                        initLayoutSizes();
                    }
                    TT365.connection.initLayout();
                    if (backgroundBitmap != null && backgroundBitmap.bitmap != null) {
                        // The filter only scales red, green and blue, and alpha keeps its factor
                        // of 1. For example, mode 1 with value 20 gives f = 1.2, and any other
                        // mode with value 20 gives f = 0.8. Mode 0 or value 0 draws the bitmap
                        // unfiltered.
                        if (backgroundMode != 0 && backgroundValue != 0) {
                            ColorMatrix colorMatrix = new ColorMatrix();
                            // mode 1 brightens, any other mode darkens by backgroundValue percent
                            float f = backgroundMode == 1 ? 1.0f + backgroundValue / 100.0f : 1.0f - backgroundValue / 100.0f;
                            colorMatrix.set(new float[]{f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
                            filter = new ColorMatrixColorFilter(colorMatrix);
                        }
                        // Tiles the band from the bottom of the title bar down to dividerY.
                        TT365.drawTiled(canvas, backgroundBitmap, 0, TT365.titleBarHeight, screenWidth, dividerY - TT365.titleBarHeight, filter);
                    } else {
                        sizePaint.setARGB(255, 255, 255, 255);
                        canvas.drawRect(0.0f, (float) TT365.titleBarHeight, (float) screenWidth, (float) dividerY, sizePaint);
                        ArgbColor white = new ArgbColor(255, 255, 255);
                        // After the white fill, colorNone and colorGray are restored if they
                        // became white or fully transparent, so they stay visible against the
                        // fill.
                        if (colorNone.getArgb() == white.getArgb() || colorNone.getAlpha() == 0) {
                            colorNone = new ArgbColor(0, false);
                        }
                        if (colorGray.getArgb() == white.getArgb() || colorGray.getAlpha() == 0) {
                            colorGray = new ArgbColor(64, 64, 64);
                        }
                    }
                    // The title bar is painted after the background, so it always covers the top
                    // strip.
                    sizePaint.setARGB(255, 0, 134, 132);
                    canvas.drawRect(0.0f, 0.0f, (float) screenWidth, (float) TT365.titleBarHeight, sizePaint);
                    if (TT365.rootNode != null) {
                        int top = this.scrollOffsetY + TT365.titleBarHeight + minSpacing2;
                        int left = this.dragDirection + leftMargin;
                        int spacing2 = rowHeight / 2;
                        try {
                            TT365.updateActiveFlags();
                            this.bounceOffset = screenHeight * -10;
                            this.topBound = TT365.titleBarHeight;
                            this.columnCount = 0;
                            chatEnabled = false;
                            // contentWidth is taken from the columnCount this tree pass measures.
                            // Horizontal clamping and the horizontal scroll bar both depend on
                            // that value.
                            drawNodeTree(canvas, TT365.rootNode, left + spacing2, top, false);
                            this.contentWidth = this.columnCount;
                            // scroll bar along the scrolling direction
                            if (this.gestureKind == 2 && this.pageIndex > 0) {
                                // scrollOffsetY is never above 0 once clamped by onItemAction. For
                                // a 400 px viewport, pageIndex 1000 and scrollOffsetY -300, the
                                // bar starts 120 px below the title bar and is 160 px long.
                                int barStart = (dividerY - TT365.titleBarHeight) * (0 - this.scrollOffsetY) / this.pageIndex + TT365.titleBarHeight;
                                int length = (dividerY - TT365.titleBarHeight) * (dividerY - TT365.titleBarHeight) / this.pageIndex;
                                int barWidth = TT365.getColumnCount();
                                ArgbColor argbColor = new ArgbColor(ArgbColor.SCROLLBAR_COLOR, true);
                                sizePaint.setColor(argbColor.getArgb());
                                canvas.drawRect((float) (screenWidth - 1 - barWidth), (float) barStart, (float) (screenWidth - 1), (float) (barStart + length), sizePaint);
                            } else if (this.gestureKind == 1 && this.contentWidth > 0) {
                                // Same ratio across the screen width. For width 480, contentWidth
                                // 960 and dragDirection -240, the bar starts at x = 120 and is 240
                                // px wide.
                                int barStart = screenWidth * (0 - this.dragDirection) / this.contentWidth;
                                int length = screenWidth * screenWidth / this.contentWidth;
                                int barWidth = TT365.getColumnCount();
                                ArgbColor argbColor = new ArgbColor(ArgbColor.SCROLLBAR_COLOR, true);
                                sizePaint.setColor(argbColor.getArgb());
                                canvas.drawRect((float) barStart, (float) (dividerY - 1 - barWidth), (float) (barStart + length), (float) (dividerY - 1), sizePaint);
                            }
                            if (contactMenu.dragging) {
                                contactMenu.draw(canvas);
                            }
                        } catch (Throwable th2) {
                            th2.printStackTrace();
                        }
                    }
                    // Lists being dragged are drawn last, above the tree. Later lines in this
                    // sequence paint over earlier ones.
                    if (contactMenu != null && contactMenu.dragging) {
                        contactMenu.draw(canvas);
                    }
                    if (avatarItem != null && avatarItem.dragging) {
                        avatarItem.draw(canvas);
                    }
                    if (chatPanel2 != null && chatPanel2.dragging) {
                        chatPanel2.draw(canvas);
                    }
                    if (blockItem != null && blockItem.dragging) {
                        blockItem.draw(canvas);
                    }
                    if (blacklistMenu != null && blacklistMenu.dragging) {
                        blacklistMenu.draw(canvas);
                    }
                    if (friendItem != null && friendItem.dragging) {
                        friendItem.draw(canvas);
                    }
                    if (downArrow != null && downArrow.dragging) {
                        downArrow.draw(canvas);
                    }
                    if (chatGroupMenu != null && chatGroupMenu.dragging) {
                        chatGroupMenu.draw(canvas);
                    }
                    if (blacklistMenuSource != null && blacklistMenuSource.dragging) {
                        blacklistMenuSource.draw(canvas);
                    }
                    if (backButton != null && backButton.dragging) {
                        backButton.draw(canvas);
                    }
                    if (eleventhOverlay != null && eleventhOverlay.dragging) {
                        eleventhOverlay.draw(canvas);
                    }
                    if (dpadLeft != null && dpadLeft.dragging) {
                        dpadLeft.draw(canvas);
                    }
                    if (actionPad != null && actionPad.dragging) {
                        actionPad.draw(canvas);
                    }
                    if (dpadRight != null && dpadRight.dragging) {
                        dpadRight.draw(canvas);
                    }
                    if (badgeItem != null && badgeItem.dragging) {
                        badgeItem.draw(canvas);
                    }
                    if (backgroundItem != null && backgroundItem.dragging) {
                        backgroundItem.draw(canvas);
                    }
                    if (dialog != null && dialog.pressed) {
                        dialog.draw(canvas);
                    }
                    if (brightnessItem != null && brightnessItem.dragging) {
                        brightnessItem.draw(canvas);
                    }
                    if (this.actionPanel.dragging) {
                        this.actionPanel.draw(canvas);
                    }
                    super.draw(canvas);
                    int openCount = TT365.getOpenItemCount();
                    if (openCount > 0) {
                        // The icon is a square 4 px shorter than the strip below dividerY, centred
                        // vertically in that strip and inset from the right edge by half a
                        // lineHeight.
                        int size = screenHeight - dividerY - 4;
                        int top = dividerY + (screenHeight - dividerY - size) / 2;
                        int left2 = screenWidth - lineHeight / 2 - size;
                        TT365.notifyIcon.setBounds(left2, top, size, size);
                        TT365.notifyIcon.draw(canvas);
                        // The badge is shown only when more than one item is open.
                        if (openCount > 1 && TT365.notifyBadge.shown) {
                            TT365.notifyBadge.draw(canvas);
                        }
                    }
                    if (backgroundImage != null && backgroundImage.drawable != null) {
                        int size = screenHeight - dividerY - 4;
                        boundsRect.left = (screenWidth - size) / 2;
                        boundsRect.top = dividerY + (screenHeight - dividerY - size) / 2;
                        backgroundImage.drawable.setBounds(boundsRect.left, boundsRect.top, boundsRect.left + size, boundsRect.top + size);
                        backgroundImage.drawable.draw(canvas);
                        // The touch box is at least lineHeight * 2 wide, even when the icon is
                        // drawn smaller. For size 30 and lineHeight 20, the box is 40 wide. left
                        // is recomputed so the box stays centred on the icon.
                        if (size >= lineHeight * 2) {
                            boundsRect.width = size;
                        } else {
                            boundsRect.width = lineHeight * 2;
                        }
                        boundsRect.height = size;
                        boundsRect.left = (screenWidth - boundsRect.width) / 2;
                        if (highlight) {
                            Bevel.drawBevel(canvas, boundsRect.left, boundsRect.top, boundsRect.width, boundsRect.height, false, highlight);
                        }
                    }
                    if (groupNewsWindow != null) {
                        groupNewsWindow.draw(canvas);
                    }
                    if (this.activeIndex > 0) {
                        scheduleRedraw();
                    }
                }
                // release overlays that have finished
                if (chatWindow != null && !chatWindow.destroyed && !chatWindow.active) {
                    chatWindow = null;
                }
                if (chatScreen != null && !chatScreen.closed && !chatScreen.visible) {
                    chatScreen = null;
                }
                if (TT365.weiboScreen != null && !TT365.weiboScreen.closed && !TT365.weiboScreen.visible) {
                    TT365.weiboScreen = null;
                }
                if (albumWindow != null && !albumWindow.closed && !albumWindow.running) {
                    albumWindow = null;
                }
            }
        } catch (Throwable th22) {
            th22.printStackTrace();
        }
    }

    /**
     * Removes the child whose name matches node.name, comparing names rather than references. When
     * several children share the name, the last match is removed. The new array is built and
     * swapped while holding the parent's lock. Reindexing, recounting and the refresh run after
     * the lock is released.
     */
    public final void removeEntry(TreeNode node) {
        synchronized (node.parent) {
            TreeNode[] oldChildren = node.parent.children;
            TreeNode[] newChildren = new TreeNode[(oldChildren.length - 1)];
            int removeIndex = -1;
            for (int i = 0; i < oldChildren.length; i++) {
                if (oldChildren[i].name.equals(node.name)) {
                    removeIndex = i;
                }
            }
            if (removeIndex == -1) {
                return;
            }
            if (removeIndex > 0) {
                System.arraycopy(oldChildren, 0, newChildren, 0, removeIndex);
            }
            if (newChildren.length - removeIndex > 0) {
                System.arraycopy(oldChildren, removeIndex + 1, newChildren, removeIndex, newChildren.length - removeIndex);
            }
            node.parent.children = newChildren;
        }
        TT365.reindexChildren(node.parent);
        TT365.updateCounts(node.parent);
        TT365.isCurrentMark((Refreshable) this);
    }

    /**
     * Applies a scroll step: actionType 2 is vertical, 1 is horizontal. Layouts of zero size are
     * ignored.
     */
    @Override
    public final void onItemAction(Layout layout, int actionType) {
        if (layout != null && (layout.width != 0 || layout.height != 0)) {
            boolean needRedraw = false;
            if (actionType == 2) {
                int newScrollY = this.scrollOffsetY + layout.height;
                // The offset is clamped to between (viewport - content) and 0. For a 400 px
                // viewport and pageIndex 1000, the lowest offset is -600. The 0 limit is applied
                // last, so content shorter than the viewport stays pinned at 0.
                if (dividerY - TT365.titleBarHeight - newScrollY > this.pageIndex) {
                    newScrollY = dividerY - TT365.titleBarHeight - this.pageIndex;
                }
                if (newScrollY > 0) {
                    newScrollY = 0;
                }
                if (newScrollY != this.scrollOffsetY) {
                    this.scrollOffsetY = newScrollY;
                    needRedraw = true;
                }
            } else if (actionType == 1) {
                int width = layout.width + this.dragDirection;
                if (screenWidth - width > this.contentWidth) {
                    width = screenWidth - this.contentWidth;
                }
                if (width > 0) {
                    width = 0;
                }
                if (width != this.dragDirection) {
                    this.dragDirection = width;
                    needRedraw = true;
                }
            }
            // A redraw is requested only when the offset actually changed.
            if (needRedraw) {
                TT365.mainView.dirtyCount = 0;
                TT365.isCurrentMark((Refreshable) this);
            }
        }
    }

    // Copies the chosen image as the upload icon and asks the server to take it.
    @Override
    public final void onFileSelected(File file) {
        try {
            File uploadDir = TT365.uploadDir;
            if (!uploadDir.exists()) {
                uploadDir.mkdir();
            }
            File iconFile = new File(uploadDir, "upicon150.jpg");
            // Any earlier icon file is deleted so the copy starts from a new empty file.
            if (iconFile.exists()) {
                try {
                    iconFile.delete();
                } catch (Throwable th) {
                }
            }
            iconFile.createNewFile();
            FileUtil.copyFile(file, iconFile);
            // The progress dialog is shown before the request is sent. The request carries type 18
            // and a single data byte of 18.
            TT365.mainView.showProgress("请稍等", "上传中...", TT365View.progressListener);
            Packet packet = new Packet();
            packet.type = 18;
            packet.data = new byte[1];
            packet.data[0] = 18;
            Connection.send(packet);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public final void onFileReady(String filename, File tempFile) {
        if (tempFile.exists()) {
            File dest = new File(TT365.backgroundDir, filename);
            File targetFile;
            if (dest.exists()) {
                try {
                    // find a free name by appending _2, _3, ... before the extension
                    int dotIndex = filename.indexOf(".");
                    String extension;
                    String baseName;
                    if (dotIndex != -1) {
                        extension = filename.substring(dotIndex + 1);
                        baseName = filename.substring(0, dotIndex);
                    } else {
                        extension = "";
                        baseName = filename;
                    }
                    int counter = 2;
                    String candidate;
                    while (true) {
                        candidate = baseName + "_" + counter;
                        if (!extension.equals("")) {
                            candidate = candidate + "." + extension;
                        }
                        targetFile = new File(TT365.backgroundDir, candidate);
                        if (!targetFile.exists()) {
                            break;
                        }
                        counter++;
                    }
                    filename = candidate;
                } catch (Throwable th) {
                    // If building a name fails, the existing file is overwritten.
                    targetFile = dest;
                }
            } else {
                targetFile = dest;
            }
            try {
                targetFile.createNewFile();
                FileUtil.copyFile(tempFile, targetFile);
            } catch (Throwable th2) {
                th2.printStackTrace();
                return;
            }
            FileUtil.deleteQuietly(tempFile);
            // A new custom background starts unfiltered and is loaded on the next frame.
            customBackgroundPath = filename;
            backgroundMode = 0;
            backgroundValue = 0;
            backgroundChanged = false;
            backgroundNeedsLoad = true;
            // The background list's hover row is moved to backgroundNames.length + 1, and any open
            // brightness popup is closed.
            if (backgroundItem != null && backgroundItem.hoverRow != TT365.backgroundNames.length + 1) {
                backgroundItem.hoverRow = TT365.backgroundNames.length + 1;
            }
            if (dialog != null && dialog.pressed) {
                dialog.pressed = false;
            }
            TT365.mainView.dirtyCount = 0;
            TT365.isCurrentMark((Refreshable) this);
        }
    }

    @Override
    public final void setVisible(boolean visible) {
        if (activeGame != null && activeGame.showing) {
            activeGame.refreshLayout();
        }
    }

    /**
     * The nearby panel is created and inserted once at position 1. Later calls only select the
     * existing panel.
     */
    public final void showNearbyPanel(boolean fromSearch, boolean invalidate) {
        if (TT365.friendStore == null) {
            TT365.friendStore = new SearchPage(this.scrollOffset10);
            TT365.friendStore.setBounds4(0, TT365.titleBarHeight, screenWidth, screenHeight - TT365.titleBarHeight);
            TT365.friendStore.item = new ListItem(TT365.friendStore, "附近");
            // This local selectedIndex shadows the static field of the same name.
            int selectedIndex = TT365View.insertPanel(TT365.friendStore.item, 1);
            TT365View.currentIndex = selectedIndex;
            // A panel opened from search turns auto-refresh off and loads at once. Otherwise
            // auto-refresh is on, and local data is opened first when NearbyAutoFlag allows it.
            if (fromSearch) {
                SearchPage.autoRefresh = false;
                TT365.friendStore.load();
            } else {
                SearchPage.autoRefresh = true;
                if (NearbyAutoFlag.isNearbyAutoEnabled()) {
                    TT365.friendStore.openLocal(true);
                } else {
                    TT365.friendStore.load();
                }
            }
        } else {
            TT365View.selectPanel(TT365.friendStore.item);
        }
        TT365.nearbyShown = true;
        if (invalidate) {
            TT365.mainView.dirtyCount = 0;
            TT365.mainView.invalidate();
        }
    }

    @Override
    public final void tick() {
        if (applyInput()) {
            TT365.mainView.invalidate();
        }
    }
}
