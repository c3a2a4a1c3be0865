/*
 * Splits one area between a picker panel and a board-texture panel, with a SelectionPanel wired as
 * the callback target of both. Each pointer move goes to at most one place, tested in a fixed
 * order: a divider drag queues a move event on TT365.touchDispatcher; otherwise the picker or the
 * board panel that holds the touch receives it. While dragState is 1, onDrag moves dragRect along
 * one axis inside leftRect. onRelease then copies dragRect into topRect and resizes both panels
 * around it inside rightRect, marking their layouts dirty.
 */
package com.tt365.board.ui2;

import com.tt365.TT365;
import com.tt365.ScrollListener;
import com.tt365.chess3.ChessGame;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

// Composite screen that hosts two styling panels with a draggable divider.
// Delegates touch events to the child panels.
public final class BoardScreen implements ScrollListener {

    // Root chess-game panel this screen belongs to
    public ChessGame panel = null;

    public Frame leftRect  = new Frame(); // bounds the divider may be dragged within
    public Frame rightRect = new Frame(); // area shared by the two panels

    // true = top/bottom split; false = left/right split
    public boolean horizontal = false;

    // Divider / drag tracking
    public Frame topRect  = new Frame(); // divider position (updated to dragRect on release)
    public int   dragState = -1;         // -1 = idle, 1 = dragging
    public Frame dragRect  = new Frame(); // live drag snapshot
    /**
     * Last touch position that onDrag consumed; each applied move resets it, so every delta counts
     * only from the previous event.
     */
    public int   touchStartX = 0, touchStartY = 0;
    /**
     * onDrag treats 2 as a vertical drag, and any other value, including -1, as horizontal.
     */
    public int   dragAxis    = -1;
    public int   lastDragX   = 0, lastDragY = 0;

    // Two panel children
    public PieceSelector  leftPanel  = null;
    public ChessBoardPanel   rightPanel = null;
    public SelectionPanel    divider      = null;

    public boolean destroyed = false;
    public boolean ready = false;
    public boolean invalidated = false;
    public boolean enabled = true;

    /**
     * Base time for the elapsed-milliseconds index stamped on queued move events.
     */
    public long downTime = 0;

    /**
     * All three children are built before any wiring, because each assignment below needs the
     * divider and both panels to exist. The divider receives picks from the board panel and events
     * from the picker, and it keeps references back to both.
     */
    public BoardScreen(ChessGame panel) {
        this.panel = panel;
        leftPanel  = new PieceSelector(this);
        divider    = new SelectionPanel(this);
        rightPanel = new ChessBoardPanel(this);

        // Wire callbacks
        rightPanel.pickHandler = divider;
        leftPanel.listener = divider;

        divider.hoverTarget = leftPanel;
        divider.focusTarget = rightPanel;
    }

    /**
     * destroyed is set first, and each release sits in its own try, so a failure in one child
     * still lets the other two be released.
     */
    public final void destroy() {
        destroyed = true;
        try {
            leftPanel.release();
        } catch (Throwable ex) { }
        try {
            rightPanel.release();
        } catch (Throwable ex) { }
        try {
            divider.release();
        } catch (Throwable ex) { }
    }

    /**
     * Only the first matching branch runs, so an active divider drag hides the move from both
     * child panels.
     */
    public final void onPointerMove(int x, int y) {
        // While the divider is dragged, queue a move event for onDrag()
        if (dragState == 1) {
            Layout evt = new Layout();
            evt.flags   = 1;
            evt.left    = x;
            evt.top     = y;
            // The elapsed time since downTime is cast to int milliseconds.
            evt.index   = (int) (System.currentTimeMillis() - downTime);
            TT365.touchDispatcher.enqueue(evt);
        } else if (leftPanel.touchDown) {
            leftPanel.postPress(x, y);
        } else if (rightPanel.touchActive) {
            // forward directly to right panel (same pattern as leftPanel.postPress)
            rightPanel.sendTouchMove(x, y);
        } else if (divider.pressed) {
            SelectionPanel.init();
        }
    }

    @Override
    public final void onDrag(Layout touch) {
        if (dragState == 1) {
            if (dragAxis == 2) {
                // Vertical drag (top ↔ bottom split)
                int dy = touch.top - touchStartY;
                // A zero delta is skipped, so no redraw request is made for events that don't move
                // the divider.
                if (dy != 0) {
                    dragRect.top = dy + dragRect.top;
                    // Clamp so the divider stays inside leftRect, with one pixel spare at the far
                    // edge; with leftRect.top 100, height 400 and dragRect.height 10, top stays
                    // within 100..489.
                    if (dragRect.top < leftRect.top)
                        dragRect.top = leftRect.top;
                    if (dragRect.top + dragRect.height > leftRect.top + leftRect.height - 1)
                        dragRect.top = leftRect.top + leftRect.height - 1 - dragRect.height;
                    // The start point advances even when the move was clamped, so a finger pushing
                    // past the limit doesn't build up a hidden offset.
                    touchStartY = touch.top;
                    lastDragY = dragRect.top + 1;
                    TT365.mainView.isReady2();
                }
            } else {
                // Horizontal drag (left ↔ right split)
                int dx = touch.left - touchStartX;
                if (dx != 0) {
                    dragRect.left = dx + dragRect.left;
                    if (dragRect.left < leftRect.left)
                        dragRect.left = leftRect.left;
                    if (dragRect.left + dragRect.width > leftRect.left + leftRect.width - 1)
                        dragRect.left = leftRect.left + leftRect.width - 1 - dragRect.width;
                    touchStartX = touch.left;
                    lastDragX = dragRect.left + 1;
                    TT365.mainView.isReady2();
                }
            }
        }
    }

    @Override
    public final void onRelease(Layout evt) {
        // Only an active divider drag is committed; other releases leave both layouts untouched.
        if (dragState == 1) {
            dragState = -1;
            dragAxis  = -1;
            // The committed divider rectangle becomes the split line for the panel bounds below.
            topRect.set(dragRect);
            // Example: with rightRect top 0 and height 800 and topRect top 300 and height 20, the
            // picker gets height 300 and the board starts at 320 with height 480.
            if (horizontal) {
                // Vertical split: top panel = picker, bottom panel = board
                leftPanel.bounds.left   = rightRect.left;
                leftPanel.bounds.width  = rightRect.width;
                leftPanel.bounds.top    = rightRect.top;
                leftPanel.bounds.height = topRect.top - rightRect.top;
                // The dirty flags make the panels recompute their layouts; ChessBoardPanel does
                // this on its next drawPanel.
                leftPanel.layoutDirty = true;
                rightPanel.boardRect.left  = rightRect.left;
                rightPanel.boardRect.width = rightRect.width;
                rightPanel.boardRect.top   = topRect.top + topRect.height;
                rightPanel.boardRect.height = rightRect.top + rightRect.height - rightPanel.boardRect.top;
                rightPanel.layoutDirty = true;
            } else {
                // Horizontal split: left panel = picker, right panel = board
                leftPanel.bounds.left   = rightRect.left;
                // Example: with rightRect left 0 and width 1000 and topRect left 400 and width 20,
                // the picker is 400 wide and the board starts at 420 with width 580.
                leftPanel.bounds.width  = topRect.left - rightRect.left;
                leftPanel.bounds.top    = rightRect.top;
                leftPanel.bounds.height = rightRect.height;
                leftPanel.layoutDirty = true;
                rightPanel.boardRect.left  = topRect.left + topRect.width;
                rightPanel.boardRect.width = rightRect.left + rightRect.width - rightPanel.boardRect.left;
                rightPanel.boardRect.top   = rightRect.top;
                rightPanel.boardRect.height = rightRect.height;
                rightPanel.layoutDirty = true;
            }
            TT365.mainView.isReady2();
        }
    }
}
