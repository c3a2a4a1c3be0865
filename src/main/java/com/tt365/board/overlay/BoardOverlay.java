/*
 * Draws and handles touches for a result panel: a title bar, up to two chosen images with their
 * pixel sizes, a two-line checkbox label and an OK button, all laid out from the current bounds on
 * every draw. Images arrive through onImageLoaded, which stores them, hands them to the owner's
 * host and can trigger redraw. redraw locks only the overlay's rectangle of the surface and calls
 * draw. draw records the checkbox hit box and OK button bounds, which onClick and onRelease then
 * test. The OK button's disabled flag marks a press in progress between onClick and onRelease.
 */
package com.tt365.board.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.filetree.BoardListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FilePanel;
import com.tt365.util.HitBox;
import com.tt365.util.ImageInfo;
import com.tt365.util.ItemListener;
import com.tt365.util.Frame;

/**
 * Overlay panel showing the final selection: the two chosen images with their
 * sizes, a checkbox for automatically saving the game record, and an OK button.
 */
public final class BoardOverlay implements BoardListener, ItemListener {

    /** Controller this overlay belongs to. */
    public ChessController owner = null;

    /** Bounding rectangle for the overlay. */
    public Frame bounds = new Frame();

    /** Image chosen for slot 1. */
    public ImageInfo pieceOne = null;

    /** Image chosen for slot 2. */
    public ImageInfo pieceTwo = null;

    /** Height of the title bar. */
    public int titleHeight = 24;

    /**
     * Read when the slot 1 image arrives; its negation is passed to showImage, so false here asks
     * for the true form of that call.
     */
    public boolean keepHistory = false;

    /** OK button. */
    public CellView okButton = new CellView("确定", 0);

    /** Whether the auto-save checkbox is checked. */
    public boolean selectedChecked = true;

    /** Shared bitmap for the "selected" checkbox icon. */
    private static BitmapHolder selectedBitmap = null;

    /** Attached panel, cleared in {@link #onDone()}. */
    public FilePanel pendingPopup = null;

    public int phase = 0;

    public Marker pendingAction = null;

    public Marker pendingReset = null;

    /** Whether this overlay has been destroyed. */
    public boolean destroyed = false;

    public boolean busy = false;

    /** Whether a touch is currently active. */
    public boolean touching = false;

    /** Set when the bounds change. */
    public boolean needsLayout = true;

    /** Hit box of the auto-save checkbox and its label. */
    public HitBox endButton = new HitBox();

    /** Creates the overlay for the given controller and loads the checkbox icon. */
    public BoardOverlay(ChessController owner) {
        this.owner = owner;
        this.selectedChecked = owner.host.autoSaveRecord;
        // The bitmap holder is static, so each new overlay replaces the one shared by all
        // instances, and release on any instance recycles and nulls it for all.
        BitmapHolder.loadFromAssets(selectedBitmap = new BitmapHolder(), TT365.mainView.getResources().getAssets(),
                "images/selected.png", 1);
    }

    public static void init() {
    }

    /** Trigger a redraw of this overlay's region on the surface. */
    private void redraw() {
        try {
            if (TT365.surfaceView != null) {
                int frame = TT365.mainView.frameCounter;
                // Nothing is drawn until the main view's frame counter reaches its minimum or
                // maximum frame count.
                if (frame >= TT365.mainView.minFrames || frame >= TT365.mainView.maxFrames) {
                    // Before stage 3 the whole view is refreshed through isReady2 instead of a
                    // partial redraw of this overlay.
                    if (TT365.mainView.stage < 3) {
                        TT365.mainView.isReady2();
                    } else {
                        Canvas canvas = null;
                        boolean locked = false;
                        try {
                            // The dirty rectangle is exactly the overlay's bounds, so only that
                            // part of the surface is locked.
                            Rect dirty = new Rect(this.bounds.left, this.bounds.top,
                                    this.bounds.left + this.bounds.width,
                                    this.bounds.top + this.bounds.height);
                            canvas = TT365.mainView.holder.lockCanvas(dirty);
                            if (canvas != null) {
                                // The flag makes sure unlockCanvasAndPost runs only for a canvas
                                // that lockCanvas actually returned; every failure in drawing or
                                // posting is swallowed.
                                locked = true;
                                this.draw(canvas);
                            }
                        } catch (Throwable ignored) {
                        }

                        if (locked) {
                            try {
                                TT365.mainView.holder.unlockCanvasAndPost(canvas);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Release resources held by this overlay. */
    public final void release() {
        // The flag is set before the shared bitmap is recycled, so draw stops touching it and
        // returns at once from then on.
        this.destroyed = true;
        BitmapHolder.recycle(selectedBitmap);
        selectedBitmap = null;
    }

    /** Set the bounds of this overlay. */
    public final void setBounds(int left, int top, int width, int height) {
        // needsLayout is raised only when at least one of the four values really changes;
        // repeating the same bounds leaves it alone.
        if (this.bounds.left != left || this.bounds.top != top
                || this.bounds.width != width || this.bounds.height != height) {
            this.bounds.left = left;
            this.bounds.top = top;
            this.bounds.width = width;
            this.bounds.height = height;
            this.needsLayout = true;
        }
    }

    /** Draw the overlay content onto the given canvas. */
    public final void draw(Canvas canvas) {
        if (!this.destroyed) {
            // The REPLACE clip extends the clip to the whole screen, beyond the dirty rectangle
            // passed to lockCanvas.
            canvas.clipRect(0.0F, 0.0F, (float) ChatLayout.screenWidth,
                    (float) ChatLayout.screenHeight, Region.Op.REPLACE);
            // The title height follows the current font metrics and is recomputed on each draw,
            // not kept from setBounds.
            this.titleHeight = ChatLayout.lineHeightBelow2 + 6;
            int left = this.bounds.left;
            int top = this.bounds.top;
            Paint sizePaint = ChatLayout.getSizePaint();
            Paint paintBelow1 = ChatLayout.getPaintBelow1();
            Paint paintBelow2 = ChatLayout.getPaintBelow2();
            int paintIdx = PieceSelector.paintIndex;
            Paint sizeLabelPaint = ChatLayout.paints[paintIdx];
            paintBelow2.setARGB(255, 0, 132, 132);
            canvas.drawRect((float) this.bounds.left, (float) this.bounds.top,
                    (float) (this.bounds.left + this.bounds.width),
                    (float) (this.bounds.top + this.titleHeight), paintBelow2);
            paintBelow2.setARGB(255, 0, 0, 0);
            canvas.drawText("最终选定", this.bounds.left + 5,
                    this.bounds.top + (this.titleHeight + ChatLayout.ascentBelow2) / 2, paintBelow2);
            paintBelow2.setARGB(255, 240, 240, 192);
            canvas.drawRect((float) this.bounds.left, (float) (this.bounds.top + this.titleHeight),
                    (float) (this.bounds.left + this.bounds.width),
                    (float) (this.bounds.top + this.bounds.height), paintBelow2);
            // The first image is at least 62 px wide, or wider if the sample size text needs it;
            // its default height is 31 px, half of 62.
            int imageWidth = (int) paintBelow2.measureText("1000x100") + 1;
            if (62 >= imageWidth) {
                imageWidth = 62;
            }
            int imageHeight = 31;
            // If 4/3 of a text line exceeds 31, the height starts there and drops one pixel at a
            // time until the image plus one text line fit under the title, and the width follows
            // at 2:1. Example: lineHeightBelow1 30, height 80, title 30, lineHeightBelow2 20 gives
            // a start of 40, which stops at 30 and makes the width 60.
            if (imageHeight < ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3) {
                // shrink the image until it fits below the title bar
                for (imageHeight = ChatLayout.lineHeightBelow1
                        + ChatLayout.lineHeightBelow1 / 3; this.bounds.height - this.titleHeight - imageHeight
                        - ChatLayout.lineHeightBelow2 < 0; --imageHeight) {
                }
                imageWidth = imageHeight * 62 / 31;
            }
            int labelWidth = (int) paintBelow1.measureText("棋局结束") + ChatLayout.lineHeight
                    + ChatLayout.lineHeight / 4;
            int okTextWidth = (int) sizePaint.measureText("确定");
            int okWidth = okTextWidth + ChatLayout.lineHeight / 2;
            int okHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
            if (okWidth < 70) {
                okWidth = 70;
            }
            if (okHeight < 35) {
                okHeight = 35;
            }
            // The width left after the image, the 58 px second slot, the checkbox label and the OK
            // button is split into five equal gaps. Example: width 480, image 62, label 100,
            // button 70 gives 190/5 = 38, more than 10, so everything fits on one row.
            int gap = (this.bounds.width - imageWidth - 58 - labelWidth - okWidth) / 5;
            boolean singleRow = false;
            int y;
            if (gap > 10) {
                singleRow = true;
            } else {
                // Otherwise the OK button moves to a second row and four gaps share the space,
                // with 5 px as the smallest gap.
                gap = (this.bounds.width - imageWidth - 58 - labelWidth) / 4;
                if (gap < 5) {
                    gap = 5;
                }
            }

            int panelLeft = this.bounds.left;
            int panelTop = this.bounds.top;
            int firstLeft = panelLeft + gap;
            if (this.pieceOne != null && this.pieceOne.frames != null
                    && this.pieceOne.frames.frames[0].drawable != null) {
                // The image and its size label below it, 5 px apart, are centred together
                // vertically in the area under the title.
                y = this.bounds.top + this.titleHeight
                        + (this.bounds.height - this.titleHeight - imageHeight - 5
                                - ChatLayout.lineHeights[paintIdx]) / 2;
                this.pieceOne.frames.frames[0].drawable.setBounds(firstLeft, y, firstLeft + imageWidth,
                        y + imageHeight);
                this.pieceOne.frames.frames[0].drawable.draw(canvas);
                sizeLabelPaint.setARGB(255, 0, 0, 255);
                String firstSize = new StringBuilder(String.valueOf(this.pieceOne.width)).append("x")
                        .append(this.pieceOne.height).toString();
                // The size text is centred horizontally under the image.
                canvas.drawText(firstSize,
                        (int) ((float) imageWidth - sizeLabelPaint.measureText(firstSize)) / 2 + firstLeft,
                        imageHeight + y + 5 + ChatLayout.ascents[paintIdx], sizeLabelPaint);
            }

            // x moves past the first slot even when no image is drawn there, so the later items
            // keep their places.
            int x = firstLeft + (imageWidth + gap);
            if (this.pieceTwo != null && this.pieceTwo.frames != null
                    && this.pieceTwo.frames.frames[0].drawable != null) {
                int srcWidth = this.pieceTwo.frames.frames[0].width;
                int srcHeight = this.pieceTwo.frames.frames[0].height;
                int scaledWidth;
                int scaledHeight;
                // Images within 58x58 keep their own size; larger ones get width 45 and a
                // proportional height, or height 58 and a proportional width if that height would
                // pass 58. Example: 100x200 gives 45x90, then 29x58.
                if (srcWidth <= 58 && srcHeight <= 58) {
                    scaledHeight = srcHeight;
                    scaledWidth = srcWidth;
                } else {
                    scaledWidth = 45;
                    scaledHeight = srcHeight * 45 / srcWidth;
                    if (scaledHeight > 58) {
                        scaledWidth = srcWidth * 58 / srcHeight;
                        scaledHeight = 58;
                    }
                }

                y = this.bounds.top + this.titleHeight
                        + (this.bounds.height - this.titleHeight - scaledHeight - ChatLayout.lineHeightBelow2)
                                / 2;
                // The scaled image is centred in the fixed 58 px slot.
                int secondLeft = (58 - scaledWidth) / 2 + x;
                this.pieceTwo.frames.frames[0].drawable.setBounds(secondLeft, y, secondLeft + scaledWidth,
                        y + scaledHeight);
                this.pieceTwo.frames.frames[0].drawable.draw(canvas);
                sizeLabelPaint.setARGB(255, 0, 0, 255);
                String secondSize = new StringBuilder(String.valueOf(this.pieceTwo.width)).append("x")
                        .append(this.pieceTwo.height).toString();
                canvas.drawText(secondSize,
                        (int) (58.0F - sizeLabelPaint.measureText(secondSize)) / 2 + x,
                        scaledHeight + y + 5 + ChatLayout.ascents[paintIdx], sizeLabelPaint);
            }

            x += 58 + gap;
            // With two rows, each row gets half the height below the title.
            int rowHeight = this.bounds.height - this.titleHeight;
            if (!singleRow) {
                rowHeight /= 2;
            }

            // The checkbox label is two text lines tall and centred in the first row.
            y = (rowHeight - ChatLayout.lineHeightBelow1 * 2) / 2
                    + (this.bounds.top + this.titleHeight);
            // The hit box covers the checkbox square and both label lines, since labelWidth
            // includes the square's width plus a quarter-line spacing.
            this.endButton.left = x;
            this.endButton.width = labelWidth;
            this.endButton.top = y;
            this.endButton.height = ChatLayout.lineHeightBelow1 * 2;
            paintBelow1.setARGB(255, 0, 0, 255);
            canvas.drawText("棋局结束",
                    x + ChatLayout.lineHeight + ChatLayout.lineHeight / 4,
                    y + ChatLayout.ascentBelow1, paintBelow1);
            canvas.drawText("自动存谱",
                    x + ChatLayout.lineHeight + ChatLayout.lineHeight / 4,
                    y + ChatLayout.lineHeightBelow1 + ChatLayout.ascentBelow1, paintBelow1);
            // The square, one lineHeight on each side, is centred vertically inside the two-line
            // label block.
            y += (ChatLayout.lineHeightBelow1 * 2 - ChatLayout.lineHeight) / 2;
            paintBelow1.setARGB(255, 255, 255, 255);
            canvas.drawRect((float) x, (float) y,
                    (float) (x + ChatLayout.lineHeight),
                    (float) (y + ChatLayout.lineHeight), paintBelow1);
            // The check image is drawn over the white square only while the option is checked.
            if (this.selectedChecked) {
                selectedBitmap.drawable.setBounds(x, y, x + ChatLayout.lineHeight,
                        y + ChatLayout.lineHeight);
                selectedBitmap.drawable.draw(canvas);
            }

            paintBelow1.setARGB(255, 0, 0, 0);
            paintBelow1.setStyle(Paint.Style.STROKE);
            canvas.drawRect((float) x, (float) y,
                    (float) (x + ChatLayout.lineHeight),
                    (float) (y + ChatLayout.lineHeight), paintBelow1);
            // Fill style is restored because the same Paint fills the checkbox square on the next
            // draw.
            paintBelow1.setStyle(Paint.Style.FILL);
            // On one row the button follows the label; on two rows it stays at the checkbox's x
            // and is centred in the lower row.
            if (singleRow) {
                x += labelWidth + gap;
                y = this.bounds.top + this.titleHeight + (rowHeight - okHeight) / 2;
            } else {
                y = this.bounds.top + this.titleHeight + rowHeight + (rowHeight - okHeight) / 2;
            }

            // The button is pushed back inside the bounds to keep a 2 px margin on the right and 4
            // px at the bottom.
            if (x + okWidth > this.bounds.left + this.bounds.width - 2) {
                x = this.bounds.left + this.bounds.width - 2 - okWidth;
            }

            if (y + okHeight > this.bounds.top + this.bounds.height - 4) {
                y = this.bounds.top + this.bounds.height - 4 - okHeight;
            }

            this.okButton.setBounds(x, y, okWidth, okHeight);
            this.okButton.draw(canvas);
        }
    }

    // ── BoardListener interface ─────────────────────────────────────────

    @Override
    public final void onImageLoaded(ImageInfo image, int slot, int index, boolean repaint) {
        try {
            // Only slots 1 and 2 are handled; other slot numbers are ignored, and any exception is
            // printed rather than thrown.
            if (slot == 1) {
                this.pieceOne = image;
                boolean keep = this.keepHistory;
                this.owner.host.showImage(this.pieceOne, !keep);
                if (repaint) {
                    this.redraw();
                }
            } else if (slot == 2) {
                this.pieceTwo = image;
                // A file name with this suffix sets the host's image colour to a fixed ArgbColor
                // before the image is shown with that colour.
                if (this.pieceTwo.fileName != null
                        && this.pieceTwo.fileName.endsWith("bbg0.gif")) {
                    this.owner.host.imageColor = new ArgbColor(-65536, false);
                }

                this.owner.host.showImage(this.pieceTwo, this.owner.host.imageColor);
                if (repaint) {
                    this.redraw();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // ── ItemListener interface ──────────────────────────────────────────

    @Override
    public final void onItem(String name, int value, boolean flag) {
    }

    // ── Touch handling ──────────────────────────────────────────────────

    /** Handle a press at the given coordinates. */
    public final void onClick(int x, int y) {
        this.touching = true;
        // The checkbox toggles on press, not on release, and is redrawn straight away.
        if (this.endButton.contains(x, y)) {
            this.selectedChecked = !this.selectedChecked;
            this.redraw();
        } else if (this.okButton.containsPoint(x, y)) {
            // disabled marks the OK button as pressed; onRelease uses it to know the press began
            // on the button.
            this.okButton.disabled = true;
            this.okButton.drawToSurface();
        }

    }

    /** Handle a release at the given coordinates. */
    public final void onRelease(int x, int y) {
        this.touching = false;
        // A release only matters if the OK press started on the button; the button is redrawn in
        // its normal state either way.
        if (this.okButton.disabled) {
            this.okButton.disabled = false;
            this.okButton.drawToSurface();
            // Releasing outside the button cancels the press; releasing inside commits the result.
            if (this.okButton.containsPoint(x, y)) {
                // Any active background name list is switched off and dropped before the record is
                // saved.
                if (this.owner.host.backgroundNames != null) {
                    this.owner.host.backgroundNames.active = false;
                    this.owner.host.backgroundNames = null;
                }

                // The checkbox state decides the save, then the owner is destroyed, the
                // speakerphone turned off and the whole view refreshed through isReady2.
                this.owner.host.saveStats(this.selectedChecked);
                this.owner.destroy();
                this.owner.host.setSpeakerphone(false);
                TT365.mainView.isReady2();
            }
        }

    }

    /**
     * Only drops the reference to the attached panel.
     */
    @Override
    public final void onDone() {
        this.pendingPopup = null;
    }
}
