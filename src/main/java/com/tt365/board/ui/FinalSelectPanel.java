/*
 * Draws and drives a "final selection" panel on a board screen: a header, a preview of the left
 * piece image, the right content image, an auto-save checkbox with two label lines, and an OK
 * button. Image-load callbacks store the two images, pass them to the owner's host, and can
 * repaint the panel through postFrame, which locks the main surface canvas to the panel rectangle,
 * calls draw and posts it. draw recomputes the whole layout each time and writes the hit areas of
 * the checkbox and OK button, so taps are only meaningful after a draw. A tap on OK only marks it
 * pressed; the matching release inside OK saves stats with the autoSave flag, destroys the owner
 * and hides the host.
 */
package com.tt365.board.ui;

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

/**
 * onItem is empty here, so only the BoardListener callbacks and the tap and release handlers
 * change state.
 */
public final class FinalSelectPanel implements BoardListener, ItemListener {

    /**
     * Gives access to the host whose piece set, settings, colors and stats are updated, and is
     * destroyed when OK is released.
     */
    public BoardScreen owner = null;
    /**
     * Panel rectangle in surface coordinates, written only by setBounds and used both for layout
     * and as the canvas lock rectangle.
     */
    public Frame bounds = new Frame();

    public ImageInfo leftPiece = null;
    public ImageInfo rightPiece = null;
    /**
     * Overwritten on every draw with lineHeightBelow2 + 6, so 24 only holds before the first draw.
     */
    public int headerHeight = 24;
    /**
     * Inverted when passed on: while false, loadPieceSet receives true.
     */
    public boolean locked = false;

    /**
     * Per instance. Each constructor loads its own copy and dispose clears only that copy.
     */
    private BitmapHolder selectedImage = null;

    /**
     * Its disabled flag doubles as the pressed state between handleTap and handleRelease.
     */
    public CellView okButton = new CellView("确定" /* OK */, 0);

    /**
     * Seeded from the host's saveLocal in the constructor, flipped by taps on the checkbox, and
     * passed to saveStats when OK is released.
     */
    public boolean autoSave = true;
    public FilePanel popup = null;
    public static void init() {
    }

    public int mode = 0;
    public BoardPart leftTile = null;
    public BoardPart rightTile = null;
    public boolean disposed = false;
    public boolean hasPendingRedraw = false;
    public boolean pressed = false;
    /**
     * Set by setBounds whenever any coordinate changes.
     */
    public boolean needsRedraw = true;

    /**
     * Covers the checkbox square and both label lines; its fields are rewritten on each draw.
     */
    public HitBox checkBox = new HitBox();

    /**
     * The screen and its host must be non-null, since host.saveLocal is read at once.
     */
    public FinalSelectPanel(BoardScreen screen) {
        owner = screen;
        autoSave = screen.host.saveLocal;

        // The tick bitmap drawn inside the checkbox whenever autoSave is true.
        selectedImage = new BitmapHolder();
        BitmapHolder.loadFromAssets(selectedImage, TT365.mainView.getResources().getAssets(),
            "images/selected.png", 1);
    }

    /**
     * Repaints only this panel and swallows every failure, so a missing surface or a throwing draw
     * leaves the screen unchanged rather than crashing.
     */
    private void postFrame() {
        try {
            if (TT365.surfaceView == null) {
                return;
            }

            // Both tests must hold, so the frame is skipped only while frameCounter is below the
            // smaller of maxFrames and minFrames.
            if (TT365.mainView.frameCounter < TT365.mainView.maxFrames &&
                    TT365.mainView.frameCounter < TT365.mainView.minFrames) {
                return;
            }

            // Before stage 3 the main view is nudged with isReady2 instead of drawing.
            if (TT365.mainView.stage < 3) {
                TT365.mainView.isReady2();
                return;
            }

            Canvas canvas = null;
            boolean valid = false;

            try {
                // Right and bottom are left + width and top + height, matching the area draw
                // fills.
                Rect clipRect = new Rect(bounds.left, bounds.top,
                        bounds.left + bounds.width, bounds.top + bounds.height);
                canvas = TT365.mainView.holder.lockCanvas(clipRect);

                if (canvas != null) {
                    valid = true;
                    draw(canvas);
                }
            } catch (Throwable t) {
                // ignore
            }

            // valid is set before draw runs, so the canvas is still posted when draw throws
            // partway.
            if (valid) {
                try {
                    TT365.mainView.holder.unlockCanvasAndPost(canvas);
                } catch (Throwable t) {
                    // ignore
                }
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /** A move over the panel changes nothing; only the release on OK counts. */
    public static void reset() {
    }

    /**
     * Once disposed, draw returns at once, which keeps the recycled tick bitmap from being drawn.
     */
    public final void dispose() {
        disposed = true;
        BitmapHolder.recycle(selectedImage);
        selectedImage = null;
    }

    /**
     * The checkbox is tested first, so a point inside both hit areas toggles autoSave and never
     * presses OK.
     */
    public final void handleTap(int x, int y) {
        pressed = true;

        if (checkBox.contains(x, y)) {
            autoSave = !autoSave;
            postFrame();
        } else if (okButton.containsPoint(x, y)) {
            okButton.disabled = true;
            okButton.drawToSurface();
        }
    }

    /**
     * Only flags needsRedraw; nothing is repainted until a later draw.
     */
    public final void setBounds(int left, int top, int width, int height) {
        if (bounds.left != left || bounds.top != top
                || bounds.width != width || bounds.height != height) {
            bounds.left = left;
            bounds.top = top;
            bounds.width = width;
            bounds.height = height;
            needsRedraw = true;
        }
    }

    public final void draw(Canvas canvas) {
        if (disposed) {
            return;
        }

        // REPLACE widens the clip that lockCanvas set to this panel's rectangle, so drawing is not
        // cut at that rectangle.
        canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth,
                ChatLayout.screenHeight, Region.Op.REPLACE);
        headerHeight = ChatLayout.lineHeightBelow2 + 6;

        int startX = bounds.left;
        int startY = bounds.top;
        Paint textPaint = ChatLayout.sizePaint;
        Paint buttonPaint = ChatLayout.paintBelow1;
        Paint headerPaint = ChatLayout.paintBelow2;
        Paint infoPaint = ChatLayout.paints[PieceSelectPanel.textSizeIndex];
        // The ChatLayout paints are shared, so each color is set right before use; this one is
        // left at the last color set.
        headerPaint.setARGB(255, 0, 132, 132);
        canvas.drawRect(bounds.left, bounds.top,
                bounds.left + bounds.width,
                bounds.top + headerHeight, headerPaint);
        headerPaint.setARGB(255, 0, 0, 0);
        canvas.drawText("最终选定" /* Final selection */,
                bounds.left + 5,
                bounds.top + (headerHeight + ChatLayout.ascentBelow2) / 2,
                headerPaint);
        headerPaint.setARGB(255, 240, 240, 192);
        canvas.drawRect(bounds.left, bounds.top + headerHeight,
                bounds.left + bounds.width,
                bounds.top + bounds.height, headerPaint);

        // Preview box starts at a 2:1 ratio, 62x31, and is widened to fit the widest expected size
        // text plus one pixel.
        int previewWidth = 62;
        int previewHeight = 31;
        int textWidth = (int) infoPaint.measureText("1000x100");

        if (previewWidth < (textWidth + 1)) {
            previewWidth = textWidth + 1;
        }

        int infoHeight = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3;

        // When the info line is taller than 31, the preview takes that height and shrinks until
        // header, preview and one lineHeightBelow2 fit in bounds.height. Example: lineHeightBelow1
        // 30 gives 40; with height 100, header 26 and lineHeightBelow2 24, 100-26-40-24 = 10 so it
        // stays 40 and the width becomes 80, replacing the text-based width.
        if (previewHeight < infoHeight) {
            int scaledHeight = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 3;

            // Shrink the preview until it fits below the header
            while (bounds.height - headerHeight - scaledHeight - ChatLayout.lineHeightBelow2 < 0) {
                --scaledHeight;
            }

            previewWidth = scaledHeight * 62 / 31;
            previewHeight = scaledHeight;
        }

        // Label width plus one checkbox square of lineHeight plus a quarter lineHeight gap, the
        // same offset the labels are drawn at.
        int buttonWidth = (int) buttonPaint.measureText("棋局结束" /* Game end */)
                + ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
        int btnLabelWidth = (int) textPaint.measureText("确定" /* OK */);
        int okWidth = btnLabelWidth + ChatLayout.lineHeight / 2;
        int okHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;

        // OK button is at least 70 by 35 whatever the text size.
        if (okWidth < 70) {
            okWidth = 70;
        }

        if (okHeight < 35) {
            okHeight = 35;
        }

        boolean horizontalLayout = false;
        // Four columns (preview, a fixed 58-wide content column, checkbox with labels, OK) share
        // five gaps. Example: width 400, preview 62, label column 100, OK 70 gives
        // (400-62-58-100-70)/5 = 22, over 10, so all sit in one row; otherwise OK moves under the
        // checkbox and the gap is recomputed over four gaps, at least 5.
        int gap = (bounds.width - previewWidth - 58 - buttonWidth - okWidth) / 5;

        if (gap > 10) {
            horizontalLayout = true;
        } else {
            gap = (bounds.width - previewWidth - 58 - buttonWidth) / 4;

            if (gap < 5) {
                gap = 5;
            }
        }

        int curX = bounds.left;
        int topY = bounds.top;
        curX += gap;

        if (leftPiece != null && leftPiece.frames != null
                && leftPiece.frames.frames[0].drawable != null) {
            // Centers the preview, a 5 pixel gap and one info text line in the area under the
            // header.
            int labelY = bounds.top + headerHeight
                    + (bounds.height - headerHeight - previewHeight - 5
                            - ChatLayout.lineHeights[PieceSelectPanel.textSizeIndex]) / 2;
            leftPiece.frames.frames[0].drawable.setBounds(curX, labelY,
                    curX + previewWidth, labelY + previewHeight);
            leftPiece.frames.frames[0].drawable.draw(canvas);
            infoPaint.setARGB(255, 0, 0, 255);
            String sizeText = "" + leftPiece.width + "x" + leftPiece.height;
            float infoTextWidth = infoPaint.measureText(sizeText);
            // Size text is centered under the preview; its baseline is the preview bottom plus 5
            // plus the ascent entry for the info text size.
            canvas.drawText(sizeText,
                    curX + ((int) ((float) previewWidth - infoTextWidth)) / 2,
                    previewHeight + labelY + 5
                            + ChatLayout.ascents[PieceSelectPanel.textSizeIndex],
                    infoPaint);
        }

        // The column advance happens whether or not the image was drawn, so the later columns keep
        // their positions.
        curX += previewWidth + gap;

        if (rightPiece != null && rightPiece.frames != null
                && rightPiece.frames.frames[0].drawable != null) {
            // Images wider or taller than 58 are scaled to width 45 and, if the height then
            // exceeds 58, to height 58 instead. Example: 100x200 gives 45x90, too tall, so 29x58;
            // 200x100 gives 45x22.
            int contentWidth = rightPiece.frames.frames[0].width;
            int contentHeight = rightPiece.frames.frames[0].height;
            int drawWidth;
            int drawHeight;

            if (contentWidth > 58 || contentHeight > 58) {
                drawWidth = 45;
                drawHeight = 45 * contentHeight / contentWidth;

                if (drawHeight > 58) {
                    drawHeight = 58;
                    drawWidth = 58 * contentWidth / contentHeight;
                }
            } else {
                drawWidth = contentWidth;
                drawHeight = contentHeight;
            }

            // Centers the image vertically while reserving one lineHeightBelow2 for the size text
            // below it.
            int contentY = bounds.top + headerHeight
                    + (bounds.height - headerHeight - drawHeight - ChatLayout.lineHeightBelow2) / 2;
            int contentX = curX + (58 - drawWidth) / 2;
            rightPiece.frames.frames[0].drawable.setBounds(contentX, contentY,
                    contentX + drawWidth, contentY + drawHeight);
            rightPiece.frames.frames[0].drawable.draw(canvas);
            infoPaint.setARGB(255, 0, 0, 255);
            String nameText = "" + rightPiece.width + "x" + rightPiece.height;
            float nameTextWidth = infoPaint.measureText(nameText);
            canvas.drawText(nameText,
                    curX + ((int) (58.0F - nameTextWidth)) / 2,
                    drawHeight + contentY + 5
                            + ChatLayout.ascents[PieceSelectPanel.textSizeIndex],
                    infoPaint);
        }

        curX += gap + 58;
        int regionHeight = bounds.height - headerHeight;

        // In the stacked layout the area under the header is split in half: checkbox on top, OK
        // button below.
        if (!horizontalLayout) {
            regionHeight /= 2;
        }

        int regionStartY = (regionHeight - 2 * ChatLayout.lineHeightBelow1) / 2
                + (bounds.top + headerHeight);
        checkBox.left = curX;
        checkBox.width = buttonWidth;
        checkBox.top = regionStartY;
        checkBox.height = 2 * ChatLayout.lineHeightBelow1;
        buttonPaint.setARGB(255, 0, 0, 255);
        canvas.drawText("棋局结束" /* Game end */,
                ChatLayout.lineHeight + curX + ChatLayout.lineHeight / 4,
                regionStartY + ChatLayout.ascentBelow1, buttonPaint);
        int secondLineY = regionStartY + ChatLayout.lineHeightBelow1;
        canvas.drawText("自动存谱" /* Auto save score */,
                ChatLayout.lineHeight + curX + ChatLayout.lineHeight / 4,
                secondLineY + ChatLayout.ascentBelow1, buttonPaint);

        // Centers the lineHeight square against the two-line label block.
        int checkboxY = regionStartY
                + ((2 * ChatLayout.lineHeightBelow1 - ChatLayout.lineHeight) / 2);
        // White fill, optional tick, then a black outline; the style goes back to FILL because
        // buttonPaint is shared.
        buttonPaint.setARGB(255, 255, 255, 255);
        canvas.drawRect(curX, checkboxY,
                curX + ChatLayout.lineHeight,
                checkboxY + ChatLayout.lineHeight, buttonPaint);

        if (autoSave) {
            selectedImage.drawable.setBounds(curX, checkboxY,
                    curX + ChatLayout.lineHeight,
                    checkboxY + ChatLayout.lineHeight);
            selectedImage.drawable.draw(canvas);
        }

        buttonPaint.setARGB(255, 0, 0, 0);
        buttonPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(curX, checkboxY,
                curX + ChatLayout.lineHeight,
                checkboxY + ChatLayout.lineHeight, buttonPaint);
        buttonPaint.setStyle(Paint.Style.FILL);

        int btnX;
        int btnY;

        if (horizontalLayout) {
            btnX = curX + (buttonWidth + gap);
            btnY = bounds.top + headerHeight + (regionHeight - okHeight) / 2;
        } else {
            btnX = curX;
            btnY = bounds.top + headerHeight + regionHeight
                    + (regionHeight - okHeight) / 2;
        }

        // Clamps the button to stay 2 pixels inside the right edge and 4 pixels above the bottom
        // edge.
        if (btnX + okWidth > bounds.left + bounds.width - 2) {
            btnX = bounds.left + bounds.width - 2 - okWidth;
        }

        if (btnY + okHeight > bounds.top + bounds.height - 4) {
            btnY = bounds.top + bounds.height - 4 - okHeight;
        }

        okButton.setBounds(btnX, btnY, okWidth, okHeight);
        okButton.draw(canvas);
    }

    /**
     * Slot 1 sets the left piece and slot 2 the right image; other slots are ignored, flags is not
     * read, and any exception is printed and dropped.
     */
    @Override
    public final void onImageLoaded(ImageInfo image, int slot, int flags,
                                    boolean redraw) {
        try {
            if (slot == 1) {
                leftPiece = image;
                owner.host.loadPieceSet(leftPiece, !locked);

                if (redraw) {
                    postFrame();
                }
            } else if (slot == 2) {
                rightPiece = image;

                // A right image whose file name ends in bbg0.gif sets the host background to a
                // fixed color before loadSettings reads it.
                if (rightPiece.fileName != null && rightPiece.fileName.endsWith("bbg0.gif")) {
                    owner.host.bgColor = new ArgbColor(-65536, false);
                }

                owner.host.loadSettings(rightPiece, owner.host.bgColor);

                if (redraw) {
                    postFrame();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void onItem(String item, int index, boolean isSelected) {
    }

    /**
     * Acts only after OK was pressed; the button is re-enabled and redrawn wherever the release
     * lands, and the close sequence runs only if the release is still inside OK.
     */
    public final void handleRelease(int x, int y) {
        pressed = false;

        if (okButton.disabled) {
            okButton.disabled = false;
            okButton.drawToSurface();

            if (okButton.containsPoint(x, y)) {
                if (owner.host.settingsScreen != null) {
                    owner.host.settingsScreen.visible = false;
                    owner.host.settingsScreen = null;
                }

                // Settings screen is hidden and dropped first, then stats are saved before the
                // owner is destroyed and the host hidden.
                owner.host.saveStats(autoSave);
                owner.destroy();
                owner.host.setVisible(false);
                TT365.mainView.isReady2();
            }
        }
    }

    @Override
    public final void onDone() {
        popup = null;
    }
}
