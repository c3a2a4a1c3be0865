/*
 * Draws a contact packet's label as an underlined text item inside the chat input editor, and
 * dials that label as a phone number when the touch is released. measure sizes the item from the
 * packet's TextStyle and creates its Paint if needed. drawItem paints the item with that same
 * Paint. onTouchDown marks the item active and repaints only its visible rectangle directly on the
 * shared surface; onTouchUp clears the state and starts the call.
 */
package com.tt365.chat.msg;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.message.element.Tokens;
import com.tt365.message.element.Widget;
import com.tt365.util.Frame;
import com.tt365.util.TextStyle;

public final class CallItem extends Widget {
    public int itemIndex = 0;
    public ChatInputEditor host = null;
    public ContactPacket packet = null;
    /**
     * Screen rectangle of the item. drawItem fills and underlines it and onTouchDown clips against
     * it, so it has to be set before the item is drawn.
     */
    public Frame bounds = new Frame();
    public boolean selected = false;

    public CallItem(ContactPacket packet, ChatInputEditor host, int index) {
        this.packet = packet;
        this.host = host;
        itemIndex = index;
        kind = Tokens.CODE_7;
    }

    /**
     * The Paint is created here on first use and drawItem reuses it, so measure should run before
     * the first draw. Width is the measured text width cut to an int plus one pixel, so 47.6
     * becomes 48.
     */
    public final Frame measure() {
        if(packet.info.paint == null) {
            TextStyle.applyPaint(packet.info);
        }
        Frame result = new Frame();
        result.width = (int)packet.info.paint.measureText(packet.label) + 1;
        result.height = packet.info.textHeight;
        return result;
    }

    @Override
    public final void onTouchDown(int x, int y) {
        this.focused = false;
        this.visible = false;
        this.active = true;
        this.pressed = false;
        try {
            if(TT365.surfaceView == null) return;
            if(!host.host.isReady()) return;
            // The direct repaint goes ahead only when frameCounter has reached maxFrames or
            // minFrames and stage is at least 3. In the other two cases isReady2 is called and
            // nothing is drawn here.
            if(TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames) {
                if(TT365.surfaceView.stage < 3) {
                    TT365.surfaceView.isReady2();
                    return;
                }
            } else {
                TT365.surfaceView.isReady2();
                return;
            }
            // redraw only this item's visible area directly on the surface
            Canvas canvas = null;
            boolean ok = false;
            try {
                // Only the overlap with the controller frame is locked, so an item scrolled fully
                // out of view returns before the surface is touched.
                Frame r = Frame.intersect(bounds, host.host.getController());
                if(r == null || r.width <= 0 || r.height <= 0) return;
                canvas = TT365.surfaceView.holder.lockCanvas(new Rect(r.left, r.top, r.left + r.width, r.top + r.height));
                ok = canvas != null;
            } catch(Throwable ignored) {}
            if(canvas != null && ok) {
                try {
                    drawItem(canvas);
                } catch(Throwable ignored) {}
            }
            if(!ok) return;
            try {
                // ok is true only when lockCanvas returned a canvas, so the post runs only for a
                // locked canvas, even when drawItem threw; the host is refreshed after the post.
                TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                host.host.refresh();
            } catch(Throwable ignored) {}
        } catch(Throwable e) {}
    }

    public final void drawItem(Canvas canvas) {
        try {
            Frame r = Frame.intersect(bounds, host.bounds);
            if(r == null || r.width <= 0 || r.height <= 0) return;
            canvas.clipRect(r.left, r.top, r.left + r.width, r.top + r.height, Region.Op.INTERSECT);
            Paint p = packet.info.paint;
            boolean fill = false;
            // Selected and active items get a solid blue fill. Otherwise the style's back colour
            // is filled unless its ARGB int is -1, which leaves the background unpainted.
            if(selected) {
                p.setARGB(255, 0, 0, 255);
                fill = true;
            } else if(active) {
                p.setARGB(255, 0, 0, 255);
                fill = true;
            } else if(packet.info.backColor.getArgb() != -1) {
                p.setColor(packet.info.backColor.getArgb());
                fill = true;
            }
            if(fill) {
                canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, p);
            }
            ContactPacket cp = packet;
            if(cp != null) {
                if(selected) p.setARGB(255, 255, 255, 255);
                else if(active) p.setARGB(255, 255, 255, 255);
                else p.setColor(cp.info.foreColor.getArgb());
                // A pressed item draws its text and underline 3 pixels lower. With bounds.top 100
                // and ascent 12, the baseline is 110 and the underline 111, or 113 and 114 while
                // pressed.
                boolean pressed = active;
                canvas.drawText(packet.label, bounds.left + 1, bounds.top + packet.info.ascent - 2 + (pressed ? 3 : 0), p);
                canvas.drawLine(bounds.left, bounds.top + packet.info.ascent - 1 + (pressed ? 3 : 0), bounds.left + bounds.width, bounds.top + packet.info.ascent - 1 + (pressed ? 3 : 0), p);
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
        // REPLACE resets the clip to the full screen after drawing, even after an exception, so
        // later drawing on the same canvas is not confined to this item.
        canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
    }

    @Override
    public final void onTouchUp(int x, int y) {
        try {
            this.active = false;
            this.host.invalidateView();
            // The call starts on release. Failures,
            // including a missing call permission, are caught and only logged.
            Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + this.packet.label));
            TT365.mainView.context.startActivity(callIntent);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onTouchMove(int x, int y) {
    }

    @Override
    public final void onTouchCancel() {
        this.active = false;
        this.pressed = false;
        this.host.invalidateView();
    }
}
