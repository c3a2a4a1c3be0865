/*
 * Draws a vertical list of strings inside bounds and turns touches into item clicks. scrollY
 * shifts the rows, and negative values move content up. draw paints the background, the visible
 * rows, the selected row's highlight and a scrollbar thumb, and redraw locks just the bounds area
 * of the main surface to call draw. onTouchDown marks the row under the press as selected;
 * onTouchUp clears it and calls listener.onItemClick only when the release lands on that same row.
 */
package com.tt365.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.util.ArgbColor;
import com.tt365.util.Frame;

public final class ScrollList
{
    // ── 常量 ──
    public static final int ITEM_HEIGHT = 24;

    // ── 数据字段 ──
    public int kind;
    public Frame bounds;
    private int itemHeight;
    public int scrollY;
    /**
     * Index of the pressed row, or -1; the selected row is drawn with a blue highlight and white
     * text.
     */
    public int selected;
    public int anchor;
    public boolean pendingTap;
    public boolean dragging;
    public int pressX;
    public int pressY;
    /**
     * When set, the next onTouchUp only clears it and fires no click; onTouchDown resets it.
     */
    public boolean skipRelease;
    /**
     * Set in draw to itemHeight × items.length whenever the scrollbar branch runs.
     */
    public int contentHeight;
    public String[] items;
    public ItemClickListener listener;

    // ── 构造方法 ──
    public ScrollList(int kind) {
        this.kind = 0;
        this.bounds = new Frame();
        this.itemHeight = ITEM_HEIGHT;
        this.scrollY = 0;
        this.selected = -1;
        this.anchor = -1;
        this.pendingTap = false;
        this.dragging = false;
        this.pressX = 0;
        this.pressY = 0;
        this.skipRelease = false;
        this.contentHeight = 0;
        this.items = new String[0];
        this.listener = null;
        this.kind = kind;
    }

    // ── 方法 ──
    public final int getItemHeight() {
        return itemHeight;
    }

    public final void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public final void setBounds(int left, int top, int width, int height) {
        if (this.bounds.left != left || this.bounds.top != top || this.bounds.width != width || this.bounds.height != height) {
            this.bounds.left = left;
            this.bounds.top = top;
            this.bounds.width = width;
            this.bounds.height = height;
        }
    }

    public final void draw(Canvas canvas) {
        // A REPLACE with the full screen makes the clip cover at least the whole screen, whatever
        // clip the canvas arrived with.
        canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        // Fills the whole bounds with light gray before rows are drawn over it.
        Paint paint = ChatLayout.paintBelow1;
        paint.setARGB(255, 217, 214, 208);
        canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, paint);
        int textX = this.bounds.left + (ChatLayout.lineHeight / 2);
        // Rows start 2 pixels below the top edge, shifted by scrollY.
        int curY = this.scrollY + this.bounds.top + 2;
        for (int i = 0; i < this.items.length; i++) {
            // A row ending at or above the top inset is skipped but still advances curY, and the
            // loop stops at the first row starting below the bottom inset. For example, top 100,
            // itemHeight 24 and scrollY −30 give curY 72: row 0 ends at 96 and is skipped, and row
            // 1 starts at 96 and is drawn.
            if (this.itemHeight + curY <= this.bounds.top + 2) {
                curY += this.itemHeight;
            } else if (curY > (this.bounds.top + this.bounds.height) - 2) {
                break;
            } else {
                if (i == this.selected) {
                    paint.setARGB(255, 0, 0, 255);
                    canvas.drawRect(this.bounds.left + 2, curY, (this.bounds.left + this.bounds.width) - 3, this.itemHeight + curY, paint);
                    paint.setARGB(255, 255, 255, 255);
                } else {
                    paint.setARGB(255, 0, 0, 0);
                }
                canvas.drawText(this.items[i], textX + 5, ((this.itemHeight + ChatLayout.ascentBelow1) / 2) + curY, paint);
                curY += this.itemHeight;
            }
        }
        // The scrollbar appears when the rows overflow the height inset by 4 pixels, or whenever
        // the list is scrolled at all.
        if (this.itemHeight * this.items.length > this.bounds.height - 4 || this.scrollY != 0) {
            this.contentHeight = this.itemHeight * this.items.length;
            // Guards the divisions below when items is empty.
            if (this.contentHeight > 0) {
                int scrollOff = -this.scrollY;
                int visibleHeight = this.bounds.height - 4;
                // Thumb size and offset scale by visible/content. For example, a height of 104
                // gives visible 100 and 10 rows of 24 give content 240, so the thumb is 10000/240
                // = 41 pixels tall, and scrollY −60 puts it 6000/240 = 25 pixels down.
                int thumbHeight = (visibleHeight * visibleHeight) / this.contentHeight;
                int thumbY = (scrollOff * visibleHeight) / this.contentHeight;
                // The thumb's width is whatever TT365.getColumnCount returns, and the thumb ends 3
                // pixels inside the right edge.
                int scrollWidth = TT365.getColumnCount();
                paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
                canvas.drawRect(((this.bounds.left + this.bounds.width) - 3) - scrollWidth, this.bounds.top + 2 + thumbY, (this.bounds.left + this.bounds.width) - 3, (this.bounds.top + 2 + thumbY) + thumbHeight, paint);
            }
        }
        TT365.drawFrame(canvas, this.bounds);
    }

    public final boolean contains(int x, int y) {
        // Half-open test: the left and top edges are inside, the right and bottom edges are not.
        return x >= this.bounds.left && x < this.bounds.left + this.bounds.width && y >= this.bounds.top && y < this.bounds.top + this.bounds.height;
    }

    public final void redraw() {
        try {
            // Draws only once a surface exists and the frame counter has reached maxFrames or
            // minFrames; before stage 3 it calls isReady2 instead of drawing.
            if (TT365.surfaceView != null && (TT365.mainView.frameCounter >= TT365.mainView.maxFrames || TT365.mainView.frameCounter >= TT365.mainView.minFrames)) {
                if (TT365.mainView.stage < 3) {
                    TT365.mainView.isReady2();
                } else {
                    boolean locked = false;
                    Canvas canvas = null;
                    try {
                        // Locks only the list's rectangle. unlockCanvasAndPost runs only when
                        // lockCanvas returned a canvas, and every exception is swallowed.
                        canvas = TT365.mainView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                        if (canvas != null) {
                            locked = true;
                            draw(canvas);
                        }
                    } catch (Throwable th) {
                    }
                    if (locked) {
                        try {
                            TT365.mainView.holder.unlockCanvasAndPost(canvas);
                        } catch (Throwable th2) {
                        }
                    }
                }
            }
        } catch (Throwable th3) {
        }
    }

    public final void onTouchUp(int y) {
        this.dragging = false;
        if (this.skipRelease) {
            this.skipRelease = false;
            return;
        }
        int prev = this.selected;
        // Converts the release y to a row, and negative offsets map to -1, so a release above the
        // first row never counts as row 0. For example, top 100, scrollY −48, itemHeight 24 and y
        // 150 give an offset of 96 and row 4.
        int off = ((y - this.bounds.top) - 2) - this.scrollY;
        int idx = off < 0 ? -1 : off / this.itemHeight;
        // The selection is always cleared on release; the redraw and the click run only when a row
        // had been pressed.
        this.selected = -1;
        if (prev != -1) {
            redraw();
            // The click fires only for the same in-range row that was pressed, and pendingTap is
            // cleared first.
            if (idx == prev && idx >= 0 && idx < this.items.length) {
                this.pendingTap = false;
                if (this.listener != null) {
                    this.listener.onItemClick(idx, this.items[idx], this);
                }
            }
        }
    }

    public final void onTouchDown(int x, int y) {
        this.dragging = true;
        this.pressX = x;
        this.pressY = y;
        this.skipRelease = false;
        // Maps the press y to a row using the 2-pixel inset and scrollY; an index outside 0 to
        // items.length − 1 selects nothing and skips the redraw.
        int idx = (((y - this.bounds.top) - 2) - this.scrollY) / this.itemHeight;
        if (idx < 0 || idx >= this.items.length) {
            this.selected = -1;
        } else {
            this.selected = idx;
        }
        if (this.selected != -1) {
            redraw();
        }
    }
}
