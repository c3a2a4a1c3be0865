/*
 * Draws the tool strip of a chat frame and records which tool cell is pressed. The strip holds a
 * background, an optional avatar, the tool icons from ChatFrame.toolIcons and a send cell.
 * drawToSurface locks only this panel's rectangle and calls drawControls. drawControls places the
 * send cell and rewrites the tool hit boxes. onPointerPressed tests the send cell first, then
 * those boxes, so it depends on positions from the last draw.
 */
package com.tt365.chat.frame;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.Bevel;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;

public final class ChatToolPanel {

    public int state = 0;
    public ChatFrame host = null;
    public Frame bounds = new Frame();
    public ArgbColor gesture = new ArgbColor(ArgbColor.PALETTE_0, true);
    /**
     * Index i of buttons and buttonPressed matches ChatFrame.toolIcons[i]; the gap arithmetic in
     * drawControls assumes six cells.
     */
    public HitBox[] buttons = new HitBox[6];
    public boolean[] buttonPressed = new boolean[6];
    public int focusIndex = -1;
    public int edgeMargin = 4;
    public CellView sendButton = new CellView("发送", 0);
    public boolean sendPending = false;
    public boolean touched = false;
    public boolean pointerDown = false;
    public int pointerX = 0;
    public int pointerY = 0;
    public boolean hovered = false;
    public boolean buttonHit = false;
    public boolean layoutFits = true;

    public ChatToolPanel(ChatFrame host, int mode) {
        this.host = host;
        this.state = 0;

        for(int i = 0; i < this.buttons.length; ++i) {
            this.buttons[i] = new HitBox();
            this.buttons[i].width = -100;
        }

        for(int i = 0; i < this.buttonPressed.length; ++i) {
            this.buttonPressed[i] = false;
        }
    }

    public final void drawToSurface() {
        try {
            if (TT365.surfaceView != null && this.host.isReady()) {
                // While the frame counter is below both maxFrames and minFrames, or the stage is
                // below 3, an isReady2 call replaces drawing.
                if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
                    TT365.mainView.isReady2();
                } else if (TT365.surfaceView.stage < 3) {
                    TT365.surfaceView.isReady2();
                } else {
                    Canvas canvas = null;
                    boolean locked = false;

                    try {
                        canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                        if (canvas != null) {
                            locked = true;
                            this.drawControls(canvas);
                        }
                    } catch (Throwable ignored) {
                    }

                    if (locked) {
                        try {
                            TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                        } catch (Throwable ignored) {
                        }
                    }

                }
            }
        } catch (Throwable ignored) {
        }
    }

    public final void onPointerPressed(int x, int y) {
        try {
            this.pointerDown = true;
            this.hovered = false;
            this.buttonHit = false;

            // The send cell takes priority over the tool boxes.
            if (this.sendButton.containsPoint(x, y)) {
                this.sendButton.disabled = true;
                this.sendButton.drawToSurface();
            } else {
                // The first matching box is marked pressed and the panel is redrawn so its bevel
                // appears; errors are printed instead of thrown.
                for(int i = 0; i < this.buttons.length; ++i) {
                    if (this.buttons[i].contains(x, y)) {
                        this.pointerX = x;
                        this.pointerY = y;
                        this.buttonHit = true;
                        this.buttonPressed[i] = true;
                        this.drawToSurface();
                        break;
                    }
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void drawControls(Canvas canvas) {
        // REPLACE with the full screen so an earlier, narrower clip does not cut off the drawing.
        canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
        ChatLayout.getSizePaint();
        BackgroundScreen.hbgImage2.drawable.setBounds(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height);
        BackgroundScreen.hbgImage2.drawable.draw(canvas);
        int avatarSize = this.bounds.height - 6;
        // The icon edge is lineHeightBelow1, but never less than 18 px.
        int iconSize = ChatLayout.lineHeightBelow1;
        if (iconSize < 18) {
            iconSize = 18;
        }

        int sendWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
        int sendHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        int sendTop = this.bounds.top + (this.bounds.height - sendHeight) / 2;
        int sendLeft = this.bounds.left + this.bounds.width - sendWidth - 2;
        this.sendButton.setBounds(sendLeft, sendTop, sendWidth, sendHeight);
        int cellSize = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        int lineHeight = ChatLayout.lineHeight;
        int lineWidth = ChatLayout.lineHeight;
        // gap between the six tool cells; without the avatar when it does not fit
        int gap = (sendLeft - this.bounds.left - (this.bounds.height - 3) - cellSize * 6) / 7;
        // Example with lineHeight 20, left 0, width 480, height 40: sendLeft is 428, cellSize is
        // 30, and the gap is (428 - 37 - 180) / 7 = 30, which the cap below cuts to 20. With width
        // 300, sendLeft is 248 and the gap is 31 / 7 = 4, below 5, so the avatar is dropped and
        // the gap becomes (248 - 180) / 7 = 9.
        if (gap < ChatLayout.lineHeight / 4) {
            this.layoutFits = false;
            gap = (sendLeft - this.bounds.left - cellSize * 6) / 7;
        } else {
            this.layoutFits = true;
        }

        // The gap is capped at one lineHeight, so wide screens do not spread the cells apart.
        if (gap > ChatLayout.lineHeight) {
            gap = ChatLayout.lineHeight;
        }

        int x;
        if (this.layoutFits) {
            BitmapHolder avatar = null;
            // The avatar comes from the current item's small thumbnail, falling back to the
            // default icon.
            if (TT365.currentItem != null && TT365.currentItem.history != null && !FrameCursor.isEmpty(TT365.currentItem.thumbSmall)) {
                avatar = TT365.currentItem.thumbSmall.currentFrame();
            }

            if (avatar == null) {
                avatar = TT365.dicon100Image;
            }

            avatar.drawable.setBounds(this.bounds.left + 3, this.bounds.top + (this.bounds.height - avatarSize) / 2, this.bounds.left + 3 + avatarSize, avatarSize + this.bounds.top + (this.bounds.height - avatarSize) / 2);
            avatar.drawable.draw(canvas);
            // The first cell starts after the avatar slot (height - 3) plus one gap.
            x = this.bounds.left + this.bounds.height - 3 + gap;
        } else {
            x = this.bounds.left + gap;
        }

        int cellTop = this.bounds.top + (this.bounds.height - cellSize) / 2;

        for(int index = 0; index < ChatFrame.toolIcons.length; ++index) {
            int iconLeft = x + (cellSize - iconSize) / 2;
            int iconTop = cellTop + (cellSize - iconSize) / 2;
            ChatFrame.toolIcons[index].drawable.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);
            ChatFrame.toolIcons[index].drawable.draw(canvas);
            // Each hit box reaches half a gap past both sides of its cell, so neighbouring boxes
            // meet. Each box runs from a quarter lineHeight below the top down to the strip's
            // bottom.
            this.buttons[index].left = x - gap / 2;
            this.buttons[index].width = cellSize + gap;
            this.buttons[index].top = this.bounds.top + ChatLayout.lineHeight / 4;
            this.buttons[index].height = this.bounds.height - ChatLayout.lineHeight / 4;
            if (this.buttonPressed[index]) {
                // The bevel outlines the whole cell, not just the smaller icon inside it.
                Bevel.drawBevel(canvas, x, cellTop, cellSize, cellSize, false, this.buttonPressed[index]);
            }

            x += cellSize + gap;
        }

        // The send cell is drawn last, over the background, using the bounds set above.
        this.sendButton.draw(canvas);
    }
}
