package com.tt365;

import android.graphics.Paint;

import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ImageException;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

public final class BoardView extends ChatLayout implements FileCallback, ToolbarListener, Refreshable, LayoutPanel, Listener, QiPuListener, MenuListener, ItemClickListener, ListActionListener, TabListener, PanelHost, ScrollListener, PanelListener {
    public static BitmapHolder[][] cachedTiles;
    public static BitmapHolder activeTile;
    public static int STATE_IDLE;
    public static int MODE_BOARD;
    public static int MODE_DRAG;

    public int slotCount = 3;
    public byte phase = 1;
    public BitmapHolder backImage = null;
    public int columnCount2 = 2;
    public int imageHeight = 2;
    public boolean dirty = false;
    public short hoverGroup = -1;
    public int cursorStart = -1;
    public int cursorEnd = -1;
    public int boardOffsetX = 15;

    public int moveCount = 0;
    public short defaultLevel = 2;
    public Rect2 hudBounds = new Rect2();
    public int panelMode = -1;
    public boolean awaiting = false;
    public int currentMode = 1;
    public ChatInputPanel activeDialog = null;
    public SettingsMenu activePopup = null;
    public ChatHost host = null;
    public int anchorX = 0;
    public int anchorY = 0;
    public ScrollableList brightnessMenu = null;
    public boolean layoutDone = false;
    public Rect2 hitRect = new Rect2();
    public ChatWindow chatWindow = null;
    public RankListView actionPanel = null;
    public String inputText = "";
    public InputToolbar actionList = null;
    public ChatInputEditor channel = null;
    public StyleBar effectLayer = null;
    public ScrollableList overlayA = null;
    public ScrollableList extraOverlayB = null;
    public TabBar animationLayer = null;
    public short chatEnabled = 1;//sequence number for the next chat message

    @Override
    public void onBack() {
        if (overlayA == null) {
            overlayA = new ScrollableList(1, ChatLayout.lineHeight, 0);
            overlayA.checkable = true;
            String[] arr = new String[]{"sans", "serif", "monospace"};
            overlayA.labels = arr;
            boolean[] arrb = new boolean[arr.length];
            for (int i = 0; i < arr.length; ++i) {
                // Only the first matching label is checked. If the current font is not in the
                // list, nothing is checked.
                if (arr[i].equals(TT365.fontConfig.fontName)) {
                    arrb[i] = true;
                    break;
                }
            }
            overlayA.checked = arrb;
            overlayA.listener = this;
        } else {
            // Reuses the existing list and clears every mark before re-marking the current font.
            for (int j = 0; j < overlayA.checked.length; ++j)
                overlayA.checked[j] = false;
            for (int i = 0; i < overlayA.labels.length; ++i) {
                if (overlayA.labels[i].equals(TT365.fontConfig.fontName)) {
                    overlayA.checked[i] = true;
                    break;
                }
            }
        }
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        overlayA.setRowHeight(rowHeight);
        int menuHeight = rowHeight * overlayA.labels.length + 5;
        // The menu sits directly above the style bar. If it would overlap the top bar, its top is
        // clamped there and its height shrinks, so its bottom still meets the bar.
        int topY = effectLayer.bounds.top - menuHeight;
        int menuWidth = effectLayer.buttons[0].width;
        int left = effectLayer.buttons[0].left;
        Paint p = ChatLayout.paintBelow1;
        for (int i = 0; i < overlayA.labels.length; ++i) {
            // The menu is never narrower than the first style button. Each label needs a check
            // area plus its text width.
            int calcWidth = ChatLayout.lineHeight + 20 + ChatLayout.lineHeightBelow1 * 4 / 5 + (int) p.measureText(overlayA.labels[i]);
            if (menuWidth < calcWidth)
                menuWidth = calcWidth;
        }
        if (topY < TT365.topBarHeight) {
            topY = TT365.topBarHeight;
            menuHeight = effectLayer.bounds.top - topY;
        }
        overlayA.setBounds(left, topY, menuWidth, menuHeight);
        overlayA.dragging = true;
        overlayA.redraw();
    }

    @Override
    public boolean isFinished() {
        // Checks run in priority order and only the first match is closed. A true return means the
        // back action was handled. False means nothing was open, including board or drag mode with
        // no dialog or popup.
        if (processPendingUpdates()) {
            setVisible(false);
            TT365.mainView.isReady2();
            return true;
        } else if (chatWindow != null) {
            chatWindow.busy = false;
            chatWindow = null;
            setVisible(false);
            TT365.mainView.isReady2();
            return true;
        } else if (actionPanel != null) {
            actionPanel.enabled = false;
            actionPanel = null;
            setVisible(false);
            TT365.mainView.isReady2();
            return true;
        } else if (panelMode > 0) {
            // The input text is captured only for mode 1 with a waiting host. panelMode is reset
            // whatever the mode was.
            if (host.waiting && panelMode == 1) {
                inputText = TT365.inputField2.getText().toString();
                if (inputText == null)
                    inputText = "";
                TT365.keyboardCallback = null;
                TT365.mainView.postEvent("TT_InputE2", "N");
                if (TT365.surfaceView != null && TT365.surfaceView.playing) {
                    TT365.mainView.pause2();
                }
            }
            panelMode = -1;
            TT365.mainView.isReady2();
            return true;
        } else if (currentMode == MODE_BOARD) {
            if (activeDialog != null) {
                currentMode = STATE_IDLE;
                activeDialog = null;
                setVisible(false);
                TT365.mainView.isReady2();
                return true;
            }
        } else if (currentMode == MODE_DRAG) {
            if (activePopup != null) {
                currentMode = STATE_IDLE;
                activePopup = null;
                setVisible(false);
                TT365.mainView.isReady2();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPlaying() {
        // True only once stage reaches 3. Below that it re-requests the layer and reports false.
        if (!TT365.mainView.running && isReady()) {
            if (TT365.mainView.stage < 3) {
                TT365.setLayer((LayoutPanel) this);
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onOptionSelected(int x, int y) {
        anchorX = x;
        anchorY = y;
        layoutDone = false;
        saveBackground();
        // Resetting stage to 0 makes isPlaying return false until the stage climbs back to 3.
        TT365.mainView.stage = 0;
        TT365.mainView.isReady2();
    }

    @Override
    public boolean isReady() {
        if (!TT365.mainView.running && TT365View.overlay == null) {
            return TT365View.isSelectedListener(this);
        }
        return false;
    }

    @Override
    public void release() {
        currentMode = STATE_IDLE;
        setVisible(false);
        TT365.setLayer((LayoutPanel) this);
    }

    @Override
    public void onValueSelected(int index, int value) {
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        brightnessMenu.setRowHeight(rowHeight);
        int menuHeight = rowHeight * brightnessMenu.labels.length + 5;
        int menuWidth = 70;
        Paint p = ChatLayout.paintBelow1;
        for (int i = 0; i < brightnessMenu.labels.length; ++i) {
            int calcWidth = ChatLayout.lineHeight * 2 + (int) p.measureText(brightnessMenu.labels[i]);
            if (menuWidth < calcWidth)
                menuWidth = calcWidth;
        }
        // If the menu would reach or pass the right edge, its right edge is pinned at
        // screenWidth-1. Example: screen 480, index 430, width 70 gives 480-430-70=-20, so left
        // becomes 409.
        int left = ChatLayout.screenWidth - index - menuWidth <= 0 ? ChatLayout.screenWidth - menuWidth - 1 : index;
        // The menu opens a fifth of its height above the touch point.
        int top = value - menuHeight / 5;
        drawTile(brightnessMenu, left, top, menuWidth, menuHeight, TT365.topBarHeight + 1, ChatLayout.dividerY);
        brightnessMenu.dragging = true;
        TT365.mainView.isReady2();
    }

    @Override
    public Rect2 getController() {
        Rect2 r = new Rect2();
        r.left = 0;
        r.top = TT365.topBarHeight + 1;
        r.width = ChatLayout.screenWidth;
        r.height = ChatLayout.screenHeight - r.top;
        return r;
    }

    @Override
    public void onSend() {
        try {
            byte[] data = TT365.encodePacket(channel, chatEnabled);
            if (data != null) {
                // Wraps from Short.MAX_VALUE back to 1, so the number is never zero or negative.
                // It advances only when encodePacket returns data, so a null result reuses the
                // same number next time.
                if (chatEnabled < Short.MAX_VALUE) {
                    chatEnabled++;
                } else {
                    chatEnabled = 1;
                }
                Packet p = new Packet();
                p.type = 17;
                p.payload = data;
                host.send(p);
                // The editor is cleared only after host.send returns. If sending throws, the typed
                // text stays and the error dialog is shown instead.
                channel.clear();
                channel.invalidateView();
            }
        } catch (Throwable ex) {
            // ImageException gets its own fixed message; any other Throwable is shown through its
            // toString().
            if (ex instanceof ImageException)
                TT365.mainView.showDialog("发送失败！原因：您目前已登出。", 0, null);
            else
                TT365.mainView.showDialog("发送失败！原因：ex=" + ex.toString(), 0, null);
            ex.printStackTrace();
        }
    }

    @Override
    public void onClose2() {
        // Keep the old mode so the branches below can tell which transition happened. Mode 2 while
        // awaiting drops to 1; every other mode goes to -1.
        int originalMode = panelMode;
        if (panelMode == 2 && awaiting)
            panelMode = 1;
        else
            panelMode = -1;
        awaiting = false;
        TT365.setLayer((LayoutPanel) this);
        if (host.waiting) {
            if (originalMode > 0) {
                // A panel that was open and is now closed publishes the "N" result. A 2→1 step
                // publishes the "Y" result along with the layout and banner text.
                if (panelMode <= 0) {
                    inputText = TT365.inputField2.getText().toString();
                    if (inputText == null)
                        inputText = "";
                    TT365.keyboardCallback = null;
                    TT365.mainView.postEvent("TT_InputE2", "N");
                } else if (originalMode == 2 && panelMode == 1) {
                    layoutButtons();
                    TT365.configHolder.setRect(hitRect);
                    TT365.bannerText = inputText;
                    TT365.keyboardCallback = null;
                    TT365.mainView.postEvent("TT_InputE2", "Y" + InputMode.code);
                }
            }
        } else {
            panelMode = -1;
            TT365.keyboardCallback = null;
            TT365.chatInputMode = 0;
            TT365.mainView.postEvent("TT_ChatInputE", "N");
        }
    }

    @Override
    public ChatInputEditor getPanel() {
        return channel;
    }

    @Override
    public void showFontMenu() {
        try {
            // Acts as a toggle: a second call removes the bar and closes any dropdown it opened.
            if (effectLayer != null) {
                StyleBar cw = effectLayer;
                effectLayer = null;
                if (overlayA != null && overlayA.dragging)
                    overlayA.dragging = false;
                if (extraOverlayB != null && extraOverlayB.dragging)
                    extraOverlayB.dragging = false;
                TT365.setLayer((LayoutPanel) this);
                return;
            }
            int cellSize = ChatLayout.lineHeight;
            cellSize += cellSize / 2;
            // Six small-line widths plus six cells, where a cell is 1.5 lines. Example: lineHeight
            // 20 and lineHeightBelow1 16 give 96+180=276.
            int menuWidth = ChatLayout.lineHeightBelow1 * 5 + cellSize * 5 + ChatLayout.lineHeightBelow1 + cellSize;
            if (menuWidth > ChatLayout.screenWidth) {
                menuWidth = ChatLayout.screenWidth;
            }
            int left = actionList.bounds.left;
            if (left + menuWidth > ChatLayout.screenWidth) {
                left = ChatLayout.screenWidth - menuWidth;
            }
            // A negative left falls back to full screen width.
            if (left < 0) {
                left = 0;
                menuWidth = ChatLayout.screenWidth;
            }
            effectLayer = new StyleBar(this, 0);
            effectLayer.setBounds(left, actionList.bounds.top - actionList.bounds.height, menuWidth, actionList.bounds.height);
            TT365.setLayer((LayoutPanel) this);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void showEmojiPanel() {
        try {
            // The panel is built only once, and opening it removes the style bar.
            if (animationLayer == null) {
                effectLayer = null;
                animationLayer = new TabBar(this, true, 0);
                int toolbarTop = actionList.bounds.top;
                int panelHeight = toolbarTop - TT365.topBarHeight;
                // Height is kept between ten lines and 3/5 of the screen, and the cap wins.
                // Example: lineHeight 60 on an 800-high screen gives 480.
                if (panelHeight < ChatLayout.lineHeight * 10)
                    panelHeight = ChatLayout.lineHeight * 10;
                if (panelHeight > ChatLayout.screenHeight * 3 / 5)
                    panelHeight = ChatLayout.screenHeight * 3 / 5;
                int top = toolbarTop - panelHeight;
                if (top < TT365.topBarHeight)
                    top = TT365.topBarHeight;
                animationLayer.setBounds(0, top, ChatLayout.screenWidth, panelHeight);
                animationLayer.refresh();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isLandscape() {
        return host.loading;
    }

    @Override
    public void refresh2() {
        int menuWidth = ChatLayout.lineHeightBelow1 * 7 + 5 + 25;
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight * 2 / 3;
        TT365.openItemMenu.rowHeight = rowHeight;
        int itemCount = TT365.getOpenItemCount();
        // At least two rows are reserved even with zero or one open item.
        if (itemCount < 2) {
            itemCount = 2;
        }
        int menuHeight = rowHeight * itemCount + 5;
        // The menu is anchored above the HUD while host.loading is set, otherwise above the
        // divider. Its height is capped to the space below the top bar.
        int bottom = host.loading ? hudBounds.top : ChatLayout.dividerY;
        if (menuHeight > bottom - TT365.topBarHeight)
            menuHeight = bottom - TT365.topBarHeight;
        TT365.openItemMenu.setBounds(ChatLayout.screenWidth - menuWidth, bottom - menuHeight, menuWidth, menuHeight);
        TT365.openItemMenu.dirty = true;
        TT365.openItemMenu.layoutTopBox();
    }
}
