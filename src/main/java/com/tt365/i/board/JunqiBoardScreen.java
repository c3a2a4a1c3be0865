/*
 * Settings screen that stacks the board picker above a ColorPanel, wires the two together and
 * routes pointer events between them. The constructor makes fontPanel the picker's imageLoader and
 * the picker fontPanel's redoSnapshot; draw lays both out while layoutDirty is set and then paints
 * them. The pointer handlers give an open dropdown first claim on each event and otherwise follow
 * whichever panel took the press.
 */
package com.tt365.i.board;

import android.graphics.Canvas;
import android.graphics.Region;
import android.util.Log;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.chess2.ChessGame;
import com.tt365.util.Frame;

public final class JunqiBoardScreen {
    public ChessGame parent = null;
    public Frame bounds = new Frame();
    public BoardPickerPanel boardPanel = null;
    public ColorPanel fontPanel = null;
    public boolean destroyed = false;
    public boolean initialized = false;
    public boolean touching = false;
    public boolean swallowTouch = false;
    public boolean layoutDirty = true;
    /**
     * Paint slot index the board picker uses for its size captions.
     */
    public static int colorIndex = 1;

    public JunqiBoardScreen(ChessGame parentGame) {
        parent = parentGame;
        fontPanel = new ColorPanel(this);
        boardPanel = new BoardPickerPanel(this);
        boardPanel.imageLoader = fontPanel;
        fontPanel.redoSnapshot = boardPanel;
    }

    /**
     * Each panel is released in its own try, so a failure in one still lets the other free its
     * resources.
     */
    public final void destroy() {
        destroyed = true;
        try {
            boardPanel.recycle();
        } catch (Throwable t) {
        }
        try {
            fontPanel.release();
        } catch (Throwable z) {
        }
    }

    public final void setBounds(int x, int y, int w, int h) {
        if (bounds.left != x || bounds.top != y || bounds.width != w || bounds.height != h) {
            bounds.left = x;
            bounds.top = y;
            bounds.width = w;
            bounds.height = h;
            layoutDirty = true;
        }
    }

    public final void draw(Canvas canvas) {
        if (layoutDirty) {
            layoutDirty = false;
            int height = ChatLayout.lineHeightBelow1 * 2 + 8;
            if (height < ChatLayout.lineHeight + 10 + 8) {
                height = ChatLayout.lineHeight + 10 + 8;
            }
            if (120 < (height < ChatLayout.lineHeightBelow2 + 73 ? ChatLayout.lineHeightBelow2 + 73 : height) + (ChatLayout.lineHeightBelow2 + 6)) {
                int lineHeight = ChatLayout.lineHeightBelow2;
            }
            // The board picker takes the top third, the color panel the rest
            boardPanel.setBounds(bounds.left, bounds.top, bounds.width, bounds.height / 3);
            fontPanel.setBounds(bounds.left, bounds.top + bounds.height / 3, bounds.width, bounds.height - bounds.height / 3);
        }
        // Resets the clip to the whole screen before each panel sets its own.
        canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        boardPanel.draw(canvas);
        fontPanel.draw(canvas);
    }

    /**
     * A press outside an open dropdown only closes it and sets swallowTouch, so the move and
     * release events of that gesture are ignored.
     */
    public final void onPointerPressed(int x, int y) {
        touching = true;
        Log.i("KKK", "JQBSet pointerPressed!");
        if (fontPanel.dropdown != null) {
            if (fontPanel.dropdown.bounds.containsPoint(x, y)) {
                fontPanel.dropdown.onTouchDown(x, y);
            } else {
                fontPanel.dropdown = null;
                swallowTouch = true;
                TT365.mainView.isReady2();
            }
        } else if (boardPanel.bounds.containsPoint(x, y)) {
            boardPanel.onTouchDown(x, y);
        } else if (fontPanel.bounds.containsPoint(x, y)) {
            fontPanel.onPress(x, y);
        }
    }

    /**
     * Routing follows the panel that took the press: dragActive for the picker, touchDown for the
     * color panel.
     */
    public final void onPointerDragged(int x, int y) {
        if (swallowTouch) {
            return;
        }
        if (fontPanel.dropdown != null) {
            Log.i("KKK", "to fontNameList.pointerDragged...");
            fontPanel.dropdown.onDrag(x, y);
        } else if (boardPanel.dragActive) {
            boardPanel.sendTap(x, y);
        } else if (fontPanel.touchDown) {
            fontPanel.sendClick(x, y);
        }
    }

    /**
     * The swallow flag lasts exactly one gesture and is cleared on its release.
     */
    public final void onPointerReleased(int x, int y) {
        touching = false;
        if (swallowTouch) {
            swallowTouch = false;
        } else if (fontPanel.dropdown != null) {
            fontPanel.dropdown.onRelease(x, y);
        } else if (boardPanel.dragActive) {
            boardPanel.sendRelease(x, y);
        } else if (fontPanel.touchDown) {
            fontPanel.onButtonClick(x, y);
        }
    }
}
