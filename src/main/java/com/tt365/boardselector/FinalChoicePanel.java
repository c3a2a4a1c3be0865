/*
 * Draws a final-selection panel and handles its touches: a header strip, then a body with two
 * loaded images and their pixel sizes, a check box with a two-line label, and an OK button. Images
 * arrive through onImageLoaded, which stores them, hands them to game.host and repaints when told
 * the load is final. draw() lays everything out again on each call, placing items in one row when
 * the width allows and in two rows otherwise. It also records the check box hit area, so onClick
 * can only find the box after a draw. A press on the OK button is only acted on in onRelease,
 * which passes the check box state to the host and releases the game.
 */
package com.tt365.boardselector;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.CellView;
import com.tt365.filetree.BoardListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FilePanel;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.ItemListener;
import com.tt365.util.Frame;

public final class FinalChoicePanel implements BoardListener, ItemListener {
    public BoardSplitView game = null;
    public Frame bounds = new Frame();
    public ImageInfo leftPiece = null;
    public ImageInfo rightPiece = null;
    /**
     * Used only until the first draw, which resets it to lineHeightBelow2 + 6.
     */
    public int headerHeight = 24;
    /**
     * When false, the left image is sent to setBoardImage with true, and when true it is sent with
     * false.
     */
    public boolean flipped = false;
    public CellView okButton = new CellView("确定", 0);
    /**
     * Starts from host.host.cache, is flipped by taps on the check box and is passed to
     * reconnectWifi when OK is released.
     */
    public boolean checked = true;
    public FilePanel overlay = null;
    public int mode = 0;
    private BitmapHolder selectedIcon = null;
    public BoardMarker leftHint = null;
    public BoardMarker rightHint = null;
    /**
     * Once true, draw() paints nothing, which also keeps it from using selectedIcon after
     * release() has nulled it.
     */
    public boolean released = false;
    public boolean busy = false;
    public boolean pressed = false;
    public boolean layoutDirty = true;
    /**
     * Filled in by draw(), so until the first draw it holds default values and taps cannot match
     * it.
     */
    public HitBox checkBox = new HitBox();

    public FinalChoicePanel(BoardSplitView host) {
        this.game = host;
        this.checked = host.host.cache;
        BitmapHolder holder = new BitmapHolder();
        // Each panel keeps its own icon holder, and release() recycles only that one.
        selectedIcon = holder;
        // Loaded here so draw() can rely on selectedIcon.drawable being present whenever the box
        // is checked.
        BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), "images/selected.png", 1);
    }

    public static void prepare() {
    }

    @Override
    public final void onItem(String label, int id, boolean isSelected) {
    }

    /**
     * Locks only the panel's rectangle and paints into it. It does nothing while frameCounter is
     * below both minFrames and maxFrames, and before stage 2 it calls isReady2 instead. All
     * exceptions are dropped silently.
     */
    private void redraw() {
        try {
            if (TT365.surfaceView != null) {
                if (TT365.mainView.frameCounter < TT365.mainView.minFrames && TT365.mainView.frameCounter < TT365.mainView.maxFrames) {
                    return;
                }
                if (TT365.mainView.stage < 2) {
                    TT365.mainView.isReady2();
                    return;
                }
                Canvas canvas = null;
                boolean hasCanvas = false;
                try {
                    canvas = TT365.mainView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                    if (canvas != null) {
                        hasCanvas = true;
                        draw(canvas);
                    }
                } catch (Throwable e2) {
                }
                // The canvas is posted only when lockCanvas returned one, so each lock is paired
                // with exactly one unlockCanvasAndPost.
                if (hasCanvas) {
                    try {
                        TT365.mainView.holder.unlockCanvasAndPost(canvas);
                    } catch (Throwable e) {
                    }
                }
            }
        } catch (Throwable e3) {
        }
    }

    public final void release() {
        this.released = true;
        BitmapHolder.recycle(selectedIcon);
        selectedIcon = null;
    }

    @Override
    public final void onDone() {
        this.overlay = null;
    }

    /**
     * Handles the press phase. The check box is tested first and toggles at once, with z ending up
     * as the opposite of checked. The OK button is only shown pressed, by setting disabled, and
     * its action waits for onRelease.
     */
    public final void onClick(int px, int py) {
        boolean z = true;
        this.pressed = true;
        if (this.checkBox.contains(px, py)) {
            if (this.checked) {
                z = false;
            }
            this.checked = z;
            redraw();
        } else if (this.okButton.containsPoint(px, py)) {
            this.okButton.disabled = true;
            this.okButton.drawToSurface();
        }
    }

    public final void onRelease(int px, int py) {
        this.pressed = false;
        // The disabled flag shows that the press began on the button. Releasing elsewhere only
        // restores its look, and the action runs only if the finger lifts inside the button.
        if (this.okButton.disabled) {
            this.okButton.disabled = false;
            this.okButton.drawToSurface();
            if (this.okButton.containsPoint(px, py)) {
                // Steps run in order: cropAspectX is cleared, reconnectWifi gets the check box
                // state, the game is released, setSpeakerphone(false) is called, and isReady2 is
                // called last.
                if (this.game.host.cropAspectX != null) {
                    this.game.host.cropAspectX.active = false;
                    this.game.host.cropAspectX = null;
                }
                this.game.host.reconnectWifi(this.checked);
                this.game.release();
                this.game.host.setSpeakerphone(false);
                TT365.mainView.isReady2();
            }
        }
    }

    /**
     * layoutDirty is raised only when at least one of the four values actually changes.
     */
    public final void setBounds(int x, int y, int w, int h) {
        if (this.bounds.left != x || this.bounds.top != y || this.bounds.width != w || this.bounds.height != h) {
            this.bounds.left = x;
            this.bounds.top = y;
            this.bounds.width = w;
            this.bounds.height = h;
            this.layoutDirty = true;
        }
    }

    @Override
    public final void onImageLoaded(ImageInfo image, int role, int index, boolean isFinal) {
        boolean z = false;
        try {
            if (role == 1) {
                this.leftPiece = image;
                if (!this.flipped) {
                    z = true;
                }
                this.game.host.setBoardImage(this.leftPiece, z);
                if (isFinal) {
                    redraw();
                }
            } else if (role == 2) {
                this.rightPiece = image;
                // For a file name ending in "bbg0.gif", the host's backgroundColor is replaced
                // before it is passed along with the image.
                if (this.rightPiece.fileName != null && this.rightPiece.fileName.endsWith("bbg0.gif")) {
                    this.game.host.backgroundColor = new ArgbColor(-65536, false);
                }
                this.game.host.setBackgroundImage(this.rightPiece, this.game.host.backgroundColor);
                if (isFinal) {
                    redraw();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final void draw(Canvas canvas) {
        if (!this.released) {
            // A REPLACE clip widens the locked region back to the full screen, so drawing is not cut
            // at the panel edge.
            canvas.clipRect((float) 0, (float) 0, (float) ChatLayout.screenWidth, (float) ChatLayout.screenHeight, Region.Op.REPLACE);
            this.headerHeight = ChatLayout.lineHeightBelow2 + 6;
            int boundsLeft = this.bounds.left;
            int boundsTop = this.bounds.top;
            Paint sizePaint = ChatLayout.getSizePaint();
            Paint paintBelow1 = ChatLayout.getPaintBelow1();
            Paint paintBelow2 = ChatLayout.getPaintBelow2();
            int sizeIndex = Layout.sizeIndex;
            Paint paints = ChatLayout.paints[sizeIndex];
            paintBelow2.setARGB(255, 0, 132, 132);
            canvas.drawRect((float) this.bounds.left, (float) this.bounds.top, (float) (this.bounds.left + this.bounds.width), (float) (this.bounds.top + this.headerHeight), paintBelow2);
            paintBelow2.setARGB(255, 0, 0, 0);
            canvas.drawText("最终选定", (float) (this.bounds.left + 5), (float) (((this.headerHeight + ChatLayout.ascentBelow2) / 2) + this.bounds.top), paintBelow2);
            paintBelow2.setARGB(255, 240, 240, 192);
            canvas.drawRect((float) this.bounds.left, (float) (this.bounds.top + this.headerHeight), (float) (this.bounds.left + this.bounds.width), (float) (this.bounds.top + this.bounds.height), paintBelow2);
            // The image width is at least 94 and grows to fit the widest caption text "1000x100".
            // For example, a measured width of 80 gives 94.
            int imageWidth = ((int) paintBelow2.measureText("1000x100")) + 1;
            if (94 >= imageWidth) {
                imageWidth = 94;
            }
            // Scale the left image up with the font size, but keep it inside the panel
            int imageHeight;
            // With lineHeightBelow1 = 24, the height is 24 + 8 = 32, which is above 27. It is then
            // reduced until the header, the image and a caption line fit within bounds.height. The
            // width keeps the 94:27 ratio, so 32 * 94 / 27 = 111. With lineHeightBelow1 = 18, the
            // value is 24, so the height stays 27.
            if (27 < ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3) {
                imageHeight = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3;
                while (this.bounds.height - this.headerHeight - imageHeight - ChatLayout.lineHeightBelow2 < 0) {
                    imageHeight--;
                }
                imageWidth = (imageHeight * 94) / 27;
            } else {
                imageHeight = 27;
            }
            // The label width covers the text, a square box of lineHeight and a quarter-lineHeight
            // gap.
            int labelWidth = ((int) paintBelow1.measureText("棋局结束")) + ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
            int okTextWidth = (int) sizePaint.measureText("确定");
            int buttonWidth = ChatLayout.lineHeight / 2 + okTextWidth;
            int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
            if (buttonWidth < 70) {
                buttonWidth = 70;
            }
            if (buttonHeight < 35) {
                buttonHeight = 35;
            }
            // Five gaps share the space left after the image, the 58-wide right slot, the label
            // and the button. A gap above 10 gives one row (portraitMode 1). Otherwise four gaps
            // are used with a minimum of 5, and the button moves to a second row. With width 300,
            // image 94, label 100 and button 70, the gap is -22/5 = -4, so two rows are used with
            // (300-94-58-100)/4 = 12.
            int imageGap = (this.bounds.width - imageWidth - 58 - labelWidth - buttonWidth) / 5;
            int portraitMode;
            if (imageGap > 10) {
                portraitMode = 1;
            } else {
                imageGap = (this.bounds.width - imageWidth - 58 - labelWidth) / 4;
                if (imageGap < 5) {
                    imageGap = 5;
                }
                portraitMode = 0;
            }
            int areaLeft = this.bounds.left;
            int areaTop = this.bounds.top;
            int leftImageX = this.bounds.left + imageGap;
            if (!(this.leftPiece == null || this.leftPiece.frames == null || this.leftPiece.frames.frames[0].drawable == null)) {
                // The image plus a 5px gap and one caption line are centered vertically in the
                // body. The caption shows the ImageInfo width and height, not the drawn size.
                int imageTop = this.bounds.top + this.headerHeight + (this.bounds.height - this.headerHeight - imageHeight - 5 - ChatLayout.lineHeights[sizeIndex]) / 2;
                this.leftPiece.frames.frames[0].drawable.setBounds(leftImageX, imageTop, leftImageX + imageWidth, imageTop + imageHeight);
                this.leftPiece.frames.frames[0].drawable.draw(canvas);
                paints.setARGB(255, 0, 0, 255);
                String dimensions = new StringBuilder(String.valueOf(this.leftPiece.width)).append("x").append(this.leftPiece.height).toString();
                canvas.drawText(dimensions, (float) (((int) (((float) imageWidth) - paints.measureText(dimensions))) / 2 + leftImageX), (float) (imageHeight + imageTop + 5 + ChatLayout.ascents[sizeIndex]), paints);
            }
            int rightImageX = leftImageX + (imageWidth + imageGap);
            if (!(this.rightPiece == null || this.rightPiece.frames == null || this.rightPiece.frames.frames[0].drawable == null)) {
                int originalWidth = this.rightPiece.frames.frames[0].width;
                int originalHeight = this.rightPiece.frames.frames[0].height;
                int drawWidth;
                int drawHeight;
                // The right image must fit a 58x58 slot. Images that already fit are drawn at
                // native size. Larger ones are scaled to width 45, or to height 58 if that would
                // be taller. For 100x200, width 45 gives height 90, which is too tall, so the
                // result is 29x58. For 120x60 the result is 45x30.
                if (originalWidth <= 58 && originalHeight <= 58) {
                    drawHeight = originalHeight;
                    drawWidth = originalWidth;
                } else {
                    drawWidth = 45;
                    drawHeight = (originalHeight * 45) / originalWidth;
                    if (drawHeight > 58) {
                        drawWidth = (originalWidth * 58) / originalHeight;
                        drawHeight = 58;
                    }
                }
                int imageTop = this.bounds.top + this.headerHeight + (this.bounds.height - this.headerHeight - drawHeight - ChatLayout.lineHeightBelow2) / 2;
                // Centers the drawn width inside the 58-wide slot.
                int imageLeft = (58 - drawWidth) / 2 + rightImageX;
                this.rightPiece.frames.frames[0].drawable.setBounds(imageLeft, imageTop, drawWidth + imageLeft, imageTop + drawHeight);
                this.rightPiece.frames.frames[0].drawable.draw(canvas);
                paints.setARGB(255, 0, 0, 255);
                String rightDimensions = new StringBuilder(String.valueOf(this.rightPiece.width)).append("x").append(this.rightPiece.height).toString();
                canvas.drawText(rightDimensions, (float) (((int) (58.0F - paints.measureText(rightDimensions))) / 2 + rightImageX), (float) (drawHeight + imageTop + 5 + ChatLayout.ascents[sizeIndex]), paints);
            }
            int checkX = rightImageX + (imageGap + 58);
            // In one-row mode the whole body height is used, and in two-row mode only the top
            // half. The check box is centered within that height.
            int rowHeight = this.bounds.height - this.headerHeight;
            if (portraitMode == 0) {
                rowHeight /= 2;
            }
            int checkTop = (rowHeight - ChatLayout.lineHeightBelow1 * 2) / 2 + (this.bounds.top + this.headerHeight);
            // The hit area is stored during drawing, so onClick always tests the last drawn
            // position.
            this.checkBox.left = checkX;
            this.checkBox.width = labelWidth;
            this.checkBox.top = checkTop;
            this.checkBox.height = ChatLayout.lineHeightBelow1 * 2;
            paintBelow1.setARGB(255, 0, 0, 255);
            canvas.drawText("棋局结束", (float) (ChatLayout.lineHeight + checkX + ChatLayout.lineHeight / 4), (float) (ChatLayout.ascentBelow1 + checkTop), paintBelow1);
            int secondLineTop = ChatLayout.lineHeightBelow1 + checkTop;
            canvas.drawText("自动存谱", (float) (ChatLayout.lineHeight + checkX + ChatLayout.lineHeight / 4), (float) (secondLineTop + ChatLayout.ascentBelow1), paintBelow1);
            // The square box has a side of lineHeight and is centered against the two label lines.
            int checkY = checkTop + ((ChatLayout.lineHeightBelow1 * 2) - ChatLayout.lineHeight) / 2;
            paintBelow1.setARGB(255, 255, 255, 255);
            canvas.drawRect((float) checkX, (float) checkY, (float) (ChatLayout.lineHeight + checkX), (float) (ChatLayout.lineHeight + checkY), paintBelow1);
            if (this.checked) {
                selectedIcon.drawable.setBounds(checkX, checkY, ChatLayout.lineHeight + checkX, ChatLayout.lineHeight + checkY);
                selectedIcon.drawable.draw(canvas);
            }
            paintBelow1.setARGB(255, 0, 0, 0);
            // The paint comes from ChatLayout and is shared, so its style is set back to FILL
            // after the border is stroked.
            paintBelow1.setStyle(Paint.Style.STROKE);
            canvas.drawRect((float) checkX, (float) checkY, (float) (ChatLayout.lineHeight + checkX), (float) (ChatLayout.lineHeight + checkY), paintBelow1);
            paintBelow1.setStyle(Paint.Style.FILL);
            int buttonY;
            // In one-row mode the button follows the label after a gap. In two-row mode it keeps
            // the check box x and sits centered in the lower half.
            if (portraitMode != 0) {
                checkX += labelWidth + imageGap;
                buttonY = this.bounds.top + this.headerHeight + (rowHeight - buttonHeight) / 2;
            } else {
                buttonY = this.bounds.top + this.headerHeight + rowHeight + (rowHeight - buttonHeight) / 2;
            }
            // The button is pulled back so it stays at least 2px inside the right edge and 4px
            // above the bottom edge.
            int buttonX = checkX + buttonWidth > this.bounds.left + this.bounds.width - 2 ? this.bounds.left + this.bounds.width - 2 - buttonWidth : checkX;
            int buttonTop = buttonY + buttonHeight > this.bounds.top + this.bounds.height - 4 ? this.bounds.top + this.bounds.height - 4 - buttonHeight : buttonY;
            this.okButton.setBounds(buttonX, buttonTop, buttonWidth, buttonHeight);
            this.okButton.draw(canvas);
        }
    }
}
