package com.tt365.game3;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.SurfaceHolder;

import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.InputToolbar;
import com.tt365.ToolbarListener;
import com.tt365.VisibilityListener;
import com.tt365.Packet;
import com.tt365.Refreshable;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.ChatInputPanel;
import com.tt365.Updatable;
import com.tt365.ContactListView;
import com.tt365.ValueHolder;
import com.tt365.ScrollListener;
import com.tt365.editor.FileCallback;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;
import com.tt365.net.ProfileEditor;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.board.ui.BoardScreen;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.ImageException;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.util.TimeFormat;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Also a Runnable: run applies packets queued in eventQueue and ticks both sides' clocks until
 * paused2 is set.
 */
public final class ChessGame extends ChatLayout implements FileCallback,
        ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable,
        MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost,
        ScrollListener, PanelListener, Runnable {

    public int boardX;
    public int moveCount;

    public byte[][] history;

    public ClientContext connection;
    public int gridSize = 22;
    public int selectedIndex = 0;
    public ArrayList moveList = null;
    boolean willClose = false;
    public byte currentSide = 0;
    public boolean gameOver2 = false;
    public boolean clockRunning = false;
    public ArrayList pendingMoves = new ArrayList<>();
    boolean paused2 = false;
    Thread worker = null;
    public byte activeSide = -1;
    public byte hoverPiece = -1;
    int[] flipStartRow = new int[2];
    int[] flipStartCol = new int[2];
    int[] animRow = new int[2];
    int[] animCol = new int[2];
    int[] animStep = new int[2];
    public int markedIndex = -1;
    boolean autoMark = false;
    int extraCount = 0;
    int flipCountY = 0;
    boolean countdownActive = false;
    boolean musicOn = false;
    int[] animFrom = new int[2];
    int[] animTo = new int[2];
    long startTime = 0L;
    public ScrollableList menuPanel = null;
    public boolean paused = false;
    public Frame colorBlack = new Frame();
    public Frame colorWhite = new Frame();
    public Frame boardRect = new Frame();
    public Frame boardRect2 = new Frame();
    public Frame bottomPanel = new Frame();
    public byte layoutMode = 0;
    public int fontIndex = 3;
    public short userId = 0;
    public boolean soundEnabled;
    public BitmapHolder background;
    public int backgroundMode;
    public int backgroundValue;

    public ScrollableList brightMenu;
    public ScrollableList alertDialog;
    public BoardScreen boardScreen;
    public GameEngine boardView;
    public ChatInputPanel helpView;
    public ContactListView boardSettingsView;
    public int turnState;
    public boolean fullScreenSetting;
    public ArgbColor timerA;
    public ProfileEditor boardPanel;
    public WeiboPage blogDialog;
    public PhotoAlbumView aboutScreen;
    public InputToolbar boardLayout;
    public ChatInputEditor boardPanelB;
    public StyleBar dragItem;
    public ScrollableList dialogPanelA;
    public ScrollableList clockPanel;
    public TabBar chatPanel3;
    public short messageSequence;
    public boolean aiMode;
    public boolean fitBoard;
    /**
     * Shared with other threads and read here only under its own lock.
     */
    public Vector eventQueue;

    @Override
    public final boolean isReady() {
        // Not ready while mainView is running or an overlay is shown; otherwise ready only when
        // this is the selected listener.
        if (TT365.mainView.running) {
            return false;
        }

        if (TT365View.overlay != null) {
            return false;
        }

        return TT365View.isSelectedListener(this);
    }

    @Override
    public final void release() {
        this.helpView = null;
        setVisible(false);
        TT365.isCurrentMark((LayoutPanel) this);
    }

    @Override
    public final void onValueSelected(int x, int y) {
        // Each row is two lines high, and the panel adds 5 px.
        int itemHeight = lineHeight + lineHeight;
        this.brightMenu.setRowHeight(itemHeight);

        int panelHeight = (itemHeight * this.brightMenu.labels.length) + 5;

        int panelWidth = 70;
        Paint paint = paintBelow1;
        // Width is at least 70, widened to the longest label plus one lineHeight of padding on
        // each side.
        for(int i = 0; i < this.brightMenu.labels.length; i++) {
            int w = (int) paint.measureText(brightMenu.labels[i])
                    + (lineHeight << 1);

            if (panelWidth < w) {
                panelWidth = w;
            }
        }

        // Shifted left to keep 1 px from the right edge: screenWidth 480, width 120 and x 400 give
        // 359.
        if (screenWidth - x - panelWidth <= 0) {
            x = screenWidth - panelWidth - 1;
        }

        int panelLeft = x;
        // Opens above the touch point by a fifth of its height.
        int panelTop = y - (panelHeight / 5);

        placePopup(this.brightMenu, panelLeft, panelTop, panelWidth, panelHeight,
                (TT365.titleBarHeight + 1), dividerY);

        this.brightMenu.dragging = true;

        TT365.isCurrentMark((LayoutPanel) this);
    }

    @Override
    public final Frame getController() {
        // Full width below the title bar, returned as a new Frame on each call.
        Frame oRelRect = new Frame();
        oRelRect.x = 0;
        oRelRect.y = TT365.titleBarHeight;
        oRelRect.width = screenWidth ;
        oRelRect.height = screenHeight - oRelRect.y;

        return oRelRect;
    }

    @Override
    public final void onSend() {
        try {
            byte[] bMsg = TT365.encodePacket(this.boardPanelB, this.messageSequence);

            // A null encoding sends nothing and leaves the sequence unchanged.
            if (bMsg != null) {
                // The sequence wraps from Short.MAX_VALUE to 1, so wrapping never produces 0 or a
                // negative value. It advances before sending, so a failed send still uses up a
                // number.
                if (this.messageSequence < Short.MAX_VALUE) {
                    this.messageSequence++;
                } else {
                    this.messageSequence = 1;
                }

                // The payload is the 2-byte userId followed by the encoded message, sent as type
                // 19.
                byte[] userIdBytes = ByteCodec.encodeShort(this.userId);
                byte[] payload = new byte[bMsg.length + 2];

                System.arraycopy(userIdBytes, 0, payload, 0, 2);
                System.arraycopy(bMsg, 0, payload, 2, bMsg.length);

                Packet msg = new Packet();
                msg.type = 19;
                msg.payload = payload;

                connection.send(msg);

                // Input is cleared only after send returns, so the text stays when sending throws.
                this.boardPanelB.clearText();
                this.boardPanelB.resetState();
            }
        } catch (Throwable e) {
            // ImageException is reported as being logged out; any other error shows its own text.
            if (e instanceof ImageException) {
                TT365.mainView.showDialog("发送失败！原因：您目前已登出。", 0, null);
            } else {
                TT365.mainView.showDialog("发送失败！原因：ex=" + e.toString(), 0,
                        null);
            }

            e.printStackTrace();
        }
    }

    @Override
    public final void onClose2() {
        // Acts only while turnState is positive; setting it to -1 makes repeat calls do nothing.
        if (this.turnState > 0) {
            this.turnState = -1;

            TT365.keyboardCallback = null;
            TT365.keyboardMode = 0;

            TT365.mainView.postEvent("TT_ChatInputE", "N");

            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    @Override
    public final ChatInputEditor getPanel() {
        return this.boardPanelB;
    }

    /*
     * 显示或隐藏样式面板
     */
    @Override
    public final void showFontMenu() {
        try {
            // 已经显示，点击按钮隐藏
            if (this.dragItem != null) {
                StyleBar oTab = this.dragItem;
                this.dragItem = null;

                // Closing also stops dragging on both lists.
                if (this.dialogPanelA != null && this.dialogPanelA.dragging) {
                    this.dialogPanelA.dragging = false;
                }

                if (this.clockPanel != null && this.clockPanel.dragging) {
                    this.clockPanel.dragging = false;
                }

                TT365.isCurrentMark((LayoutPanel) this);
            } else {
                int iGap = lineHeight + (lineHeight >> 1);

                // Six icons and six gaps of 1.5 lines each. lineHeight 20 and lineHeightBelow1 18
                // give 6*18 + 6*30 = 288.
                int iWidth = lineHeightBelow1 * 5 + iGap * 5 + lineHeightBelow1 + iGap;
                if (iWidth > screenWidth) {
                    iWidth = screenWidth;
                }

                // Aligned to the toolbar's left edge and shifted left to stay on screen. A
                // negative left is pinned to 0 at full screen width.
                int iLeft = this.boardLayout.bounds.x;
                if (iLeft + iWidth > screenWidth) {
                    iLeft = screenWidth - iWidth;
                }
                if (iLeft < 0) {
                    iLeft = 0;
                    iWidth = screenWidth;
                }

                // 面板显示在工具栏上方
                this.dragItem = new StyleBar(this, 0);

                // Placed one toolbar height above the toolbar, with the same height.
                this.dragItem.setBounds(iLeft,
                        this.boardLayout.bounds.y - this.boardLayout.bounds.height, iWidth,
                        this.boardLayout.bounds.height);

                TT365.isCurrentMark((LayoutPanel) this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示表情操作面板
     */
    @Override
    public final void showEmojiPanel() {
        try {
            if (this.chatPanel3 == null) {
                // 关闭菜单面板
                this.dragItem = null;

                // 显示表情面板
                this.chatPanel3 = new TabBar(this, true, 0);

                // 面板底边贴住工具栏，高度限制在 10 行与屏幕 3/5 之间
                int iBottom = this.boardLayout.bounds.y;
                int iHeight = iBottom - TT365.titleBarHeight;
                if (iHeight < (lineHeight * 10)) {
                    iHeight = lineHeight * 10;
                }
                // The maximum is applied after the minimum, so when 10 lines exceed 3/5 of the
                // screen the cap wins. screenHeight 800 caps the height at 480.
                if (iHeight > (screenHeight * 3) / 5) {
                    iHeight = (screenHeight * 3) / 5;
                }

                int iTop = iBottom - iHeight;
                // The top never goes above the title bar; the height is kept.
                if (iTop < TT365.titleBarHeight) {
                    iTop = TT365.titleBarHeight;
                }

                this.chatPanel3.setBounds(0, iTop, screenWidth, iHeight);
                this.chatPanel3.show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean isLandscape() {
        return this.fullScreenSetting;
    }

    @Override
    public final void refresh2() {
        int anchorW = lineHeightBelow1 * 7 + 30;
        int anchorH = lineHeight;
        int anchorOperH = lineHeight * 2 / 3;
        // Row height is lineHeight plus two thirds of it, in integers: 24 gives 24 + 16 = 40.
        int anchorH2 = anchorH + anchorOperH;

        TT365.openItemsList.rowHeight = anchorH2;

        int rowCount = TT365.getOpenItemCount();
        // At least two rows are reserved even with fewer open items.
        if (rowCount < 2) {
            rowCount = 2;
        }

        int listHeight = anchorH2 * rowCount + 5;

        // In full screen the list sits above boardRect2, otherwise above dividerY. It is
        // right-aligned and capped to the space below the title bar.
        int iBottom = this.fullScreenSetting ? this.boardRect2.y : dividerY;
        if (listHeight > iBottom - TT365.titleBarHeight) {
            listHeight = iBottom - TT365.titleBarHeight;
        }

        TT365.openItemsList.setBounds(
                screenWidth - anchorW,
                iBottom - listHeight, anchorW, listHeight);

        TT365.openItemsList.shown = true;

        TT365.openItemsList.show();
    }

    @Override
    public final void run() {
        long buzzertimeL = System.currentTimeMillis();
        int buzzertime = -1;

        int iTime = 0;
        while (!this.paused2) {
            // 多线程异步处理
            try {
                boolean empty = false;
                synchronized (this.eventQueue) {
                    empty = this.eventQueue.isEmpty();
                }

                // fitBoard stays false while queued moves are applied and is set back to true
                // after the queue is empty.
                if (!empty) {
                    synchronized (this) {
                        this.fitBoard = false;
                    }
                }

                Packet msg;

                // Each packet is taken under the queue lock but applied outside it, so threads
                // adding packets are not blocked by applyMove.
                while (!empty) {
                    synchronized (this.eventQueue) {
                        msg = (Packet) this.eventQueue.firstElement();

                        this.eventQueue.removeElementAt(0);
                    }

                    applyMove(msg);

                    synchronized (this.eventQueue) {
                        empty = this.eventQueue.isEmpty();
                    }
                }

                synchronized (this) {
                    this.fitBoard = true;
                }

                if (this.aiMode) {
                    updateEmoteStates(true);
                }
            } catch (Throwable e) {
            }

            try {
                synchronized (this) {
                    // wait releases this object's monitor. The 333 ms pause gives about three
                    // clock ticks per second.
                    wait(333);
                }
            } catch (Throwable e) {
            }

            long currentTime;
            byte side;
            int sounds;
            boolean bRefresh = false;

            try {
                // While the clock is stopped or in AI mode the baseline follows the wall clock, so
                // the stopped span is not charged once timing resumes.
                if (!this.clockRunning || this.aiMode) {
                    buzzertimeL = System.currentTimeMillis();
                    continue;
                }

                currentTime = System.currentTimeMillis();
                // Clamps a system clock that went backwards, so the elapsed time added below is
                // never negative.
                if (currentTime < buzzertimeL) {
                    buzzertimeL = currentTime;
                }

                Packet msg = null;

                synchronized (this) {
                    side = this.activeSide;

                    // 累计当前计时方的用时
                    if (side != -1) {
                        // Charges the time since the previous tick to the side whose clock runs;
                        // -1 means no clock runs. Only ticks that reach the end of the loop move
                        // buzzertimeL, so time skipped by a continue is charged on the next full
                        // tick.
                        this.animFrom[side] += (int) (currentTime - buzzertimeL);
                    }

                    if (side == this.currentSide) {
                        boolean bTime = false;

                        // Main time used up. Outside countdown, and with extraCount below
                        // flipStartCol[0], the side loses on time. Otherwise it enters countdown
                        // once, with limit flipStartRow[1], usage zeroed and countdownActive set,
                        // so the next expiry is a timeout.
                        if (this.animFrom[side] > this.animRow[side]) {
                            if (!this.countdownActive) {
                                if (this.extraCount < this.flipStartCol[0]) {
                                    this.activeSide = -1;
                                    this.hoverPiece = -1;
                                    bTime = true;
                                } else {
                                    // 进入读秒
                                    this.animRow[this.currentSide] = this.flipStartRow[1];

                                    this.animFrom[this.currentSide] = this.animTo[this.currentSide] = 0;
                                    this.startTime = currentTime;
                                    this.extraCount = 0;
                                    this.countdownActive = true;
                                    this.animCol[this.currentSide] = this.flipStartCol[1];
                                    this.animStep[this.currentSide] = 0;

                                    bRefresh = true;
                                }
                            } else {
                                this.activeSide = -1;
                                this.hoverPiece = -1;
                                bTime = true;
                            }
                        }

                        // 超时，通知服务器
                        if (bTime && this.clockRunning && !this.gameOver2 && !this.aiMode) {
                            msg = new Packet();
                            msg.type = 74;

                            byte[] bUserID = ByteCodec.encodeShort(this.userId);

                            byte[] payload = new byte[3];
                            System.arraycopy(bUserID, 0, payload, 0, 2);
                            payload[2] = this.currentSide;

                            msg.payload = payload;
                        }
                    } else if (this.animFrom[side] > this.animRow[side]
                            && !this.musicOn
                            && this.flipCountY >= this.flipStartCol[0]) {
                        // The same one-time switch into countdown for the other side, tracked with
                        // flipCountY and musicOn. The other side's expiry never builds a timeout
                        // packet here.
                        this.animRow[1 - this.currentSide] = this.flipStartRow[1];

                        this.animFrom[1 - this.currentSide] = this.animTo[1 - this.currentSide] = 0;
                        this.flipCountY = 0;
                        this.musicOn = true;
                        this.animCol[1 - this.currentSide] = this.flipStartCol[1];
                        this.animStep[1 - this.currentSide] = 0;

                        bRefresh = true;
                    }

                    // Whole seconds left, truncated. A limit of 30000 with 24500 used gives 5. The
                    // value is zero or negative once time is out, which keeps the beep silent.
                    sounds = (this.animRow[side] - this.animFrom[side]) / 1000;
                }

                // The type 74 payload is 3 bytes: the 2-byte userId, then currentSide. It is built
                // under the lock but sent after the lock is released, so the network call never
                // holds this object's monitor.
                if (msg != null) {
                    this.connection.send(msg);
                }

                // 剩余不足 8 秒时，逢单数秒响提示音
                if (sounds > 0
                        && sounds < 8
                        && !(side == this.currentSide && !this.countdownActive
                                && this.extraCount >= this.flipStartCol[0])
                        && !(side == 1 - this.currentSide && !this.musicOn
                                && this.flipCountY >= this.flipStartCol[0])) {
                    // The beep is reached only when the running side would really lose at zero,
                    // not drop into countdown. buzzertime remembers the second already beeped, so
                    // each odd second beeps once although the loop ticks about three times a
                    // second. Resetting it to -1 lets the same second beep again after a pause or
                    // mute.
                    if (this.paused || !this.soundEnabled) {
                        buzzertime = -1;
                    } else if (sounds != buzzertime && sounds % 2 == 1) {
                        buzzertime = sounds;
                        try {
                            TT365.recordEvent(com.tt365.R.raw.di);
                        } catch (Throwable e) {
                            continue;
                        }
                    }
                }
            } catch (Throwable e) {
                continue;
            }

            iTime++;

            if (bRefresh) {
                try {
                    TT365.isCurrentMark((LayoutPanel) this);
                } catch (Throwable e) {
                }

                iTime = 0;
            } else if (iTime > 2) {
                iTime = 0;

                try {
                    // 有弹出界面或游戏未在进行时不刷新
                    if (TT365.surfaceView != null
                            && TT365.mainView.frameCounter >= TT365.mainView.minFrames
                            && !((this.boardScreen != null && this.boardScreen.visible)
                                    || TT365View.hasOverlay()
                                    || this.boardView != null
                                    || this.helpView != null
                                    || this.boardSettingsView != null
                                    || (this.alertDialog != null && this.alertDialog.dragging)
                                    || (this.boardPanel != null && !this.boardPanel.destroyed)
                                    || (this.blogDialog != null && !this.blogDialog.closed)
                                    || (this.aboutScreen != null && !this.aboutScreen.closed))
                            && isPlaying()) {

                        // Only the running side's timer area is repainted: colorWhite when it is
                        // currentSide, otherwise colorBlack. It is skipped when turnState is 1 and
                        // the area overlaps bottomPanel.
                        Frame oRect = null;
                        try {
                            if ((this.clockRunning || this.autoMark) && sizeLevel >= 3
                                    && !this.menuPanel.dragging) {
                                oRect = (side == this.currentSide ? this.colorWhite
                                        : this.colorBlack);

                                if (this.turnState == 1 && Frame.intersects(
                                        oRect, this.bottomPanel)) {
                                    oRect = null;
                                }
                            }
                        } catch (Throwable e) {
                            oRect = null;
                            e.printStackTrace();
                        }

                        if (oRect != null) {
                            Canvas oCanvas = null;
                            boolean bLocked = false;

                            // 局部刷新计时区域
                            try {
                                SurfaceHolder oHolder = TT365.mainView.holder;
                                // Locks only the timer rectangle. unlockCanvasAndPost runs only
                                // when lockCanvas returned a canvas, because every successful lock
                                // must be posted.
                                oCanvas = oHolder.lockCanvas(new Rect(
                                        oRect.x, oRect.y, oRect.x + oRect.width, oRect.y
                                        + oRect.height));

                                if (oCanvas != null) {
                                    bLocked = true;

                                    if ((this.clockRunning || this.autoMark) && sizeLevel >= 3
                                            && !this.menuPanel.dragging) {
                                        Frame oArea = (side == this.currentSide ? this.colorWhite
                                                : this.colorBlack);

                                        // Guards the array index, since activeSide is -1 when no
                                        // clock runs.
                                        if (side >= 0
                                                && side <= this.animRow.length - 1) {
                                            String strTime = TimeFormat
                                                    .formatDuration(this.animRow[side] - this.animFrom[side]);

                                            int iLeft = oArea.x;
                                            int iWidth = oArea.width;

                                            // In layout 2 the timer area may not start left of
                                            // boardX + moveCount, so it is narrowed to end at the
                                            // board's right edge.
                                            if (this.layoutMode == 2
                                                    && oArea.x < this.boardX + this.moveCount) {
                                                iLeft = this.boardX + this.moveCount;
                                                iWidth = this.boardRect.x + this.boardRect.width - iLeft;
                                            }

                                            if (this.background != null
                                                    && this.background.bitmap != null) {
                                                ColorMatrixColorFilter filter = null;

                                                if (this.backgroundMode != 0
                                                        && this.backgroundValue != 0) {
                                                    ColorMatrix oMatrix = new ColorMatrix();

                                                    float value;

                                                    // Scales R, G and B by one factor and leaves alpha
                                                    // unchanged. Mode 1 with value 20 gives 1.2
                                                    // (brighter); any other mode gives 0.8.
                                                    if (this.backgroundMode == 1) {
                                                        value = 1.0f + (this.backgroundValue / 100.0f);
                                                    } else {
                                                        value = 1.0f - (this.backgroundValue / 100.0f);
                                                    }

                                                    oMatrix.set(new float[]{value,
                                                            0, 0, 0, 0, 0, value,
                                                            0, 0, 0, 0, 0, value, 0,
                                                            0, 0, 0, 0, 1, 0});

                                                    filter = new ColorMatrixColorFilter(
                                                            oMatrix);
                                                }

                                                TT365.drawTiledClipped(
                                                        oCanvas,
                                                        this.background,
                                                        this.boardRect.x,
                                                        this.boardRect.y,
                                                        iLeft,
                                                        oArea.y, iWidth, oArea.height,
                                                        filter);
                                            } else {
                                                paintBelow1.setARGB(0xFF, 0, 0x40, 0);

                                                oCanvas.drawRect(iLeft, oArea.y, iLeft
                                                        + iWidth, oArea.y + oArea.height,
                                                        paintBelow1);
                                            }

                                            Paint paint = paints[this.fontIndex];

                                            paint.setColor(this.timerA.getColor());

                                            // This clip matches the narrowed background so the
                                            // text cannot spill to the left. The UNION afterwards
                                            // widens the clip back to the full screen.
                                            if (this.layoutMode == 2) {
                                                oCanvas.clipRect(this.boardX + this.moveCount,
                                                        oArea.y, this.boardRect.x
                                                                + this.boardRect.width, this.boardRect.y
                                                                + this.boardRect.height, Region.Op.INTERSECT);
                                            }

                                            oCanvas.drawText(strTime, oArea.x, oArea.y
                                                            + ascents[this.fontIndex],
                                                    paint);

                                            if (this.layoutMode == 2) {
                                                oCanvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.UNION);
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            if (bLocked) {
                                try {
                                    TT365.mainView.holder
                                            .unlockCanvasAndPost(oCanvas);
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }

            // Paths that continue skip this line.
            buzzertimeL = currentTime;
        }

        this.worker = null;
    }

}
