/*
 * Splits a game screen between a piece tray (a ChessBoard), a board panel and an end-game sidebar,
 * with a movable divider. Touch moves are sent either to the divider drag, when mode is 1, or to
 * whichever panel holds the press. A divider drag moves only dragBounds until release. onRelease
 * then commits it to dividerBounds and resizes the tray and the board on either side. Both panels
 * are marked layoutDirty so they relayout on their next draw.
 */
package com.tt365.chess.view;

import com.tt365.MenuListener;
import com.tt365.TT365;
import com.tt365.board2.GameFrame;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

public final class GameScreen implements MenuListener {
    public GameFrame frame;
    public Frame outerBounds;
    public Frame innerBounds;
    public int dragStartX;
    public int dragStartY;
    public int dragDirection;
    public Frame dividerBounds;
    public int dragX, dragY;
    public Frame dragBounds;
    public boolean resizing;
    public boolean dirty;
    public long startTime;
    public BoardPanel boardPanel;
    public ChessBoard trayPanel;
    public EndGamePanel sidebar;
    public boolean splitMode;
    public boolean destroyed;
    public int mode; // 1: 正在拖动分屏线
    public boolean trayOnTop;

    /**
     * Each panel is released in its own try block, so a failure in one still lets the others be
     * released.
     */
    public final void release() {
        destroyed = true;
        try {
            trayPanel.release();
        } catch (Throwable ex) {
        }
        try {
            boardPanel.release();
        } catch (Throwable ex) {
        }
        try {
            sidebar.dismiss();
        } catch (Throwable ex) {
        }
    }

    // 分发拖动事件
    public final void routePress(int x, int y) {
        // While the divider is held, moves are queued for onDrag instead of going to a panel. The
        // event index carries the milliseconds since startTime.
        if (mode == 1) {
            Layout e = new Layout();
            e.flags = 1;
            e.left = x;
            e.top = y;
            e.index = (int)(System.currentTimeMillis() - startTime);
            TT365.eventHandler.enqueue(e);
        } else if (trayPanel.pressed) {
            trayPanel.sendDrag(x, y);
        } else if (boardPanel.touchActive) {
            boardPanel.postDown(x, y);
        } else if (sidebar.touchPending) {
            EndGamePanel.prepare();
        }
    }

    @Override
    public final void onDrag(Layout e) {
        int k, l;
        if (mode == 1) {
            // Only the axis for the split direction moves. Each step adds the change since the
            // last move, and the divider is kept inside outerBounds with 1 pixel to spare. For
            // example, with the outer top at 0, a height of 800 and a divider 6 high, its top
            // stays between 0 and 793.
            if (dragDirection == 2) { // 水平分屏
                k = e.top - dragStartY;
                if (k != 0) {
                    dragBounds.top += k;
                    if (dragBounds.top < outerBounds.top) {
                        dragBounds.top = outerBounds.top;
                    }
                    if (dragBounds.top + dragBounds.height > outerBounds.top + outerBounds.height - 1) {
                        dragBounds.top = outerBounds.top + outerBounds.height - 1 - dragBounds.height;
                    }
                    dragStartY = e.top;
                    dragY = dragBounds.top + 1;
                    TT365.mainView.isReady2();
                }
            } else { // 垂直分屏
                k = e.left - dragStartX;
                if (k != 0) {
                    dragBounds.left += k;
                    if (dragBounds.left < outerBounds.left) {
                        dragBounds.left = outerBounds.left;
                    }
                    if (dragBounds.left + dragBounds.width > outerBounds.left + outerBounds.width - 1) {
                        dragBounds.left = outerBounds.left + outerBounds.width - 1 - dragBounds.width;
                    }
                    dragStartX = e.left;
                    dragX = dragBounds.left + 1;
                    TT365.mainView.isReady2();
                    return;
                }
            }
        }
    }

    @Override
    public final void onRelease(Layout e) {
        if (mode == 1) {
            mode = -1;
            dragDirection = -1;
            // The panel split follows trayOnTop, not dragDirection. The tray takes the space
            // before the divider, and the board takes everything after the divider's far edge.
            dividerBounds.set(dragBounds);
            if (trayOnTop) {
                // 水平分屏
                trayPanel.bounds.left = innerBounds.left;
                trayPanel.bounds.width = innerBounds.width;
                trayPanel.bounds.top = innerBounds.top;
                trayPanel.bounds.height = dividerBounds.top - innerBounds.top;
                trayPanel.layoutDirty = true;
                boardPanel.bounds.left = innerBounds.left;
                boardPanel.bounds.width = innerBounds.width;
                boardPanel.bounds.top = dividerBounds.top + dividerBounds.height;
                boardPanel.bounds.height = innerBounds.top + innerBounds.height - boardPanel.bounds.top;
                boardPanel.layoutDirty = true;
            } else {
                // 垂直分屏
                trayPanel.bounds.left = innerBounds.left;
                trayPanel.bounds.width = dividerBounds.left - innerBounds.left;
                trayPanel.bounds.top = innerBounds.top;
                trayPanel.bounds.height = innerBounds.height;
                trayPanel.layoutDirty = true;
                boardPanel.bounds.left = dividerBounds.left + dividerBounds.width;
                boardPanel.bounds.width = innerBounds.left + innerBounds.width - boardPanel.bounds.left;
                boardPanel.bounds.top = innerBounds.top;
                boardPanel.bounds.height = innerBounds.height;
                boardPanel.layoutDirty = true;
            }
            // The panels' new bounds only matter once they are redrawn. Each of them relayouts
            // because layoutDirty is set.
            TT365.mainView.isReady2();
        }
    }
}
