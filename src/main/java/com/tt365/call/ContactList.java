/*
 * Lays rows out rowHeight apart from bounds.top plus scrollOffset, which stays between zero and a
 * negative limit so the list only moves up. drawList recomputes contentHeight from the name count,
 * and onItemAction relies on it to decide whether to scroll and where to clamp, so a draw must
 * come before scrolling works. redraw locks only the list's rectangle on the surface, draws and
 * posts it.
 */
package com.tt365.call;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

/**
 * Scrollable list of PhoneCallPanel.callerNames with a delete icon on each row, drawn directly onto the
 * main surface holder.
 */
public final class ContactList implements ListActionListener {
    public int startOffset = 0;
    public PhoneCallPanel callPanel = null;
    public Frame bounds = new Frame();
    public int rowHeight = 24;
    /**
     * Zero or negative shift of the rows, kept in range by onItemAction.
     */
    public int scrollOffset = 0;
    /**
     * Highlighted row, or -1 for none; pressedDeleteRow likewise picks the row whose icon is drawn
     * pressed.
     */
    public int selectedRow = -1;
    public int pressedDeleteRow = -1;
    public int focusRow = -1;
    public boolean dragging = false;
    public boolean touchActive = false;
    /**
     * Absolute left edge of the last drawn delete icon; deleteIconTop is an offset within a row,
     * not an absolute y.
     */
    public int deleteIconLeft = 0;
    public int deleteIconTop = 0;
    public int pendingRow = 0;
    public int lastY = 0;
    public boolean needsLayout = false;
    public boolean redrawPending = false;
    public boolean visible = false;
    public long lastRedrawMillis = 0;
    /**
     * Total list height including 4 pixels of padding, set by drawList.
     */
    public int contentHeight = 0;
    public BitmapHolder deleteIcon = null;
    public BitmapHolder deleteIconPressed = null;

    public ContactList(PhoneCallPanel panel, int index) {
        this.callPanel = panel;
        this.startOffset = 0;
        // Each row is two text lines tall.
        this.rowHeight = ChatLayout.lineHeight * 2;
        try {
            this.deleteIcon = new BitmapHolder();
            this.deleteIconPressed = new BitmapHolder();
            // Normal and pressed icons come from assets; a load failure is only logged.
            BitmapHolder.loadFromAssets(this.deleteIcon, TT365.mainView.getResources().getAssets(), "images/del0.png", 1);
            BitmapHolder.loadFromAssets(this.deleteIconPressed, TT365.mainView.getResources().getAssets(), "images/del1.png", 1);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void layoutTopBox() {
        touchActive = false;
    }

    public final void drawList(Canvas canvas) {
        try {
            // The REPLACE with the full screen widens any clip left by the caller before the box is
            // painted.
            canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            Paint paint = ChatLayout.getSizePaint();
            Paint bgPaint = ChatLayout.getPaintBelow1();
            // Fills the box before the clip is narrowed to it, so rows cannot paint past the
            // edges.
            bgPaint.setARGB(255, 255, 255, 208);
            canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, bgPaint);
            canvas.clipRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.INTERSECT);
            // The first row starts 2 pixels below the top, shifted by the scroll offset.
            int rowY = this.bounds.top + this.scrollOffset + 2;
            int lineHeight = ChatLayout.lineHeight;
            this.contentHeight = PhoneCallPanel.callerNames.length * this.rowHeight + 4;
            int index = 0;
            while (index < PhoneCallPanel.callerNames.length && rowY < this.bounds.top + this.bounds.height) {
                // Only rows at least partly inside the visible area are drawn
                if (rowY > this.bounds.top - this.rowHeight) {
                    // The selected row gets a blue band with white text; others use black text.
                    if (index == this.selectedRow) {
                        paint.setARGB(255, 0, 0, 255);
                        canvas.drawRect(this.bounds.left + 1, rowY, this.bounds.left + this.bounds.width - 1, this.rowHeight + rowY, paint);
                        paint.setARGB(255, 255, 255, 255);
                    } else {
                        paint.setARGB(255, 0, 0, 0);
                    }
                    // Text is centered vertically: with lineHeight 20 and rowHeight 40, the line
                    // box starts 10 pixels below the row top.
                    canvas.drawText(PhoneCallPanel.callerNames[index], this.bounds.left + 2, (this.rowHeight - ChatLayout.lineHeight) / 2 + rowY + ChatLayout.ascent, paint);
                    // The icon is a lineHeight square, 8 pixels in from the right edge and
                    // centered in the row.
                    this.deleteIconLeft = (this.bounds.left + this.bounds.width - 8) - lineHeight;
                    this.deleteIconTop = (this.rowHeight - lineHeight) / 2;
                    if (index == this.pressedDeleteRow) {
                        this.deleteIconPressed.drawable.setBounds(this.deleteIconLeft, this.deleteIconTop + rowY, this.deleteIconLeft + lineHeight, this.deleteIconTop + rowY + lineHeight);
                        this.deleteIconPressed.drawable.draw(canvas);
                    } else {
                        this.deleteIcon.drawable.setBounds(this.deleteIconLeft, this.deleteIconTop + rowY, this.deleteIconLeft + lineHeight, this.deleteIconTop + rowY + lineHeight);
                        this.deleteIcon.drawable.draw(canvas);
                    }
                }
                index++;
                rowY += this.rowHeight;
            }
            // Scroll bar when the content is taller than the box
            if (this.bounds.height < this.contentHeight) {
                int totalHeight = PhoneCallPanel.callerNames.length * this.rowHeight;
                if (totalHeight > 0) {
                    int negScroll = -this.scrollOffset;
                    // Scales the visible height against the total: with bounds.height 104 and 10
                    // rows of 40, the thumb is 100 * 100 / 400 = 25 tall, and offset -100 puts it
                    // 25 pixels down.
                    int thumbHeight = (this.bounds.height - 4) * (this.bounds.height - 4) / totalHeight;
                    int thumbTop = negScroll * (this.bounds.height - 4) / totalHeight;
                    int columnCount = TT365.getColumnCount();
                    bgPaint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
                    // The thumb is columnCount wide, 2 pixels in from the right edge.
                    canvas.drawRect((this.bounds.left + this.bounds.width) - 2 - columnCount, this.bounds.top + 1 + thumbTop, this.bounds.left + this.bounds.width - 2, thumbTop + (this.bounds.top + 1) + thumbHeight, bgPaint);
                }
            }
            // The clip is widened again so the outline lands on the box edge, and the paint is set
            // back to fill afterwards.
            canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            bgPaint.setARGB(255, 32, 32, 32);
            bgPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, bgPaint);
            bgPaint.setStyle(Paint.Style.FILL);
        } catch (Throwable ex) {
            ex.printStackTrace();
            // The clip is reset even on failure so later drawing is not confined to the list.
            canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        }
    }

    @Override
    public final void onItemAction(Layout layout, int index) {
        // Scrolls only when the content is taller than the box; layout.height carries the step.
        if (this.bounds.height < this.contentHeight) {
            int delta = layout.height;
            if (delta != 0) {
                int newOffset = delta + this.scrollOffset;
                // Clamps between 0 and (bounds.height - 4) - contentHeight: a 104-pixel box with
                // contentHeight 404 allows down to -304.
                if (newOffset > 0) {
                    newOffset = 0;
                } else if ((this.bounds.height - 4) - newOffset > this.contentHeight) {
                    newOffset = (this.bounds.height - 4) - this.contentHeight;
                }
                // Redraws only when the clamped offset changed, so steps past either end cost
                // nothing.
                if (this.scrollOffset != newOffset) {
                    this.scrollOffset = newOffset;
                    redraw();
                }
            }
        }
    }

    /**
     * The icons are null afterwards, so the list must not be drawn again.
     */
    public final void release() {
        BitmapHolder.recycle(this.deleteIcon);
        this.deleteIcon = null;
        BitmapHolder.recycle(this.deleteIconPressed);
        this.deleteIconPressed = null;
    }

    public final void redraw() {
        try {
            // Draws only once the main view's frame counter reaches its minimum or maximum; before
            // stage 3 it calls isReady2 instead.
            if (TT365.surfaceView != null && (TT365.mainView.frameCounter >= TT365.mainView.maxFrames || TT365.mainView.frameCounter >= TT365.mainView.minFrames)) {
                if (TT365.mainView.stage < 3) {
                    TT365.mainView.isReady2();
                    return;
                }
                Canvas canvas = null;
                boolean locked = false;
                try {
                    // Only the list's rectangle is locked, leaving the rest of the surface as it
                    // was; posting happens only when a canvas was obtained, and all errors are
                    // ignored.
                    canvas = TT365.mainView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                    if (canvas != null) {
                        locked = true;
                        drawList(canvas);
                    }
                } catch (Throwable ignore) {
                }
                if (locked) {
                    try {
                        TT365.mainView.holder.unlockCanvasAndPost(canvas);
                    } catch (Throwable ignore) {
                    }
                }
            }
        } catch (Throwable ignore) {
        }
    }
}
