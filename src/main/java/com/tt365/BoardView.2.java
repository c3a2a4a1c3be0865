package com.tt365;
import android.graphics.Paint;

import com.tt365.editor.FileCallback;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.capture.TabListener;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.util.BitmapHolder;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;

public final class BoardView extends ChatLayout
        implements FileCallback, ToolbarListener, Refreshable, LayoutPanel, Listener, QiPuListener, MenuListener, ItemClickListener, ListActionListener, TabListener, PanelHost, ScrollListener, PanelListener {
    public static BitmapHolder cursorSprite; //手型标志
    public static BitmapHolder activeTile; // 手机标志
    public int slotCount = 3; //表示每桌的棋盘框的数量
    public byte activeSlot = 1;
    public boolean dirty = false; //为 true 时使用按比例放大的尺寸
    public int boardOffsetX = 15, boardOffsetY = 5; // 棋盘框中的空白量
    public int edgeInsetX = 0, animFrame = 0;
    public int pageOffset = 0;
    public int  minDragCount = 5;
    public int lastX = 0;
    public int scrollOffset3 = 0;
    public int moveCount = 0;
    public int cardsPerColumn = 0; //表示每列的对局个数
    public int columnCount = 0; //表示每行共有多少列
    public int pendingCount = 0; //表示最后一列形成了多空格子
    public int cellHeight = 40;
    public int cellWidth = 40;
    public short defaultLevel = 2;
    public int cellWidth2 = 70, cellHeight2 = 51;
    public int contentHeight = 1;// 可滚动棋盘框区域的高度
    /**
     * These arrays hold per-slot offsets and sizes inside one cell, indexed by slot. initGrid
     * fills them.
     */
    public int[] frameLeft = null, frameTop = null;
    public int[] cellWidths = null, frameHeight = null;
    public int[] altLeft = null, altTop = null;
    public int[] altWidth = null, altHeight = null;
    public int dragStart = 0;
    public int focusSlot = -1; //焦点在棋盘列表中时，表示所正棋盘的下标
    public boolean paused = false;
    public Rect2 boardRect = new Rect2(); //棋盘框区域
    public Rect2 leftPanelRect = new Rect2();
    public Rect2 hudBounds = new Rect2();
    public Rect2 bottomArea = new Rect2(); //底边框区域
    public Rect2 dealerArea = new Rect2();
    public Rect2 bottomRect = new Rect2();
    public boolean dragEnabled = false;
    public GridTable leftPanelHandler = null;
    public boolean firstLayout = true;
    public boolean initBoardOnLoad = true;
    public boolean initInfoOnLoad = true;
    public int headerHeight = 20;
    public TimerView chatScreen = null;// 显示聊天信息的界面
    public Rect2 dirtyRect = new Rect2();// 聊天信息滚动区域
    public AppBase gameState = null;// 棋局实例
    public ChatInputEditor activeLayer = null;
    public Rect2 dirtyRect2 = new Rect2();
    public InputToolbar actionList = null;
    public ChatInputEditor channel = null;
    /**
     * <p>作用：布局各显示窗口的区域。
     *
     */
    private void layoutCards() {
        // Layout runs only once, because the flag is cleared first. A later size change is not
        // laid out again unless firstLayout is set back to true.
        if (firstLayout) {
            firstLayout = false;

            headerHeight = lineHeights[getInnerIndex()] + 4;
            // The editors are created only outside the waiting state, and only once. The
            // non-waiting branch below calls setBounds on all three.
            if (!gameState.waiting && activeLayer == null){
                activeLayer = new ChatInputEditor(0, this, 0);
                channel = new ChatInputEditor(1, this, 0);
                actionList = new InputToolbar(this, 0);
            }
            // When loading, portrait screens stack the board over the top 3/5 of the height and
            // enable dragging. Landscape screens give the board the left 3/5 of the width, with
            // the other panels in a column to its right.
            if (gameState.loading) {
                boardRect.left = 0;
                boardRect.top = TT365.topBarHeight + headerHeight;
                if (screenWidth < screenHeight) {
                    dragEnabled = true;
                    boardRect.width = screenWidth;
                    boardRect.height = (screenHeight * 3) / 5;
                    dealerArea.left = 0;
                    dealerArea.width = screenWidth;
                    dealerArea.top = boardRect.top + boardRect.height;
                    dealerArea.height = TT365.getColumnCount();
                    dirtyRect.left = 0;
                    dirtyRect.width = (screenWidth * 3) / 5;
                    dirtyRect.top = dealerArea.top + dealerArea.height;
                    bottomArea.left = dirtyRect.left;
                    bottomArea.width = dirtyRect.width;
                    // Screens shorter than 500 px get a bottom area of 1.5 line heights. Taller
                    // ones use everything below dividerY.
                    if (screenHeight < 500)
                        bottomArea.height = lineHeight + lineHeight / 2;
                    else
                        bottomArea.height = screenHeight - dividerY;
                    bottomArea.top = screenHeight - bottomArea.height;

                    // This needs bottomArea.top, so bottomArea has to be sized before it. In the
                    // same way, leftPanelRect.height below depends on hudBounds.top.
                    dirtyRect.height = bottomArea.top - dirtyRect.top;

                    bottomRect.left = dirtyRect.left + dirtyRect.width;
                    bottomRect.width = TT365.getColumnCount();
                    bottomRect.top = dirtyRect.top;
                    bottomRect.height = screenHeight - dirtyRect.top;

                    leftPanelRect.left = bottomRect.left + bottomRect.width;
                    leftPanelRect.width = screenWidth - leftPanelRect.left;
                    leftPanelRect.top = bottomRect.top;

                    hudBounds.width = leftPanelRect.width;
                    hudBounds.left = leftPanelRect.left;
                    hudBounds.height = bottomArea.height;
                    hudBounds.top = screenHeight - hudBounds.height;
                    leftPanelRect.height	= hudBounds.top - leftPanelRect.top;
                } else {
                    dragEnabled = false;
                    boardRect.width = (screenWidth * 3) / 5;
                    boardRect.height = screenHeight - boardRect.top;
                    dealerArea.left = boardRect.left + boardRect.width;
                    dealerArea.top = TT365.topBarHeight + headerHeight;
                    dealerArea.width = TT365.getColumnCount();
                    dealerArea.height = screenHeight - dealerArea.top;
                    hudBounds.left = dealerArea.left + dealerArea.width;
                    hudBounds.width = screenWidth - hudBounds.left;
                    hudBounds.top = dealerArea.top;
                    if (screenHeight < 500)
                        bottomArea.height = lineHeight + lineHeight / 2;
                    else
                        bottomArea.height = screenHeight - dividerY;
                    hudBounds.height = bottomArea.height;

                    leftPanelRect.left = hudBounds.left;
                    leftPanelRect.width = screenWidth - leftPanelRect.left;
                    leftPanelRect.top = hudBounds.top + hudBounds.height;
                    leftPanelRect.height = screenHeight / 3;

                    bottomRect.left = leftPanelRect.left;
                    bottomRect.width = leftPanelRect.width;
                    bottomRect.top = leftPanelRect.top + leftPanelRect.height;
                    bottomRect.height = TT365.getColumnCount();

                    bottomArea.left = leftPanelRect.left;
                    bottomArea.width = bottomRect.width;
                    bottomArea.top = screenHeight - bottomArea.height;

                    dirtyRect.left = leftPanelRect.left;
                    dirtyRect.width = screenWidth - dirtyRect.left;
                    dirtyRect.top = bottomRect.top + bottomRect.height;
                    dirtyRect.height = bottomArea.top - dirtyRect.top;
                }
            } else {
                boardRect.left = 0;
                boardRect.top = TT365.topBarHeight + headerHeight;
                boardRect.width = screenWidth;
                boardRect.height = dividerY - boardRect.top;
                bottomArea.left = 0;
                bottomArea.width = screenWidth;
                bottomArea.top = dividerY;
                bottomArea.height = screenHeight - bottomArea.top;
                dirtyRect.left = 0;
                dirtyRect.width = screenWidth;
                dirtyRect.top = dividerY * 2 / 3;
                dirtyRect.height = dividerY - dirtyRect.top;

                leftPanelRect.left = 0;
                leftPanelRect.width = screenWidth;
                leftPanelRect.top = dividerY / 2;
                leftPanelRect.height = dividerY - leftPanelRect.top;
            }

            if (gameState.waiting) {
                chatScreen.bounds.set(dirtyRect);
                chatScreen.viewWidth = dirtyRect.width;
            } else {
                // Without the waiting state, the chat region also takes over the bottom area's
                // height, so bottomArea must already be sized on every branch above.
                dirtyRect.height += bottomArea.height;
                if (!gameState.waiting) {
                    int regionTop = dirtyRect.top;

                    int controlHeight = lineHeight + lineHeight / 2 + 4;
                    dirtyRect2.left = dirtyRect.left;
                    dirtyRect2.width = dirtyRect.width;
                    dirtyRect2.height = TT365.getColumnCount();

                    // The chat region is split top to bottom into activeLayer, the dirtyRect2
                    // strip, actionList and channel. channel gets a third of what is left after
                    // the toolbar and strip, clamped to between one and two line heights, and
                    // activeLayer takes the rest. For example, lineHeight 20, height 300 and strip
                    // 30 give remaining 236 and 78, clamped to 40, so activeLayer gets 196. The
                    // four parts add up exactly to dirtyRect.height.
                    int remaining = dirtyRect.height- controlHeight-dirtyRect2.height;
                    int globalHeight = remaining / 3;
                    if (globalHeight < lineHeight){
                        globalHeight = lineHeight;
                    } else if (globalHeight > lineHeight * 2){
                        globalHeight = lineHeight * 2;
                    }
                    int g = remaining - globalHeight;
                    activeLayer.setBounds(dirtyRect.left, regionTop, dirtyRect.width,g);
                    dirtyRect2.top = regionTop+g;
                    int h = dirtyRect2.top + dirtyRect2.height;
                    actionList.setBounds(dirtyRect.left, h, dirtyRect.width, controlHeight);
                    channel.setBounds(dirtyRect.left, h + controlHeight, dirtyRect.width, globalHeight);
                }
            }
            // The paint index must be set first, because headerHeight is read from the line height
            // at that index.
            leftPanelHandler.paintIndex = lowIndex3;
            leftPanelHandler.textPaintIndex = lowIndex4;
            leftPanelHandler.headerHeight = lineHeights[leftPanelHandler.paintIndex] + 4;
            int weights[] = { 10, 6, 7, 4, 6, 5, 4, 5, 4, 4 };
            // The first column weighs 8 on panels wider than 380 px and 10 otherwise. Either value
            // is above 5, so it always gets the three-character minimum below.
            weights[0] = leftPanelRect.width > 380 ? 8 : 10;
            int count = 0;	// 各列权重之和
            for (int i = 0; i < weights.length; i++)
                count += weights[i];

            // 计算每一列的显示宽度
            int totalWidth = leftPanelRect.width-2;
            // The two leading columns are fixed at 16 and 18 px. Each weight then gets a share of
            // what remains, rounded down.
            int widths[] = new int[weights.length + 2];
            widths[0] = 16;
            widths[1] = 18;
            totalWidth -= widths[0] + widths[1];

            int remaining = widths[0] + widths[1];
            for (int i = 0; i < weights.length; i++) {
                widths[i + 2] = totalWidth * weights[i] / count;
                remaining += widths[i + 2];
            }
            if (remaining < totalWidth)
                widths[2] += totalWidth - remaining;

            // 检查每条内容列的宽度是否足够
            Paint textPaint = paints[leftPanelHandler.paintIndex];
            // Each column gets a minimum width measured from CJK glyphs. Columns weighted above 5
            // fit three characters plus 7 px, weight 5 fits two characters plus 10 px plus a
            // quarter of that text width, and lighter columns fit two characters plus 7 px.
            // Raising a column never shrinks the others, so the total can exceed the panel width.
            int w0 = (int)(textPaint.measureText("我我")) + 1;
            int w1 = (int)(textPaint.measureText("我我我")) + 1;
            for (int i = 0; i < weights.length; i++) {
                if (weights[i] > 5) {
                    // 如果该列的宽度小于三个汉字的宽度。
                    if (widths[i + 2] < w1 + 7) {
                        widths[i + 2] = w1 + 7;
                    }
                } else if (weights[i] == 5) {
                    if (widths[i + 2] < w0 + 10 + w0 / 4) {
                        widths[i + 2] = w0 + 10 + w0 / 4;
                    }
                } else {
                    if (widths[i + 2] < w0 + 7) {
                        widths[i + 2] = w0 + 7;
                    }
                }
            }

            leftPanelHandler.columnWidths = new IntArraySum(widths);
            // This is a reference to leftPanelRect itself, so any later change to that rectangle
            // moves the list too.
            leftPanelHandler.bounds = leftPanelRect;

        }
    }

    /**
     * <p>作用：初始化棋盘框的尺寸数据并加载图片。
     *
     */
    private void initGrid() {

        // Runs only once. The frame arrays must already be allocated, with at least slotCount
        // entries each.
        if (initBoardOnLoad) {
            initBoardOnLoad = false;
            // The size bucket is chosen from the shorter screen side, with thresholds at 175, 275,
            // 425 and 725 px. Each slotCount case writes indices 0 to slotCount - 1 of all eight
            // frame arrays. Any other slotCount leaves them unchanged.
            int k = screenWidth;
            if (k > screenHeight)
                k = screenHeight;
            if (slotCount == 2) {
                if (k < 175) {
                    cellWidth2 = 42;
                    cellHeight2 = 33;
                    frameLeft[0] = 27; cellWidths[0] = 15;
                    frameTop[0] = 5; frameHeight[0] = 23;

                    frameLeft[1] = 0; cellWidths[1] = 15;
                    frameTop[1] = 5; frameHeight[1] = 23;

                    altLeft[0] = 27; altWidth[0] = 15;
                    altTop[0] = 0; altHeight[0] = 33;

                    altLeft[1] = 0; altWidth[1] = 15;
                    altTop[1] = 0; altHeight[1] = 33;
                }
                else if (k < 275) {
                    cellWidth2 = 70;
                    cellHeight2 = 50;
                    frameLeft[0] = 47; cellWidths[0] = 23;
                    frameTop[0] = 0; frameHeight[0] = 37;

                    frameLeft[1] = 0; cellWidths[1] = 23;
                    frameTop[1] = 0; frameHeight[1] = 37;

                    altLeft[0] = 47; altWidth[0] = 23;
                    altTop[0] = 0; altHeight[0] = 50;

                    altLeft[1] = 0; altWidth[1] = 23;
                    altTop[1] = 0; altHeight[1] = 50;
                } else {
                    if (k < 425) {
                        cellWidth2 = 110;
                        cellHeight2 = 79;
                    } else if (k < 725) {
                        cellWidth2 = 170;
                        cellHeight2 = 121;
                    } else {
                        cellWidth2 = 290;
                        cellHeight2 = 208;
                    }

                    // Larger buckets scale a layout drawn for a 70 px wide cell. For example,
                    // cellWidth2 110 gives frameLeft[0] = 110 * 47 / 70 = 73 and cellWidths[0] =
                    // 36.
                    frameLeft[0] = cellWidth2 * 47 / 70;
                    cellWidths[0] = cellWidth2 * 23 / 70;
                    frameTop[0] = cellWidth2 * 0 / 70;
                    frameHeight[0] = cellHeight2 * 37 / 50;

                    frameLeft[1] = cellWidth2 * 0 / 70;
                    cellWidths[1] = cellWidth2 * 23 / 70;
                    frameTop[1] = cellWidth2 * 0 / 70;
                    frameHeight[1] = cellHeight2 * 37 / 50;

                    altLeft[0] = cellWidth2 * 47 / 70;
                    altWidth[0] = cellWidth2 * 23 / 70;
                    altTop[0] = cellWidth2 * 0 / 70;
                    altHeight[0] = cellHeight2 * 50 / 50;

                    altLeft[1] = cellWidth2 * 0 / 70;
                    altWidth[1] = cellWidth2 * 23 / 70;
                    altTop[1] = cellWidth2 * 0 / 70;
                    altHeight[1] = cellHeight2 * 50 / 50;
                    // dirty is set only in the scaled buckets. Below, it lets the cursor sprite
                    // grow with large cells.
                    dirty=true;
                }
            } else if (slotCount == 3) {
                if (k < 175) {
                    cellWidth2 = 54;
                    cellHeight2 = 47;
                    frameLeft[0] = 62; cellWidths[0] = 40;
                    frameTop[0] = 14; frameHeight[0] = 28;
                    frameLeft[1] = 33; cellWidths[1] = 29;
                    frameTop[1] = 0; frameHeight[1] = 58;
                    frameLeft[2] = 0; cellWidths[2] = 40;
                    frameTop[2] = 14; frameHeight[2] = 28;

                    altLeft[0] = 52; altWidth[0] = 25;
                    altTop[0] = 17; altHeight[0] = 40;
                    altLeft[1] = 25; altWidth[1] = 21;
                    altTop[1] = 0; altHeight[1] = 21;
                    altLeft[2] = 3; altWidth[2] = 26;
                    altTop[2] = 17; altHeight[2] = 41;

                    // The smallest 3-slot bucket shrinks the 70 px reference values by 162/210
                    // horizontally and 47/51 vertically. For example, frameLeft[0] goes from 62 to
                    // 47 and frameTop[0] from 14 to 12.
                    for (int i = 0; i < 3; i++) {
                        frameLeft[i] = frameLeft[i] * 162 / 210;
                        cellWidths[i] = cellWidths[i] * 162 / 210;
                        altLeft[i] = altLeft[i] * 162 / 210;
                        altWidth[i] = altWidth[i] * 162 / 210;

                        frameTop[i] = frameTop[i] * 47 / 51;
                        frameHeight[i] = frameHeight[i] * 47 / 51;
                        altTop[i] = altTop[i] * 47 / 51;
                        altHeight[i] = altHeight[i] * 47 / 51;
                    }
                }
                else if (k < 275) {
                    cellWidth2 = 70;
                    cellHeight2 = 51;
                    frameLeft[0] = 62; cellWidths[0] = 40;
                    frameTop[0] = 14; frameHeight[0] = 28;

                    frameLeft[1] = 33; cellWidths[1] = 29;
                    frameTop[1] = 0; frameHeight[1] = 58;

                    frameLeft[2] = 0; cellWidths[2] = 40;
                    frameTop[2] = 14; frameHeight[2] = 28;

                    altLeft[0] = 52; altWidth[0] = 25;
                    altTop[0] = 17; altHeight[0] = 40;
                    altLeft[1] = 25; altWidth[1] = 21;
                    altTop[1] = 0; altHeight[1] = 21;
                    altLeft[2] = 3; altWidth[2] = 26;
                    altTop[2] = 17; altHeight[2] = 41;
                } else {
                    if (k < 425) {
                        cellWidth2 = 110;
                        cellHeight2 = 78;
                    } else if (k < 725) {
                        cellWidth2 = 200;
                        cellHeight2 = 141;
                    } else {
                        cellWidth2 = 290;
                        cellHeight2 = 204;
                    }

                    frameLeft[0] = cellWidth2 * 62 / 70;
                    cellWidths[0] = cellWidth2 * 40 / 70;
                    frameTop[0] = cellHeight2 * 14 / 51;
                    frameHeight[0] = cellHeight2 * 28 / 51;
                    frameLeft[1] = cellWidth2 * 33 / 70;
                    cellWidths[1] = cellWidth2 * 29 / 70;
                    frameTop[1] = cellHeight2 * 0 / 51;
                    frameHeight[1] = cellHeight2 * 58 / 51;
                    frameLeft[2] = cellWidth2 * 0 / 70;
                    cellWidths[2] = cellWidth2 * 40 / 70;
                    frameTop[2] = cellHeight2 * 14 / 51;
                    frameHeight[2] = cellHeight2 * 28 / 51;

                    altLeft[0] = cellWidth2 * 52 / 70;
                    altWidth[0] = cellWidth2 * 25 / 70;
                    altTop[0] = cellHeight2 * 17 / 51;
                    altHeight[0] = cellHeight2 * 40 / 51;
                    altLeft[1] = cellWidth2 * 25 / 70;
                    altWidth[1] = cellWidth2 * 21 / 70;
                    altTop[1] = cellHeight2 * 0 / 51;
                    altHeight[1] = cellHeight2 * 21 / 51;
                    altLeft[2] = cellWidth2 * 3 / 70;
                    altWidth[2] = cellWidth2 * 26 / 70;
                    altTop[2] = cellHeight2 * 17 / 51;
                    altHeight[2] = cellHeight2 * 41 / 51;
                    dirty=true;
                }
            } else if (slotCount == 4) {
                if (k < 175) {
                    cellWidth2 = 54;
                    cellHeight2 = 51;
                    frameLeft[0] = 47; cellWidths[0] = 23;
                    frameTop[0] = 5; frameHeight[0] = 41;
                    frameLeft[1] = 21; cellWidths[1] = 24;
                    frameTop[1] = 20; frameHeight[1] = 40;
                    frameLeft[2] = 0;  cellWidths[2] = 22;
                    frameTop[2] = 5; frameHeight[2] = 41;
                    frameLeft[3] = 21; cellWidths[3] = 24;
                    frameTop[3] = 0; frameHeight[3] = 18;

                    altLeft[0] = 52; altWidth[0] = 18;
                    altTop[0] = 12; altHeight[0] = 34;
                    altLeft[1] = 21; altWidth[1] = 24;
                    altTop[1] = 28; altHeight[1] = 30;
                    altLeft[2] = 0; altWidth[2] = 18;
                    altTop[2] = 12; altHeight[2] = 34;
                    altLeft[3] = 21; altWidth[3] = 24;
                    altTop[3] = 0; altHeight[3] = 18;

                    // The smallest 4-slot bucket shrinks the reference values by 5/7 horizontally
                    // and 43/60 vertically. For example, frameLeft[0] goes from 47 to 33.
                    for (int i = 0; i < 4; i++) {
                        frameLeft[i] = frameLeft[i] * 5 / 7;
                        cellWidths[i] = cellWidths[i] * 5 / 7;
                        altLeft[i] = altLeft[i] * 5 / 7;
                        altWidth[i] = altWidth[i] * 5 / 7;

                        frameTop[i] = frameTop[i] * 43 / 60;
                        frameHeight[i] = frameHeight[i] * 43 / 60;
                        altTop[i] = altTop[i] * 43 / 60;
                        altHeight[i] = altHeight[i] * 43 / 60;
                    }
                }
                else if (k < 425) {
                    if (k < 275) {
                        cellWidth2 = 70;
                        cellHeight2 = 66;
                    } else {
                        cellWidth2 = 110;
                        cellHeight2 = 103;
                    }

                    // In this bucket the vertical values are also scaled from cellWidth2, not
                    // cellHeight2. dirty is not set here.
                    frameLeft[0] = cellWidth2 * 47 / 70;
                    cellWidths[0] = cellWidth2 * 23 / 70;
                    frameTop[0] = cellWidth2 * 5 / 70;
                    frameHeight[0] = cellWidth2 * 41 / 70;
                    frameLeft[1] = cellWidth2 * 21 / 70;
                    cellWidths[1] = cellWidth2 * 24 / 70;
                    frameTop[1] = cellWidth2 * 20 / 70;
                    frameHeight[1] = cellWidth2 * 40 / 70;
                    frameLeft[2] = cellWidth2 * 0 / 70;
                    cellWidths[2] = cellWidth2 * 22 / 70;
                    frameTop[2] = cellWidth2 * 5 / 70;
                    frameHeight[2] = cellWidth2 * 41 / 70;
                    frameLeft[3] = cellWidth2 * 21 / 70;
                    cellWidths[3] = cellWidth2 * 24 / 70;
                    frameTop[3] = cellWidth2 * 0 / 70;
                    frameHeight[3] = cellWidth2 * 18 / 70;

                    altLeft[0] = cellWidth2 * 52 / 70;
                    altWidth[0] = cellWidth2 * 18 / 70;
                    altTop[0] = cellWidth2 * 12 / 70;
                    altHeight[0] = cellWidth2 * 34 / 70;
                    altLeft[1] = cellWidth2 * 21 / 70;
                    altWidth[1] = cellWidth2 * 24 / 70;
                    altTop[1] = cellWidth2 * 28 / 70;
                    altHeight[1] = cellWidth2 * 30 / 70;
                    altLeft[2] = cellWidth2 * 0 / 70;
                    altWidth[2] = cellWidth2 * 18 / 70;
                    altTop[2] = cellWidth2 * 12 / 70;
                    altHeight[2] = cellWidth2 * 34 / 70;
                    altLeft[3] = cellWidth2 * 21 / 70;
                    altWidth[3] = cellWidth2 * 24 / 70;
                    altTop[3] = cellWidth2 * 0 / 70;
                    altHeight[3] = cellWidth2 * 18 / 70;
                } else {
                    if (k < 725) {
                        cellWidth2 = 200;
                        cellHeight2 = 188;
                    } else {
                        cellWidth2 = 290;
                        cellHeight2 = 273;
                    }

                    // The reference cell here is 200 px wide. altWidth[0] is (cellWidth2 - 137)
                    // scaled by cellWidth2 / 200, so 200 gives 63 and 290 gives 221. altHeight[0]
                    // is 168 for 200/188 and 366 for 290/273.
                    frameLeft[0] = cellWidth2 * 130 / 200;
                    frameTop[0] = cellWidth2 * 48 / 200;
                    cellWidths[0] = cellWidth2 * 70 / 200;
                    frameHeight[0] = cellWidth2 * 95 / 200;
                    frameLeft[1] = cellWidth2 * 72 / 200;
                    frameTop[1] = cellWidth2 * 93 / 200;
                    cellWidths[1] = cellWidth2 * 55 / 200;
                    frameHeight[1] = cellWidth2 * 85 / 200;
                    frameLeft[2] = cellWidth2 * 0 / 200;
                    frameTop[2] = cellWidth2 * 48 / 200;
                    cellWidths[2] = cellWidth2 * 70 / 200;
                    frameHeight[2] = cellWidth2 * 95 / 200;
                    frameLeft[3] = cellWidth2 * 72 / 200;
                    frameTop[3] = cellWidth2 * 18 / 200;
                    cellWidths[3] = cellWidth2 * 55 / 200;
                    frameHeight[3] = cellWidth2 * 60 / 200;

                    altLeft[0] = cellWidth2 * 130 / 200;
                    altWidth[0] = (cellWidth2 - 7 - 130) * cellWidth2 / 200;
                    altTop[0] = cellWidth2 * 20 / 200;
                    altHeight[0] = (cellHeight2 - 20) * cellWidth2 / 200;
                    altLeft[1] = cellWidth2 * 78 / 200;
                    altWidth[1] = cellWidth2 * 52 / 200;
                    altTop[1] = cellWidth2 * 66 / 200;
                    altHeight[1] = (cellHeight2 - 46) * cellWidth2 / 200;
                    altLeft[3] = cellWidth2 * 78 / 200;
                    altWidth[3] = cellWidth2 * 52 / 200;
                    altTop[3] = cellWidth2 * 2 / 200;
                    altHeight[3] = cellWidth2 * 64 / 200;
                    altLeft[2] = cellWidth2 * 7 / 200;
                    altWidth[2] = cellWidth2 * 71 / 200;
                    altTop[2] = cellWidth2 * 20 / 200;
                    altHeight[2] = (cellHeight2 - 20) * cellWidth2 / 200;
                    dirty=true;
                }
            }

            loadTableImage();
            // Any failure while loading is swallowed, so cursorSprite may be left as an empty
            // holder and activeTile may keep its previous value.
            try {
                // The larger hand images are chosen by the board's shorter side, so boardRect must
                // already be laid out before this runs.
                if (sizeLevel < 4) {
                    cursorSprite = new BitmapHolder();
                    BitmapHolder.loadFromAssets(cursorSprite, TT365.mainView.getResources().getAssets(), "images/hand_3.png", 1);
                } else {
                    int d = boardRect.width;
                    if (d > boardRect.height)
                        d = boardRect.height;
                    if (d < 450) {
                        cursorSprite = new BitmapHolder();
                        BitmapHolder.loadFromAssets(cursorSprite, TT365.mainView.getResources().getAssets(), "images/hand_4.png", 1);
                    } else {
                        cursorSprite = new BitmapHolder();
                        BitmapHolder.loadFromAssets(cursorSprite, TT365.mainView.getResources().getAssets(), "images/hand_5.png", 1);
                    }
                }

                activeTile = new BitmapHolder();
                BitmapHolder.loadFromAssets(activeTile, TT365.mainView.getResources().getAssets(), "images/phone.png", 1);

                // The cursor is scaled only for cells wider than 140 px, in proportion to
                // cellWidth2 / 140. For example, cellWidth2 290 turns a 100 px sprite into 207 px.
                if (dirty) {
                    if (cellWidth2 > 140) {
                        cursorSprite.thumbWidth = cursorSprite.width * cellWidth2 / 140;
                        cursorSprite.thumbHeight = cursorSprite.height * cellWidth2 / 140;
                    }
                }
            } catch(Throwable e) { }
        }
    }

    /**
     * <p>作用：计算棋盘框的行列数、间距和滚动数据。
     *
     */
    private void initInfo() {
        try {
            if (initInfoOnLoad) {
                // The flag is cleared before the work, so a failure part-way is not retried on the
                // next call.
                initInfoOnLoad = false;

                layoutHints();

                // Padding grows with the board size: vertical padding of 0, 5 or 10, horizontal
                // padding of 5, 15 or 20. The break points are 170 and 330 px.
                if (boardRect.height < 170)
                    boardOffsetY = 0;
                else if (boardRect.height < 330)
                    boardOffsetY = 5;
                else
                    boardOffsetY = 10;
                if (boardRect.width < 170)
                    boardOffsetX = 5;
                else if (boardRect.width < 330)
                    boardOffsetX = 15;
                else
                    boardOffsetX = 20;
                edgeInsetX = 0;
                animFrame = 0;
                if (boardOffsetX > 5)
                    edgeInsetX = 3;
                else if (boardOffsetX > 3)
                    edgeInsetX = 2;
                if (boardOffsetY > 3)
                    animFrame = 2;

                // This padded size is only a first estimate used to count columns and rows. Both
                // paddings are recomputed from the final counts below.
                cellWidth = cellWidth2 + boardOffsetX * 2;
                cellHeight = cellHeight2 + boardOffsetY * 2;

                // The column count is at least 1. A single column is raised to 2 when the board
                // spans the full screen width and two unpadded cells fit. More than 3 columns lose
                // one when the screen is not landscape.
                columnCount = boardRect.width / cellWidth;
                if (columnCount <= 0)
                    columnCount = 1;
                else if (columnCount < 2) {
                    if ((boardRect.width >= cellWidth2 * 2) && (boardRect.width == screenWidth))
                        columnCount = 2;
                } else if (columnCount > 3) {
                    if (screenWidth <= screenHeight)
                        columnCount--;
                }

                // The padding is recomputed so that the chosen columns fill the board width
                // evenly. For example, width 480, cellWidth2 110 and padding 20 give cellWidth 150
                // and 3 columns, then padding (480 - 330) / 6 = 25 and cellWidth 160. When 2
                // columns are forced below, the width is at least 2 * cellWidth2, so the padding
                // stays at 0 or more.
                boardOffsetX = (boardRect.width - columnCount * cellWidth2) / (columnCount * 2);
                cellWidth = cellWidth2 + boardOffsetX * 2;

                // cardsPerColumn is gameState.timeout divided by the column count, rounded up.
                // pendingCount holds the remainder, which is the number of items in the last
                // partial row, not the number of empty cells. For example, 10 items in 3 columns
                // gives 4 per column and pendingCount 1. With 0 items both are 0, and so is
                // contentHeight.
                cardsPerColumn = gameState.timeout / columnCount;
                int f = cardsPerColumn * columnCount;
                if (gameState.timeout == f)
                    pendingCount = 0;
                else {
                    cardsPerColumn++;
                    pendingCount = gameState.timeout - f;
                }

                scrollOffset3 = 0;
                pageOffset = 0;
                minDragCount = boardRect.height / cellHeight; // 可见个数
                lastX = 0;

                // If the board is shorter than one cell, minDragCount is 0 and this division
                // throws ArithmeticException. The catch below only prints it, so cellHeight,
                // contentHeight and the focus reset are then never set, and initInfoOnLoad is
                // already false, so nothing retries.
                boardOffsetY = (boardRect.height - minDragCount * cellHeight2) / (minDragCount * 2);
                cellHeight = cellHeight2 + boardOffsetY * 2;
                contentHeight = cardsPerColumn * cellHeight;
                // The visible row count never exceeds the number of rows actually filled.
                if (minDragCount > cardsPerColumn)
                    minDragCount = cardsPerColumn;

                // Focus is moved back to the first item only if it was already in the list. A
                // value of -1 means no list focus and is kept.
                if (focusSlot != -1) {
                    focusSlot = 0;
                    dragStart = 0;
                    refreshFocus(false);
                }

                if (leftPanelHandler != null) {
                    leftPanelHandler.scrollX = 0;
                    leftPanelHandler.scrollY = 0;
                }

                if (gameState.waiting) {
                    TimerView.clampScroll(chatScreen);
                    drawPanelContents();
                }
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
