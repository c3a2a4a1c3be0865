/*
 * Builds a touch panel for the board design window: a line-colour button, a custom-board button,
 * and a horizontally scrolling grid of board images. The grid holds four asset GIFs, nine asset
 * JPGs, then any files found in the data folder's hbq/boards directory. The constructor loads
 * every image and calls layout(), and drawPanel paints from the shared layout and touch state.
 * onPress, onDrag and onRelease update scrollOffset and the hover, delete and selected indices
 * that drawPanel reads. onPress hands this panel to TT365.touchHandler, and sendMove and
 * sendRelease queue events there. Choosing a board sends an ImageInfo to imageLoader, and colour
 * values pass through setValue and getValue.
 */
package com.tt365.board.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ValueHolder;
import com.tt365.filetree.BoardListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.Frame;
import com.tt365.util.Layout;

import java.io.File;

// 棋盘材质选择面板: 线条颜色纽, 自制棋盘纽, 内置及自存棋盘图列表(横向滚动)
public final class BoardPicker implements BoardPart, ValueHolder, ScrollListener {

    // 所属窗口
    public BoardScreen screen = null;

    /**
     * Panel rectangle in screen coordinates. setBounds6 changes it and marks the layout dirty, and
     * every hit test and draw offsets from it.
     */
    public Frame bounds = new Frame();

    // 布局: 标签宽度(竖排)
    //       行距(纵距)
    //       栏宽, 格高
    //       行高
    public int labelWidth = 24;
    /**
     * Recomputed by layout(): first lineHeight/3, then the spare height spread evenly between
     * cells.
     */
    public int rowGap = 10;
    /**
     * At least 45, widened in layout() so a size caption such as "1000x100" fits under a cell.
     */
    public int cellWidth = 45;
    /**
     * Fixed at 58; images from index 4 on are scaled to fit inside 45x58.
     */
    public int cellHeight = 58;
    /**
     * Replaced in the constructor by cellHeight plus one small text line, which leaves room for
     * the size caption.
     */
    public int rowPitch = 58;

    // 状态: 每栏格数
    //       内容长度(横向)
    //       滚动偏移量(负值)
    //       触点
    //       可滚动否
    //       已滚动否
    public int columns = 1;
    public int contentHeight = 0;
    /**
     * Kept in the range [bounds.width - labelWidth - contentHeight, 0] by onDrag. Button and grid
     * positions add it, so more negative values move the content left.
     */
    public int scrollOffset = 0;
    /**
     * Reset on press and moved to the latest point after each drag step that is applied, so drag
     * deltas are incremental.
     */
    public int touchStartX = 0, touchStartY = 0;
    /**
     * Set in onPress only when the content is wider than the viewport or already scrolled.
     * sendMove queues nothing while it is false.
     */
    public boolean scrolling = false;
    /**
     * Becomes true once a drag actually moves the content. onRelease then skips every tap action.
     */
    public boolean scrolled = false;

    // 选定之索引值, 按下之索引值, 按下去的文件删除按钮之索引值
    public int selectedIndex = -1;
    public int hoverIndex = -1;
    public int deleteIndex = -1;
    // Input: 自存棋盘文件, 图片列表, 图宽列表, 图高列表
    //        删除纽图片
    public File[] boardFiles = new File[0];
    public BitmapHolder[] boardImages = new BitmapHolder[0];
    public int[] boardWidths = new int[0];
    public int[] boardHeights = new int[0];
    public BitmapHolder deleteIcon = null;

    // Output: 选中棋盘后的回调
    public BoardListener imageLoader = null;


    //状态: 回收否, 已装载否, 正触中否, 要布局否
    public boolean destroyed = false;
    /**
     * touching is read by BoardScreen.dispatchMove to route finger moves to this panel.
     */
    public boolean loaded = false;
    public boolean touching = false;
    public boolean layoutDirty = true;

    // 线条颜色纽, 线条颜色纽按下否, 自制棋盘纽
    public HitBox colorButton = new HitBox();
    public boolean colorHighlighted = false;
    /**
     * customButton.disabled serves as the pressed flag between onPress and onRelease.
     */
    public CellView customButton = new CellView("自制棋盘", 0);

    // 线条颜色纽文字, 标签区宽度
    public String lineColorLabel = "棋盘线条颜色：";
    /**
     * Horizontal space before the first grid column that the colour and custom buttons occupy.
     * layout() sets it to the label text width + 20.
     */
    public int labelMargin = 20;

    // 线条颜色图标
    public static BitmapHolder colorIcon = null;

    // 时间
    public long startTime = 0;

    // 构造
    public BoardPicker(BoardScreen scr) {
        screen = scr;
        rowPitch = cellHeight + ChatLayout.lineHeightBelow1;

        // 自存棋盘图文件, 排在13个内置图之后
        int boardCount = 0;
        // Any failure here leaves boardCount at 0, so only the 13 built-in boards are listed.
        try {
            File root = new File(TT365.dataDir, "hbq");
            File dir = new File(root, "boards");
            if (dir.exists()) {
                boardFiles = dir.listFiles();
                if (boardFiles != null) boardCount = boardFiles.length;
            }
        } catch (Throwable ue) {}
        boardImages = new BitmapHolder[boardCount+13];
        boardWidths = new int[boardCount+13];
        boardHeights = new int[boardCount+13];
         // The first four GIF entries take their sizes from these tables. Entries 4 and up are
         // overwritten by the loaded bitmap's own size.
         int[] initWidths = new int[] {45, 45, 45, 45, 275, 260, 283, 249, 244, 138, 145, 142, 285, };
         int[] initHeights = new int[] {58, 58, 58, 58, 194, 194, 144, 198, 153, 164, 143, 157, 195, };

        // Not wrapped in try, unlike the loop below, so a throw while loading one of these GIFs
        // leaves the constructor.
        for(int i = 0; i < 4; i++) {
            boardImages[i] = new BitmapHolder();
            BitmapHolder.loadFromAssets(boardImages[i], TT365.mainView.getResources().getAssets(), "images/bbg" + (i+1) + ".gif", 1);
            boardWidths[i] = initWidths[i];
            boardHeights[i] = initHeights[i];
        }
        // A throw skips one slot: its holder stays in place, its sizes stay 0 if the throw comes
        // before they are copied, and drawPanel skips any slot whose bitmap is null.
        for(int i = 4; i < boardImages.length; i++) {
            try {
                boardImages[i] = new BitmapHolder();
                if (i < 13) {
                    BitmapHolder.loadFromAssets(boardImages[i], TT365.mainView.getResources().getAssets(), "images/bbg" + (i+1) + ".jpg", 1);
                } else {
                    BitmapHolder.loadFromFile(boardImages[i], boardFiles[i-13], 1);
                }
                boardWidths[i] = boardImages[i].width;
                boardHeights[i] = boardImages[i].height;
            } catch (Throwable ie) {}
        }

        // 删除纽, 线条颜色图标
        deleteIcon = new BitmapHolder();
        BitmapHolder.loadFromAssets(deleteIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);
        // Raises the icon's drawn size to at least one text line in each dimension. The delete hit
        // zone in onPress and onRelease uses the same enlarged size.
        if (deleteIcon.thumbWidth < ChatLayout.lineHeight) deleteIcon.thumbWidth = ChatLayout.lineHeight;
        if (deleteIcon.thumbHeight < ChatLayout.lineHeight) deleteIcon.thumbHeight = ChatLayout.lineHeight;
        if (colorIcon == null) {
            colorIcon = new BitmapHolder();
            BitmapHolder.loadFromAssets(colorIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/c.png", 1);
            if (colorIcon.thumbWidth < ChatLayout.lineHeight) colorIcon.thumbWidth = ChatLayout.lineHeight;
            if (colorIcon.thumbHeight < ChatLayout.lineHeight) colorIcon.thumbHeight = ChatLayout.lineHeight;
        }

        // Runs with whatever bounds holds at construction. setBounds6 marks the layout dirty
        // again, so drawPanel redoes it for the real size.
        layout();
    }

    // 功能: 布局
    private void layout() {
        // All work is skipped unless layoutDirty is set, so repeated calls cost nothing until
        // setBounds6 reports a change.
        if (layoutDirty) {
            layoutDirty = false;
            int s;
            //(1). 竖排标签区
            labelWidth = ChatLayout.lineHeightBelow2 + 4;
            //   标签区
            Paint paint = ChatLayout.getPaintBelow2();
            int wLabelTitle = (int)paint.measureText(lineColorLabel) + 1;
            int hColorRow = colorIcon.thumbHeight + ChatLayout.lineHeightBelow2 + 4;
            int hTitle = ChatLayout.lineHeightBelow2 + 8;
            int hGap = ChatLayout.lineHeight / 3;
            //   格宽
            cellWidth = 45;
            s = (int)paint.measureText("1000x100") + 1;
            if(cellWidth < s)
                cellWidth = s;

            //(2) 线条颜色纽
            colorButton.left = scrollOffset + bounds.left + labelWidth + 10;
            colorButton.width = wLabelTitle + 10;
            labelMargin = wLabelTitle + 20;

            // s is the top margin that centres colour row, gap and custom button vertically. If it
            // drops below 2, hGap shrinks down to 5. Example with height 90, colour row 50, title
            // 30: hGap 10 gives 0, then 9→0, 8→1, 7→1, 6→2 stops.
            s = (bounds.height - hColorRow - hGap - hTitle) / 2;
            while(s < 2 && hGap > 5) {
                hGap--;
                s = (bounds.height - hColorRow - hGap - hTitle) / 2;
            }
            colorButton.top = bounds.top + s;
            colorButton.height = hColorRow;

            //   自制棋盘纽
            s = (int)paint.measureText("自制棋盘") + 12;
            customButton.paintSlot = ChatLayout.indexBelow2;
            // Centred under the colour button using the custom button's width before setBounds
            // applies the new one.
            customButton.setBounds(colorButton.left + (colorButton.width-customButton.width)/2, colorButton.top + colorButton.height + hGap, s, hTitle);

            // 布局: 每栏格数
            rowGap = ChatLayout.lineHeight / 3;
            // First pass: number of cells per column that fit the height, at least 1. If the whole
            // content then fits the viewport, scrolling is reset to the start.
            columns = (bounds.height / (rowPitch+rowGap));
            if(columns <= 0)
                columns = 1;
            int rows = boardImages.length / columns;
            if (boardImages.length % columns != 0)
                rows++;
            // Example: 17 images, 2 per column → 9 columns → 9 × (cellWidth+10) + labelMargin
            // pixels wide.
            contentHeight = rows * (cellWidth+10) + labelMargin;
            if (bounds.width - labelWidth >= contentHeight)
                scrollOffset = 0;

            // 按每栏格数平分纵向间距
            columns = (bounds.height / (rowPitch+rowGap));
            if(columns <= 0)
                columns = 1;
            // Spreads the spare height over columns+1 gaps. Example: height 300, rowPitch 70,
            // rowGap 8 → 3 cells per column, rowGap = (300-210)/4 = 22.
            rowGap = (bounds.height - columns * rowPitch) / (columns + 1);
            if(rowGap <= 0)
                rowGap = 1;
            rows = boardImages.length / columns;
            if (boardImages.length % columns != 0)
                rows++;
            contentHeight = rows * (cellWidth+10) + labelMargin;
        }
    }
    // 功能: 直接重画本面板
    private void postRedraw() {
        // Paints only this panel by locking just its rectangle on the main view's surface holder.
        // Below both frame limits it does nothing, and before stage 3 it only calls isReady2().
        try {
            if(TT365.surfaceView != null) {
                if(TT365.mainView.frameCounter < TT365.mainView.maxFrames && TT365.mainView.frameCounter < TT365.mainView.minFrames)
                    return;
                if(TT365.mainView.stage < 3) {
                    TT365.mainView.isReady2();
                    return;
                }
                boolean locked = false;
                Canvas canvas = null;
                try {
                    Rect rect = new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height);
                    canvas = TT365.mainView.holder.lockCanvas(rect);
                    if(canvas != null) {
                        locked = true;
                        drawPanel(canvas);
                    }
                } catch (Throwable throwable) {}
                // The canvas is posted only if lockCanvas returned one. Errors from drawing or
                // posting are swallowed.
                if(locked)
                    try {
                        TT365.mainView.holder.unlockCanvasAndPost(canvas);
                    } catch (Throwable ie) {}
            }
        } catch (Throwable error) {}
    }
    // 功能: 回收
    public final void recycle() {
        // destroyed is set first so drawPanel returns at once from here on. The slots are nulled
        // after recycling.
        destroyed = true;
        BitmapHolder.recycle(colorIcon);
        colorIcon = null;
        BitmapHolder.recycle(deleteIcon);
        deleteIcon = null;
        if(boardImages != null)
            for(int i = 0; i < boardImages.length; i++) {
                BitmapHolder.recycle(boardImages[i]);
                boardImages[i] = null;
            }
    }

    // Impl: ValueHolder //
    @Override
    public final void setValue(int value) {
        // Turns the incoming ARGB int into an ArgbColor, hands it to the host game's setTheme, and
        // repaints. drawPanel fills the colour icon from host.bgColor.
        ArgbColor c = new ArgbColor(value, false);
        screen.host.setTheme(c);
        postRedraw();
    }

    // 功能: 滚动中发送移动事件
    public final void sendMove(int x, int y) {
        // Queues a move event (flags 1) with the elapsed time, only while a scroll is possible.
        if(scrolling) {
            Layout ev = new Layout();
            ev.flags = 1;
            ev.left = x;
            ev.top = y;
            ev.index = (int)(System.currentTimeMillis() - startTime);
            TT365.touchHandler.enqueue(ev);
        }
    }

    // 功能: 设置面板区域
    public final void setBounds6(int l, int t, int w, int h) {
        // Only a real change marks the layout dirty, so identical calls keep the current layout.
        if(bounds.left != l || bounds.top != t || bounds.width != w || bounds.height != h) {
            bounds.left = l;
            bounds.top = t;
            bounds.width = w;
            bounds.height = h;
            layoutDirty = true;
        }
    }

    public final void drawPanel(Canvas g) {
        if(destroyed)
            return;
        // Relayout happens lazily here, so a bounds change takes effect on the next paint.
        if (layoutDirty)
            layout();

        // REPLACE with the full screen widens the clip again before this panel sets its own.
        g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

        Paint paint;
        paint = ChatLayout.getPaintBelow1();
        Paint paint1 = ChatLayout.getPaintBelow2();
        int textSize = PieceSelectPanel.textSizeIndex;
        Paint paint2 = ChatLayout.paints[textSize];

        String s = "请";
        int wWord = (int)paint1.measureText(s);
        paint1.setARGB(255, 64, 64, 64);
        g.drawRect(bounds.left + labelWidth, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint1);

        // From here the drawing is clipped to the content area right of the vertical label, so
        // scrolled content cannot spill over it.
        g.clipRect(bounds.left + labelWidth, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

        // 线条颜色标题
        colorButton.left = scrollOffset + bounds.left + labelWidth + 10;
        int labelLeft = colorButton.left;
        int hColorIcon = colorIcon.thumbHeight;
        // Splits the leftover height into three equal gaps around the title, icon row and custom
        // button.
        int vGap = (bounds.height - customButton.height-ChatLayout.lineHeightBelow2-hColorIcon) / 3;
        int labelTop = bounds.top + vGap;
        paint1.setARGB(255, 0, 0, 255);
        g.drawText(lineColorLabel, labelLeft, ChatLayout.ascentBelow2 + labelTop, paint1);
        labelTop += ChatLayout.lineHeightBelow2 + 4;
        // color icon
        int iconLeft = labelLeft + ChatLayout.lineHeightBelow2;
        int iconTop = labelTop;
        if (colorHighlighted) {
            paint1.setARGB(255, 255, 255, 0);
            g.drawRect(iconLeft-2, iconTop-2, iconLeft+colorIcon.thumbWidth+2, iconTop+colorIcon.thumbHeight+2, paint1);
        }
        // The icon's backing rectangle and the line after it take the current board background
        // colour, so the button previews the chosen colour.
        paint1.setColor(screen.host.bgColor.getArgb());
        g.drawRect(iconLeft, iconTop, iconLeft+colorIcon.thumbWidth, iconTop+colorIcon.thumbHeight, paint1);
        colorIcon.drawable.setBounds(iconLeft, iconTop, iconLeft+colorIcon.thumbWidth, iconTop+colorIcon.thumbHeight);
        colorIcon.drawable.draw(g);
        // line
        int lineLeft = iconLeft + colorIcon.thumbWidth + 2;
        int lineTop = iconTop + colorIcon.thumbHeight / 2;
        g.drawLine(lineLeft, lineTop, colorButton.left + colorButton.width-10, lineTop, paint1);

        // Re-placed on every draw so the button follows scrollOffset.
        customButton.left = colorButton.left + (colorButton.width - customButton.width)/2;
        customButton.top = bounds.top + vGap + ChatLayout.lineHeightBelow2 + colorIcon.thumbHeight + vGap;
        customButton.draw(g);


        // 棋盘图列表, 逐栏画
        int scrollx = scrollOffset + bounds.left + labelWidth + labelMargin;
        int ind = 0;
        // Draws column by column from left to right, each column top to bottom. Index = column ×
        // columns + row, the same mapping onPress uses with dx * columns + dy.
        do {
            // A column that ends left of the visible area is skipped by advancing ind a whole
            // column without drawing.
            if(scrollx + cellWidth >= bounds.left+labelWidth) {
                int scroly = bounds.top + rowGap;

                for(int k = 0; k < columns && ind < boardImages.length; k++) {
                    if (boardImages[ind] != null && boardImages[ind].bitmap != null) {

                        // The first four are drawn at bitmap size, centred. Others are scaled to
                        // width 45 unless that makes them taller than 58. Example: 275x194 →
                        // 45x31; 100x200 → h 90 > 58 → 29x58.
                        if (ind < 4) {
                            g.drawBitmap(boardImages[ind].bitmap, scrollx + (cellWidth-boardImages[ind].width)/2, scroly + (cellHeight-boardImages[ind].height)/2, null);
                        } else {
                            int w = 45, h = boardHeights[ind] * 45 / boardWidths[ind];
                            if(h > 58) {
                                h = 58;
                                w = boardWidths[ind] * 58 / boardHeights[ind];
                            }

                            boardImages[ind].drawable.setBounds(scrollx + (cellWidth-w)/2, scroly + (cellHeight-h)/2, scrollx + (cellWidth-w)/2 + w, scroly + (cellHeight-h)/2 + h);
                            boardImages[ind].drawable.draw(g);
                        }

                        // del button
                        if (ind >= 13 && deleteIndex == ind) {
                            int iw = deleteIcon.thumbWidth;
                            int ih = deleteIcon.thumbHeight;
                            paint1.setARGB(255, 0, 255, 0);
                            g.drawRect(scrollx+cellWidth-1-iw-1, scroly+cellHeight-1-ih-1, scrollx+cellWidth-1, scroly+cellHeight-1, paint1);

                            deleteIcon.drawable.setBounds(scrollx+cellWidth-1-iw, scroly+cellHeight-1-ih, scrollx+cellWidth-1, scroly+cellHeight-1);
                            deleteIcon.drawable.draw(g);
                        } else {
                            if (hoverIndex == ind) {
                                // hover
                                paint1.setARGB(255, 0, 0, 255);
                                paint1.setStyle(Paint.Style.STROKE);
                                g.drawRect(scrollx - 2, scroly - 2, scrollx + cellWidth + 2, scroly + cellHeight + 2, paint1);
                                paint1.setStyle(Paint.Style.FILL);
                            } else if (selectedIndex == ind) {
                                // select
                                paint1.setARGB(255, 255, 0, 0);
                                paint1.setStyle(Paint.Style.STROKE);
                                g.drawRect(scrollx - 2, scroly - 2, scrollx + cellWidth + 2, scroly + cellHeight + 2, paint1);
                                paint1.setStyle(Paint.Style.FILL);
                            }
                        }
                    }
                    // 尺寸文字
                    paint2.setARGB(255, 0, 128, 192);
                    // The size caption is drawn even when the slot's bitmap is missing.
                    s = boardWidths[ind] + "x" + boardHeights[ind];
                    float wordWidth = paint2.measureText(s);
                    g.drawText(s, scrollx + (cellWidth - wordWidth)/2, scroly + cellHeight + ChatLayout.ascents[textSize] + 2, paint2);

                    scroly += rowPitch + rowGap;
                    ind++;
                    if(ind >= boardImages.length)
                        break;
                }
                if(ind >= boardImages.length)
                    break;
            } else {
                // 在左侧看不到的一栏直接跳过
                ind += columns;
            }
            // Stops once the next column starts past the right edge, so off-screen columns on the
            // right cost nothing.
            scrollx += cellWidth + 10;
        } while(scrollx < bounds.left + bounds.width);

        // 滚动条
        if ((bounds.width - labelWidth < contentHeight || scrollOffset < 0) && contentHeight > 0) {
            int scrollBarLeft = bounds.left+labelWidth + (bounds.width-labelWidth) * (0 - scrollOffset) / contentHeight;
            int scrollBarWidth = (bounds.width-labelWidth) * (bounds.width-labelWidth) / contentHeight;
            int scrollBarHeight = TT365.getColumnCount();
            paint1.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
            g.drawRect(scrollBarLeft, bounds.top + bounds.height - 1 - scrollBarHeight, scrollBarLeft + scrollBarWidth, bounds.top + bounds.height - 1, paint1);
        }

      // 竖排标签区:
        g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        paint1.setARGB(255, 0, 132, 132);
        g.drawRect(bounds.left, bounds.top, bounds.left + labelWidth, bounds.top + bounds.height, paint1);
        s = "请选择棋盘材质";
        char[] ss = s.toCharArray();
        int vPadding = bounds.height;
        // Centres the label, one character per line, vertically; the top is clamped when the panel
        // is too short. Each character is centred horizontally on the width of one measured glyph.
        vPadding = bounds.top + (vPadding - ss.length * ChatLayout.lineHeightBelow2) / 2;
        if(vPadding < bounds.top)
            vPadding = bounds.top;
        char ltr;
        labelTop = vPadding;
        paint1.setARGB(255, 255, 255, 255);
        for(ind = 0; ind < ss.length; ind++) {
            ltr = ss[ind];
            g.drawText(new StringBuilder().append(ltr).toString(), bounds.left + (labelWidth-wWord)/2, labelTop+ChatLayout.ascentBelow2, paint1);
            labelTop += ChatLayout.lineHeightBelow2;
        }

    }

    // Impl: ScrollListener //
    @Override
    public final void onDrag(Layout te) {
        // Scrolling starts only after the finger moves at least lineHeight horizontally from the
        // press point. Until then touchStartX is not advanced, so the distance adds up from the
        // press.
        boolean post = false;
        if (scrolling) {
            int scrolldx = te.left - touchStartX;
            if (scrolldx < 0) scrolldx = 0 - scrolldx;
            if (scrolled || scrolldx >= ChatLayout.lineHeight) {
                int target = scrollOffset + te.left - touchStartX;
                if (target > 0) target = 0;
                // Clamps to [viewport - content, 0]. Example: viewport 400, content 800 → offset
                // stays between -400 and 0.
                if (bounds.width-labelWidth - target > contentHeight) target = bounds.width-labelWidth-contentHeight;
                if (scrollOffset != target) {
                    scrollOffset = target;
                    scrolled = true;
                    post = true;

                    // Once the content moves, any pressed button, hover or delete state is
                    // cancelled, so release cannot trigger them.
                    if (customButton.disabled)
                        customButton.disabled = false;
                    if (colorHighlighted)
                        colorHighlighted = false;
                    hoverIndex = -1;
                    deleteIndex = -1;
                }
                touchStartX = te.left;
                touchStartY = te.top;
            }
        }

        if (post) {
            postRedraw();
        }
    }

    // 功能: 按下
    public final void onPress(int x, int y) {
        // Hit tests in order: custom button, colour button, grid. Only the first match marks
        // anything pressed.
        touching = true;
        startTime = System.currentTimeMillis();
        touchStartX = x;
        touchStartY = y;
        scrolling = false;
        scrolled = false;
        if (customButton.containsPoint(x, y)) {
            customButton.disabled = true;
            postRedraw();
        } else if (colorButton.contains(x, y)) {
            colorHighlighted = true;
            postRedraw();
        } else {
            int lastHoverIndex = hoverIndex;
            int lastDeleteIndex = deleteIndex;
            hoverIndex = -1;
            deleteIndex = -1;

            // Integer division finds the column and row under the touch, and the range check below
            // rejects the gaps. Example: left 0, offset 0, label 20, margin 100, cell width 55 → x
            // 250 gives dx (250-120)/65 = 2, cellLeft 250, inside.
            int dx = (x - bounds.left - scrollOffset-labelWidth-labelMargin) / (cellWidth+10);
            int dy = (y - bounds.top-rowGap) / (rowPitch+rowGap);
            int cellTop = bounds.top + rowGap + (rowPitch+rowGap) * dy;
            int cellLeft = bounds.left + scrollOffset + labelWidth+labelMargin + (cellWidth+10) * dx;
            if (x >= cellLeft && x < cellLeft+cellWidth &&
                    y >= cellTop && y < cellTop+cellHeight) {
                int i = dx * columns + dy;
                if (i >= 0 && i < boardImages.length) {
                    // The bottom-right corner of a user-file cell, sized by the delete icon,
                    // counts as its delete button.
                    if (i >= 13 && x > cellLeft+cellWidth-2 - deleteIcon.thumbWidth &&
                            y >= cellTop+cellHeight-2 - deleteIcon.thumbHeight) {
                        deleteIndex = i;
                    } else {
                        hoverIndex = i;
                    }
                }
            }
            // Repaints only when the pressed cell or delete zone actually changed.
            if (lastHoverIndex != hoverIndex || lastDeleteIndex != deleteIndex)
                postRedraw();
        }
        if (bounds.width - labelWidth < contentHeight || scrollOffset < 0)
            scrolling = true;
        // Makes this panel the receiver for the queued move and release events.
        TT365.touchHandler.reset(this);
    }

    @Override
    public final void onRelease(Layout te) {
        // The whole release path runs inside a catch-all, so a failure here is dropped silently.
        try {
        touching = false;
        boolean wasScrolled = scrolled;
        scrolling = false;
        scrolled = false;
        // After a real scroll, release does nothing but clear the touch flags.
        if (!wasScrolled) {
            int x = te.left;
            int y = te.top;
            if (customButton.disabled) {
                customButton.disabled = false;
                postRedraw();
                if (customButton.containsPoint(x, y)) {
                     String s = "本功能暂不支持！";
                    TT365.mainView.showDialog(s, 0, null);
                }
            } else if (colorHighlighted) {
                colorHighlighted = false;
                postRedraw();
                // A tap confirmed on the colour button registers this panel as
                // TT365View.colorSource before logging "TT_ColorPDia".
                if (colorButton.contains(x, y)) {
                    TT365View.colorSource = this;
                    TT365.mainView.log("TT_ColorPDia");
                }
            } else {
                int lastHoverIndex = hoverIndex;
                int lastDeleteIndex = deleteIndex;
                boolean selectChanged = false;
                hoverIndex = -1;
                deleteIndex = -1;

                // 松开处所在的格
                int releaseHover = -1;
                int releaseDelete = -1;
                // Same cell mapping as onPress, repeated for the release point. A board counts as
                // chosen only if press and release hit the same cell outside its delete zone.
                int dx = (x - bounds.left - scrollOffset-labelWidth-labelMargin) / (cellWidth+10);
                int dy = (y - bounds.top-rowGap) / (rowPitch+rowGap);
                int cellTop = bounds.top + rowGap + (rowPitch+rowGap) * dy;
                int cellLeft = bounds.left + scrollOffset + labelWidth+labelMargin + (cellWidth+10) * dx;
                if (x >= cellLeft && x < cellLeft+cellWidth &&
                        y >= cellTop && y < cellTop+cellHeight) {
                    int i = dx * columns + dy;
                    if (i >= 0 && i < boardImages.length) {
                        if (i >= 13 && x > cellLeft+cellWidth-2 - deleteIcon.thumbWidth &&
                                y >= cellTop+cellHeight-2 - deleteIcon.thumbHeight) {
                            releaseDelete = i;
                        } else {
                            releaseHover = i;
                        }
                    }
                }

                if (lastHoverIndex != -1 && lastHoverIndex == releaseHover) {
                    selectedIndex = releaseHover;
                }

                // Repaints whenever something was pressed or a board is selected, which clears the
                // old highlight.
                if (lastHoverIndex != -1 || selectedIndex != -1 || lastDeleteIndex != -1) {
                    selectChanged = true;
                }


                if (selectChanged)
                    postRedraw();

                // Example: press on index 5, release on index 5 → selectedIndex 5 and the loader
                // gets "images/bbg6.jpg". Releasing on another cell loads nothing.
                if ((lastDeleteIndex == -1 || lastDeleteIndex != releaseDelete) && lastHoverIndex != -1 && lastHoverIndex == releaseHover) {
                    if (imageLoader != null) {
                        ImageInfo info = new ImageInfo();
                        info.frames = new AnimatedImage(boardImages[selectedIndex]);
                        info.width = boardWidths[selectedIndex];
                        info.height = boardHeights[selectedIndex];
                        // Built-in boards are identified by asset name, user boards by their File.
                        if (selectedIndex < 4) {
                            info.fileName = "images/bbg" + (selectedIndex+1) + ".gif";
                        } else if (selectedIndex < 13) {
                            info.fileName = "images/bbg" + (selectedIndex+1) + ".jpg";
                        } else {
                            info.file = boardFiles[selectedIndex-13];
                        }
                        imageLoader.onImageLoaded(info, 2, 100, true);
                    }
                }
            }
        }
	} catch (Throwable ie) {}
    }

    // 功能: 发送松开事件
    public final void sendRelease(int x, int y) {
        try {
            Layout ev = new Layout();
            // Queues a release event (flags 2) with the elapsed time. Unlike sendMove it does not
            // depend on scrolling.
            ev.flags = 2;
            ev.left = x;
            ev.top = y;
            ev.index = (int)(System.currentTimeMillis() - startTime);
            TT365.touchHandler.enqueue(ev);
        } catch (Throwable ie) {}
    }

    @Override
    public final int getValue() {
        // Reports the host game's current background colour as an ARGB int, the same value
        // drawPanel uses for the colour icon.
        return screen.host.bgColor.getArgb();
    }
}
