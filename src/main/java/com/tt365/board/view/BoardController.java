/*
 * Wires a piece panel, a board-texture grid and a tool panel into one screen, and routes touches
 * and divider drags among them. The constructor makes the tool panel the listener of both side
 * views and gives it both views as previews. Touch moves pass through forwardTouch: while a
 * divider drag is active they are queued on TT365.touchDispatcher as timed events, and otherwise
 * they go to whichever panel is pressed. onDrag moves ghostRect inside boardRect. onRelease
 * commits ghostRect to dragRect and splits lastRect between the two views on either side of the
 * divider. dragState is reset here but never set to 1, so the drag fields must be filled in from
 * outside before a drag starts.
 */
package com.tt365.board.view;

import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.board.ChessGame;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

/**
 * Board settings controller.
 *
 * Holds the piece panel, the board image grid and the tool panel,
 * and lets the divider between the panels be dragged to resize them.
 */
public final class BoardController implements ScrollListener {

    /** Current game state. */
    public ChessGame game = null;
    /**
     * Bounds that the dragged divider is clamped to.
     */
    public Frame boardRect = new Frame();
    /**
     * Area divided between menuView and boardView when a drag ends.
     */
    public Frame lastRect = new Frame();
    /**
     * When true, the divider separates menuView above from boardView below; otherwise menuView is
     * on the left and boardView on the right.
     */
    public boolean horizontal = false;
    public Frame dragRect = new Frame();
    /**
     * 1 while a divider drag is in progress, -1 otherwise; every drag method does nothing unless
     * it is 1.
     */
    public int dragState = -1;
    /** Divider position while it is being dragged; copied to dragRect on release. */
    public Frame ghostRect = new Frame();
    /**
     * Last pointer position seen during the drag, updated after each applied move so the next
     * delta is measured from there.
     */
    public int dragStartX = 0;
    public int dragStartY = 0;
    /**
     * 2 moves the divider vertically; any other value moves it horizontally.
     */
    public int dragMode = -1;
    /**
     * One pixel inside the leading edge of ghostRect, recomputed on every applied move.
     */
    public int ghostX = 0;
    public int ghostY = 0;
    public CustomPiecePanel menuView = null;
    public BoardView boardView = null;
    public EndGamePanel toolPanel = null;
    public boolean destroyed = false;
    public boolean needsRefresh = false;
    public boolean hidden = false;
    public boolean enabled = true;
    /**
     * Base time for the elapsed milliseconds stored in queued drag events.
     */
    public long startTime = 0;

    /**
     * game is assigned first because the BoardView constructor reads controller.game for its
     * colours; the tool panel exists before the listener and preview links are made.
     */
    public BoardController(ChessGame game) {
        this.game = game;
        menuView = new CustomPiecePanel(this);
        toolPanel = new EndGamePanel(this);
        boardView = new BoardView(this);
        boardView.listener = toolPanel;
        menuView.listener = toolPanel;
        toolPanel.leftPreview = menuView;
        toolPanel.rightPreview = boardView;
    }

    // ===================== Lifecycle =====================

    /** Destroy all views and release all resources. */
    public final void dispose() {
        // destroyed is set before releasing anything, and each release sits in its own try so a
        // failure in one view does not skip the others.
        destroyed = true;

        try {
            menuView.release();
        } catch (Throwable ignored) {
        }
        try {
            boardView.recycleImages();
        } catch (Throwable ignored) {
        }
        try {
            toolPanel.release();
        } catch (Throwable ignored) {
        }
    }

    // ===================== Touch forwarding =====================

    /**
     * Forwards a touch-move to the divider drag or to the panel being touched.
     */
    public final void forwardTouch(int x, int y) {
        // Checks in priority order: an active divider drag first, then a pending menu touch, then
        // a pressed board view, then a pressed tool panel. A drag move is not applied here but is
        // queued with flags 1 and the milliseconds since startTime.
        if (dragState == 1) {
            Layout he = new Layout();
            he.flags = 1;
            he.left = x;
            he.top = y;
            he.index = (int) (System.currentTimeMillis() - startTime);
            TT365.touchDispatcher.enqueue(he);
        } else if (menuView.touchPending) {
            menuView.postTouchDown(x, y);
        } else if (boardView.pressed) {
            boardView.sendTouchMove(x, y);
        } else if (toolPanel.pressed) {
            EndGamePanel.prepare();
        }
    }

    // ===================== Divider drag =====================

    @Override
    public final void onDrag(Layout he) {
        // Only the axis chosen by dragMode moves, and nothing changes when the pointer has not
        // moved along that axis.
        if (dragState == 1) {
            if (dragMode == 2) {
                // Delta from the previous pointer position, so repeated moves accumulate instead
                // of jumping back to the drag origin.
                int deltaY = he.top - dragStartY;
                if (deltaY != 0) {
                    ghostRect.top = deltaY + ghostRect.top;
                    // Clamps the ghost so it stays fully inside boardRect: with boardRect.top 0,
                    // height 400 and a ghost 4 high, top stays between 0 and 0+400-1-4=395.
                    if (ghostRect.top < boardRect.top)
                        ghostRect.top = boardRect.top;
                    if (ghostRect.top + ghostRect.height > boardRect.top + boardRect.height - 1)
                        ghostRect.top = boardRect.top + boardRect.height - 1 - ghostRect.height;
                    dragStartY = he.top;
                    ghostY = ghostRect.top + 1;
                    TT365.mainView.isReady2();
                }
            } else {
                // Horizontal counterpart of the clamp above, keeping the ghost between
                // boardRect.left and its right edge minus one pixel.
                int deltaX = he.left - dragStartX;
                if (deltaX != 0) {
                    ghostRect.left = deltaX + ghostRect.left;
                    if (ghostRect.left < boardRect.left)
                        ghostRect.left = boardRect.left;
                    if (ghostRect.left + ghostRect.width > boardRect.left + boardRect.width - 1)
                        ghostRect.left = boardRect.left + boardRect.width - 1 - ghostRect.width;
                    dragStartX = he.left;
                    ghostX = ghostRect.left + 1;
                    TT365.mainView.isReady2();
                }
            }
        }
    }

    /**
     * Ends a divider drag by committing the ghost position and resizing both views around it; both
     * are marked layoutDirty so BoardView recomputes its grid on its next draw.
     */
    @Override
    public final void onRelease(Layout he) {
        if (dragState == 1) {
            dragState = -1;
            dragMode = -1;
            // dragRect must take ghostRect before the split below, since every new bound is
            // measured from dragRect.
            dragRect.set(ghostRect);
            if (horizontal) {
                menuView.bounds.left = lastRect.left;
                menuView.bounds.width = lastRect.width;
                menuView.bounds.top = lastRect.top;
                // The menu fills from lastRect.top down to the divider, and the board view starts
                // just under it. With lastRect.top 100 and height 400 and a divider at 250 that is
                // 4 high, the menu is 150 high and the board view spans 254 to 500, which is 246
                // high.
                menuView.bounds.height = dragRect.top - lastRect.top;
                menuView.layoutDirty = true;
                boardView.scrollTracker.left = lastRect.left;
                boardView.scrollTracker.width = lastRect.width;
                boardView.scrollTracker.top = dragRect.top + dragRect.height;
                // Height is taken from the bottom of lastRect, so the menu, the divider and the
                // board view together cover lastRect exactly.
                boardView.scrollTracker.height = lastRect.top + lastRect.height - boardView.scrollTracker.top;
                boardView.layoutDirty = true;
            } else {
                menuView.bounds.left = lastRect.left;
                // Vertical-divider case: the menu takes the width left of the divider, and the
                // board view starts right of it and runs to lastRect's right edge.
                menuView.bounds.width = dragRect.left - lastRect.left;
                menuView.bounds.top = lastRect.top;
                menuView.bounds.height = lastRect.height;
                menuView.layoutDirty = true;
                boardView.scrollTracker.left = dragRect.left + dragRect.width;
                boardView.scrollTracker.width = lastRect.left + lastRect.width - boardView.scrollTracker.left;
                boardView.scrollTracker.top = lastRect.top;
                boardView.scrollTracker.height = lastRect.height;
                boardView.layoutDirty = true;
            }
            TT365.mainView.isReady2();
        }
    }

}
