/*
 * Draws the title strip of a chat frame and records touches on it. The strip holds a background,
 * an avatar, the chat name with a status (or a participant count), a close cell and two icon
 * buttons. drawToSurface locks only this panel's rectangle on the shared surface and passes the
 * canvas to drawTitle. drawTitle also recomputes the icon hit boxes and the host's toolbarLeft, so
 * onPointerPressed tests touches against positions from the most recent draw. A press sets
 * buttonPressed, which makes the next drawTitle draw a bevel around that icon.
 */
package com.tt365.chat.frame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.Bevel;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;

public final class ChatTitlePanel {

    public int state = 0;
    public ChatFrame host = null;
    public Frame bounds = new Frame();
    public ArgbColor gesture = new ArgbColor(ArgbColor.PALETTE_0, true);
    public TreeNode chatInfo = null;
    public boolean online = false;
    public boolean pointerDown = false;
    public byte inputMode = 0;
    public int type = 0;
    /**
     * Index i of buttons, buttonPressed and icons refers to the same icon.
     */
    public HitBox[] buttons = new HitBox[2];
    public boolean[] buttonPressed = new boolean[2];
    public int focusIndex = -1;
    public CellView closeButton = null;
    public BitmapHolder[] icons = new BitmapHolder[2];
    public int pointerX = 0;
    public int pointerY = 0;
    public boolean layoutReady = false;
    public boolean buttonHit = false;

    /**
     * type picks the first icon and the text drawn: types 1 and 3 get a different first icon and
     * show a participant count, types 0, 2 and 4 show name and status.
     */
    public ChatTitlePanel(int type, ChatFrame host, int style) {
        this.type = type;
        this.host = host;
        this.state = 0;

        int i;
        for(i = 0; i < this.buttons.length; ++i) {
            this.buttons[i] = new HitBox();
            // Each box gets a negative width until drawTitle lays it out.
            this.buttons[i].width = -100;
        }

        for(i = 0; i < this.buttonPressed.length; ++i) {
            this.buttonPressed[i] = false;
        }

        this.closeButton = new CellView("关闭", 0);
        String[] files = new String[]{"phone01.png", "help.png"};
        if(type == 1 || type == 3) {
            files[0] = "tt_sicon0.png";
        }

        for(i = 0; i < files.length; ++i) {
            // Icons load from the assets folder tt/iimages/, and only into slots that are still
            // empty.
            if(this.icons[i] == null) {
                this.icons[i] = new BitmapHolder();
                BitmapHolder.loadFromAssets(this.icons[i], TT365.mainView.getResources().getAssets(), "tt/iimages/" + files[i], 1);
            }
        }

    }

    public final void drawToSurface() {
        try {
            if (TT365.surfaceView != null && this.host.isReady()) {
                // While the surface's frame counter is below maxFrames, or its stage is below 3,
                // isReady2 is called instead of drawing.
                if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames) {
                    TT365.surfaceView.isReady2();
                } else if (TT365.surfaceView.stage < 3) {
                    TT365.surfaceView.isReady2();
                } else {
                    Canvas canvas = null;
                    boolean locked = false;

                    try {
                        // Only the panel's own rectangle is locked, so the rest of the surface
                        // keeps its pixels.
                        canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                        if (canvas != null) {
                            locked = true;
                            this.drawTitle(canvas);
                        }
                    } catch (Throwable ignored) {
                    }

                    // The canvas is posted only if the lock returned one, and all errors are
                    // swallowed, so a failed draw leaves the old frame on screen.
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
        this.pointerDown = true;
        this.layoutReady = false;
        this.buttonHit = false;
        // The close cell is tested before the icons, so a touch inside it never reaches the icon
        // boxes.
        if (this.closeButton.containsPoint(x, y)) {
            this.closeButton.disabled = true;
            this.closeButton.drawToSurface();
        } else {
            System.out.println("TTTitlePanel, pointerPressed, type=" + this.type);

            // The first box containing the point wins, and the whole panel is redrawn so the new
            // bevel shows.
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
    }

    public final void drawTitle(Canvas canvas) {
        // REPLACE swaps any narrower clip left on the canvas for the full screen.
        canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
        ChatLayout.getSizePaint();
        int sizeIndex = ChatLayout.getSizeIndex();
        Paint paint = ChatLayout.paints[sizeIndex];
        int textHeight = ChatLayout.lineHeights[sizeIndex];
        int ascent = ChatLayout.ascents[sizeIndex];
        BackgroundScreen.hbgImage1.drawable.setBounds(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height);
        BackgroundScreen.hbgImage1.drawable.draw(canvas);
        // The avatar is a square 6 px shorter than the strip, centred vertically: height 40 gives
        // a 34 px avatar at top + 3.
        int avatarSize = this.bounds.height - 6;
        // The avatar is looked up through the host by the session id; if no frame is found, the
        // shared default icon is used.
        FrameCursor avatarCursor = this.host.findUser(this.host.session.id);
        BitmapHolder avatar = null;
        if (!FrameCursor.isEmpty(avatarCursor)) {
            avatar = avatarCursor.currentFrame();
        }

        if (avatar == null) {
            avatar = TT365.dicon100Image;
        }

        // The avatar is drawn gray unless the chat history state is 0 to 5, or the panel is type 1
        // or 3.
        boolean grayed = true;
        if (this.chatInfo != null && this.chatInfo.history.state >= 0 && this.chatInfo.history.state < 6) {
            grayed = false;
        }

        if (this.type == 1 || this.type == 3) {
            grayed = false;
        }

        if (grayed) {
            avatar.drawable.setColorFilter(BackgroundScreen.colorFilter2);
        }

        avatar.drawable.setBounds(this.bounds.left + 3, this.bounds.top + (this.bounds.height - avatarSize) / 2, this.bounds.left + 3 + avatarSize, avatarSize + this.bounds.top + (this.bounds.height - avatarSize) / 2);
        avatar.drawable.draw(canvas);
        if (grayed) {
            // After drawing, the filter is switched to ChatLayout.colorFilter, so a shared bitmap
            // such as the default icon is not left gray for its next use.
            avatar.drawable.setColorFilter(ChatLayout.colorFilter);
        }

        if (this.chatInfo != null) {
            paint.setARGB(255, 0, 0, 0);
            // Text starts after a square slot as wide as the strip's height, plus the 3 px inset.
            int textLeft = this.bounds.left + 3 + this.bounds.height;
            int textTop = this.bounds.top + (this.bounds.height - textHeight) / 2;
            String text;
            if (this.type == 0 || this.type == 2 || this.type == 4) {
                // A typing notice replaces both the name and the status when inputMode or state is
                // 1.
                if (this.inputMode == 1 || this.state == 1) {
                    canvas.drawText("正在输入...", textLeft, textTop + ascent, paint);
                } else {
                    text = this.chatInfo.title;
                    int closeWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
                    // The width left for the name is the space from textLeft to the right edge,
                    // minus a 2 px margin, minus the close cell (2.5 lineHeight), minus two icon
                    // slots of gap plus icon (2 lineHeight each), minus the width of the offline
                    // suffix. Example: lineHeight 20, left 0, width 480, height 40 gives textLeft
                    // 43 and 480 - 2 - 50 - 80 - 43 = 305, less the suffix width.
                    int maxWidth = this.bounds.left + this.bounds.width - 2 - closeWidth - (ChatLayout.lineHeight / 2 + (ChatLayout.lineHeight + ChatLayout.lineHeight / 2)) * 2 - textLeft - (int)paint.measureText(" [离线]");
                    int textWidth = (int)paint.measureText(text);
                    // shorten the name until it fits, then mark it with ".."
                    if (textWidth > maxWidth) {
                        // Each cut is measured with the two dots attached, and at least one
                        // character always stays, so a very narrow slot can still overflow.
                        while(text.length() > 1 && textWidth > maxWidth) {
                            text = text.substring(0, text.length() - 1);
                            textWidth = (int)paint.measureText(text + "..");
                        }

                        text = text + "..";
                    }

                    canvas.drawText(text, textLeft, textTop + ascent, paint);
                    int statusLeft = textLeft + (int)paint.measureText(text);
                    // History state -1 shows the offline tag. Otherwise statusText is shown, and
                    // an empty or null statusText is replaced by the online text and stored back
                    // into chatInfo.
                    if (this.chatInfo.history.state == -1) {
                        text = " [离线]";
                    } else {
                        if (this.chatInfo.statusText == null || this.chatInfo.statusText.equals("")) {
                            this.chatInfo.statusText = "在线";
                        }

                        text = " [" + this.chatInfo.statusText + "]";
                    }

                    canvas.drawText(text, statusLeft, textTop + ascent, paint);
                }
            } else if (this.type == 1 || this.type == 3) {
                // The other participants plus the user.
                canvas.drawText("共" + (this.host.members.size() + 1) + "人参与", textLeft, textTop + ascent, paint);
            }
        }

        // The close cell is 2.5 × lineHeight wide and 1.5 × lineHeight tall, right-aligned 2 px
        // from the edge and vertically centred. With lineHeight 20 it is 50 × 30.
        int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
        int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        int buttonLeft = this.bounds.left + this.bounds.width - 2 - buttonWidth;
        int buttonTop = this.bounds.top + (this.bounds.height - buttonHeight) / 2;
        this.closeButton.setBounds(buttonLeft, buttonTop, buttonWidth, buttonHeight);
        this.closeButton.draw(canvas);
        int iconGap = ChatLayout.lineHeight / 2;
        int iconWidth = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        int iconHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        int top = this.bounds.top;
        int iconTop = top + (this.bounds.height - iconHeight) / 2;
        int iconLeft = buttonLeft - iconGap - iconWidth;

        // Icons are placed right to left, so index 1 sits just left of the close cell and index 0
        // left of that. toolbarLeft ends at the left edge of icon 0.
        for(int index = this.icons.length - 1; index >= 0; --index) {
            this.icons[index].drawable.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
            this.icons[index].drawable.draw(canvas);
            this.buttons[index].left = iconLeft;
            this.buttons[index].width = iconWidth;
            this.buttons[index].top = iconTop;
            // The box height uses iconWidth, which has the same value as iconHeight, so each box
            // is square.
            this.buttons[index].height = iconWidth;
            if (this.buttonPressed[index]) {
                Bevel.drawBevel(canvas, iconLeft, iconTop, iconWidth, iconWidth, false, this.buttonPressed[index]);
            }

            this.host.toolbarLeft = iconLeft;
            iconLeft -= iconWidth + iconGap;
        }

        // When items are open, a square count badge 4 px shorter than the strip is drawn half a
        // lineHeight left of the leftmost icon.
        if (TT365.getOpenItemCount() > 0) {
            int badgeSize = this.bounds.height - 4;
            int badgeTop = this.bounds.top + (this.bounds.height - badgeSize) / 2;
            int badgeLeft = this.host.toolbarLeft - ChatLayout.lineHeight / 2 - badgeSize;
            TT365.countBadge.setBounds(badgeLeft, badgeTop, badgeSize, badgeSize);
            TT365.countBadge.draw(canvas);
        }

    }
}
