/*
 * Runs the board design window: builds the piece panel, the board picker and a FinalSelectPanel,
 * then wires the two panels' outputs into that controller. Finger moves go to the divider drag
 * queue while dragMode is 1, otherwise to whichever panel is pressed. A divider drag moves
 * dragRect along one axis inside panelBounds. On release it is copied to dragBounds, and
 * windowBounds is split between the piece panel and the picker on either side of it, with both
 * marked for relayout.
 */
package com.tt365.board.ui;

import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.game3.ChessGame;
import com.tt365.util.Frame;
import com.tt365.util.Layout;

// 棋盘设计窗口: 棋子选择区与棋盘材质区, 中间为可拖动的分界柄
public final class BoardScreen implements ScrollListener {

    // 所属棋局
	public ChessGame host = null;

    // 分界柄可拖动的范围
    public Frame panelBounds = new Frame();

    // 两块面板共占的区域
    public Frame windowBounds = new Frame();

    // 布局：上下排列否
    public boolean stackedLayout = false;

    // 状态：分界柄位置
    //       拖动状态(1: 拖动中)
    //       拖动中的分界柄, 拖动起点
    //       拖动方向(2: 上下)
    public Frame dragBounds = new Frame();
    /**
     * 1 while the divider is being dragged, -1 otherwise. onRelease resets it.
     */
    public int dragMode = -1;
    /**
     * dragRect follows the finger during a drag. dragBounds only takes its value on release.
     */
    public Frame dragRect = new Frame();
    public int dragStartX = 0, dragStartY = 0;
    /**
     * 2 means the divider moves vertically (stacked layout). Any other value moves it
     * horizontally.
     */
    public int dragAxis = -1;

    // 拖动中的分界柄位置
    public int dragX = 0, dragY = 0;

    // 子块
    public PieceSelectPanel topPanel = null;
    public BoardPicker picker = null;
    public FinalSelectPanel controller = null;

    public boolean paused = false;
    public boolean visible = false;
    public boolean attached = false;
    public boolean enabled = true;
    /**
     * Queued drag events carry the milliseconds since this time.
     */
    public long dragStartTime = 0;


     // 构造
    public BoardScreen(ChessGame g) {
        // The controller is created before the picker is linked to it. The picker's constructor
        // loads all board images.
        host = g;
        topPanel = new PieceSelectPanel(this);
        controller = new FinalSelectPanel(this);
        picker = new BoardPicker(this);
        picker.imageLoader = controller;
        topPanel.pieceSink = controller;
        controller.leftTile = topPanel;
        controller.rightTile = picker;
    }
    // 功能: 回收
    public final void destroy() {
        paused = true;
        // Each part is released in its own try, so one failure does not stop the others.
        try {
            topPanel.release();
        } catch (Throwable ie) {}
        try {
            picker.recycle();
        } catch (Throwable ie) {}
        try {
            controller.dispose();
        } catch (Throwable ie) {}
    }
    // 功能: 移动, 交给拖动中的分界柄或按下的子块
    public final void dispatchMove(int x, int y) {
        // While dragging the divider, moves become queued events (flags 1). Otherwise the first
        // pressed panel in this order gets them.
        if (dragMode == 1) {
            Layout ev = new Layout();
            ev.flags = 1;
            ev.left = x;
            ev.top = y;
            ev.index = (int)(System.currentTimeMillis() - dragStartTime);
            TT365.touchHandler.enqueue(ev);
        } else {
            if(topPanel.touchDown) {
                topPanel.postPressEvent(x, y);
            } else if(picker.touching) {
                picker.sendMove(x, y);
            } else if(controller.pressed) {
                FinalSelectPanel.reset();
            }
        }
    }
    // 功能: 拖动分界柄
    @Override
    public final void onDrag(Layout te) {
        if (dragMode == 1) {
            if (dragAxis == 2) {
                int d = te.top - dragStartY;
                if(d != 0) {
                    dragRect.top += d;
                    // The handle stays inside panelBounds. Example: top 100, height 400, handle
                    // height 10 → handle top limited to 100..489.
                    if(dragRect.top < panelBounds.top)
                        dragRect.top = panelBounds.top;
                    if(dragRect.top + dragRect.height > panelBounds.top+panelBounds.height-1)
                        dragRect.top = panelBounds.top + panelBounds.height - 1 - dragRect.height;
                    dragStartY = te.top;
                    // The drawn divider position sits one pixel inside the handle's edge.
                    dragY = dragRect.top + 1;
                    TT365.mainView.isReady2();
                }
            } else {
                int d = te.left - dragStartX;
                if(d != 0) {
                    dragRect.left += d;
                    if(dragRect.left < panelBounds.left)
                        dragRect.left = panelBounds.left;
                    if(dragRect.left + dragRect.width > panelBounds.left+panelBounds.width-1)
                        dragRect.left = panelBounds.left + panelBounds.width - 1 - dragRect.width;
                    dragStartX = te.left;
                    dragX = dragRect.left + 1;
                    TT365.mainView.isReady2();
                }
            }
        }
    }

    // 功能: 松开分界柄后按新位置重分两块面板
    @Override
    public final void onRelease(Layout te) {
        if (dragMode == 1) {
            dragMode = -1;
            dragAxis = -1;
            dragBounds.set(dragRect);
            // Stacked: the piece panel fills the space above the handle and the picker the space
            // below. Side by side: example window 0..800, handle left 300 width 8 → piece panel
            // width 300, picker from 308 with width 492.
            if (stackedLayout) {
                topPanel.bounds.left = windowBounds.left;
                topPanel.bounds.width = windowBounds.width;
                topPanel.bounds.top = windowBounds.top;
                topPanel.bounds.height = dragBounds.top - windowBounds.top;
                topPanel.layoutDirty = true;
                picker.bounds.left = windowBounds.left;
                picker.bounds.width = windowBounds.width;
                picker.bounds.top = dragBounds.top + dragBounds.height;
                picker.bounds.height = windowBounds.top + windowBounds.height - picker.bounds.top;
                picker.layoutDirty = true;
            } else {
                topPanel.bounds.left = windowBounds.left;
                topPanel.bounds.width = dragBounds.left - windowBounds.left;
                topPanel.bounds.top = windowBounds.top;
                topPanel.bounds.height = windowBounds.height;
                topPanel.layoutDirty = true;
                picker.bounds.left = dragBounds.left + dragBounds.width;
                picker.bounds.width = windowBounds.left + windowBounds.width - picker.bounds.left;
                picker.bounds.top = windowBounds.top;
                picker.bounds.height = windowBounds.height;
                picker.layoutDirty = true;
            }
            TT365.mainView.isReady2();
        }
    }


}
