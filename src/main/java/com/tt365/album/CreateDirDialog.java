/*
 * Draws a modal dialog over the photo album view that collects a new directory name and an access
 * choice, open access or a question and answer, and hands the result to ChatManager.sendMessage as
 * a type-30 data block. draw lays out the dialog when needsLayout is set, paints it, and records
 * the hit frames that onPress tests. The texts and those frames are static, so every instance
 * shares them and they survive close. onPress opens the keyboard for a field or marks a button
 * pressed, and consumeInput commits pending keyboard text; tick also runs consumeInput. onRelease
 * validates and sends on OK or dismisses on cancel, and close then recycles the radio bitmaps.
 */
package com.tt365.album;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.InputIds;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.Tickable;
import com.tt365.CellView;
import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.Frame;

public final class CreateDirDialog implements Tickable {

    /**
     * Hit area of the name field, written by draw and tested by onPress; like the other frames and
     * texts it is static, so all dialog instances share it.
     */
    public static Frame dirArea = new Frame();
    public static Frame publicAccessArea = new Frame();
    public static Frame questionToggleArea = new Frame();
    public static Frame questionTextArea = new Frame();
    public static Frame answerTextArea = new Frame();
    /**
     * Typed texts, filled from the keyboard by consumeInput and trimmed on OK; close does not
     * clear them, so a later dialog starts with the previous values.
     */
    public static String dirName = "";
    public static String question = "";
    public static String answer = "";

    public int style = 0;
    public PhotoAlbumView browser = null;
    /**
     * Dialog rectangle on screen, recomputed by layout; its height is briefly used as a scratch
     * value before the final position is set.
     */
    public Frame bounds = new Frame();

    public BitmapHolder radioOff = null;
    public BitmapHolder radioOn = null;

    /**
     * Defaults only; layout overwrites both heights from the current line heights.
     */
    public int titleHeight = 30;
    public int buttonHeight = 45;

    public boolean unusedFlag = false;
    /**
     * touching tracks a finger between onPress and onRelease; released becomes true once close has
     * run.
     */
    public boolean touching = false;
    public boolean released = false;

    /**
     * disabled on these buttons doubles as the pressed flag: onPress sets it, and onRelease uses
     * it to tell which button the gesture started on.
     */
    public CellView cancelButton = null;
    public CellView okButton = null;

    /**
     * Set whenever questionMode flips, because question mode adds two rows and changes the height;
     * draw lays out again before painting.
     */
    public boolean needsLayout = true;
    public boolean questionMode = false;

    /**
     * Row height and vertical gap, set by layout and used by draw to place each row.
     */
    public int rowHeight = 0;
    public int gap = 0;

    /**
     * Creates both buttons in the given style and loads the off and on radio images; any load
     * error is ignored.
     */
    public CreateDirDialog(PhotoAlbumView browser, int style) {
        this.browser = browser;
        this.style = style;

        cancelButton = new CellView("取消", style);
        okButton = new CellView("确定", style);

        try {
            radioOff = new BitmapHolder();
            radioOn = new BitmapHolder();
            BitmapHolder.loadFromAssets(radioOff,
                    TT365.mainView.getResources().getAssets(), "images/radio.png",
                    1);
            BitmapHolder.loadFromAssets(radioOn,
                    TT365.mainView.getResources().getAssets(),
                    "images/radiochk.png", 1);
        } catch (Throwable t) {

        }
    }

    /**
     * Sizes and centres the dialog from ChatLayout metrics. With lineHeight 20 and
     * lineHeightBelow1 16 the title is 24, buttons 40, rows 25 and gap 10, so public mode is
     * 24+40+3*25+3*10+10 = 179 high and question mode is 249. Width is 12 line heights (240),
     * capped at the screen width minus half a line.
     */
    private void layout() {

        this.needsLayout = false;

        this.titleHeight = ChatLayout.lineHeightBelow1
                + ChatLayout.lineHeightBelow1 / 2;
        this.buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;

        int rows = 3;

        this.rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
        this.gap = ChatLayout.lineHeight / 2;

        if (this.questionMode) {
            bounds.height = this.titleHeight + this.buttonHeight
                    + this.rowHeight * (rows + 2) + this.gap * (rows + 2);
        } else {
            bounds.height = this.titleHeight + this.buttonHeight
                    + this.rowHeight * rows + this.gap * rows;
        }

        this.bounds.height += ChatLayout.lineHeight / 2;

        int dw = ChatLayout.lineHeight * 12;
        if (dw > ChatLayout.screenWidth - ChatLayout.lineHeight / 2) {
            dw = ChatLayout.screenWidth - ChatLayout.lineHeight / 2;
        }

        int dx = (ChatLayout.screenWidth - dw) / 2;

        // Centres vertically between topOffset and dividerY. The height grows by
        // 2*(rowHeight+gap), an even amount, so the question-mode rectangle extends exactly half
        // that above and below and encloses the public-mode one.
        int dy = TT365.topOffset
                + (ChatLayout.dividerY - TT365.topOffset - bounds.height) / 2;
        int dh = bounds.height;

        if (bounds.left != dx || bounds.top != dy || bounds.width != dw
                || bounds.height != dh) {
            bounds.left = dx;
            bounds.top = dy;
            bounds.width = dw;
            bounds.height = dh;
        }
    }

    /**
     * Commits the active keyboard field into the matching static text, clears the keyboard
     * callback and posts TT_InputE with "N". It returns false and does nothing when no input id is
     * active. An active id that matches none of the three fields still clears the callback and
     * returns true, but stores no text.
     */
    private static boolean consumeInput() {
        boolean handled = false;
        if (TT365.activeInputId > 0) {
            if (TT365.activeInputId == InputIds.dirName) {
                dirName = TT365.inputField.getText().toString();
            } else if (TT365.activeInputId == InputIds.dirQuestion) {
                question = TT365.inputField.getText().toString();
            } else if (TT365.activeInputId == InputIds.dirAnswer) {
                answer = TT365.inputField.getText().toString();
            }
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE", "N");
            handled = true;
        }
        return (handled);
    }

    /**
     * Handles touch down. Pending keyboard text is committed first, so a tap elsewhere keeps what
     * was typed. The hit tests then run in order, so the buttons take precedence over any
     * overlapping area.
     */
    public final void onPress(int x, int y) {
        touching = true;
        TT365.touched = true;

        // Pauses surface playback before the dialog reacts to the touch.
        if (TT365.surfaceView.playing) {
            TT365.mainView.pause2();
        }

        if (consumeInput()) {
            TT365.mainView.isReady2();
        }

        // Only marks the button pressed and repaints it; the action runs in onRelease.
        if (this.okButton.containsPoint(x, y)) {
            this.okButton.disabled = true;
            this.okButton.drawToSurface();
        } else if (this.cancelButton.containsPoint(x, y)) {
            this.cancelButton.disabled = true;
            this.cancelButton.drawToSurface();
        } else if (publicAccessArea.containsPoint(x, y)) {
            // Choosing open access redraws only when the mode actually changes; a repeat tap does
            // nothing.
            if (this.questionMode) {
                this.questionMode = false;
                needsLayout = true;
                this.browser.redraw();
            }
        } else if (questionToggleArea.containsPoint(x, y)) {
            // Switching to question mode lays out the taller dialog at once and paints it straight
            // onto the surface. Only the new bounds are locked, and they enclose the old dialog.
            if (!this.questionMode) {
                this.questionMode = true;
                needsLayout = true;

                this.layout();

                boolean ok = false;
                Canvas canvas = null;

                try {
                    do {
                        if (TT365.surfaceView == null)
                            break;

                        // Paints only once frameCounter has reached minFrames or maxFrames; below
                        // stage 3 it calls isReady2 instead and skips painting.
                        if ((TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {
                            if (TT365.surfaceView.stage < 3) {
                                TT365.surfaceView.isReady2();
                                break;
                            }

                            canvas = null;
                            ok = true;

                            // ok stays true only when a canvas was locked and drawn, so
                            // unlockCanvasAndPost is never called after a failed lock.
                            try {
                                canvas = TT365.surfaceView.holder
                                        .lockCanvas(new Rect(bounds.left,
                                                bounds.top,
                                                bounds.left + bounds.width,
                                                bounds.top + bounds.height));
                                if (canvas != null) {
                                    this.draw(canvas);
                                } else {
                                    ok = false;
                                }
                            } catch (Throwable t) {
                                ok = false;
                            }

                            if (ok) {
                                try {
                                    TT365.surfaceView.holder
                                            .unlockCanvasAndPost(canvas);
                                } catch (Throwable t) {
                                }
                            }
                        }
                    } while (false);
                } catch (Throwable t) {
                }
            }
        } else if (dirArea.containsPoint(x, y)) {
            // Makes this dialog the keyboard callback and posts TT_InputE with "Y" plus the field
            // id, which opens input for the name field.
            TT365.keyboardCallback = this;
            TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.dirName);
            TT365.mainView.release();
        } else if (this.questionMode && questionTextArea.containsPoint(x, y)) {
            TT365.keyboardCallback = this;
            TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.dirQuestion);
            TT365.mainView.release();
        } else if (this.questionMode && answerTextArea.containsPoint(x, y)) {
            TT365.keyboardCallback = this;
            TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.dirAnswer);
            TT365.mainView.release();
        }
    }

    /**
     * Paints the dialog and also stores every hit frame and the button bounds that onPress and
     * onRelease test, so hit testing follows the last painted layout. Any exception is printed and
     * the rest of the painting is skipped.
     */
    public final void draw(Canvas canvas) {
        try {
            if (this.needsLayout) {
                this.layout();
            }

            // REPLACE widens the clip to the full screen.
            canvas.clipRect(0, 0, ChatLayout.screenWidth,
                    ChatLayout.screenHeight, Region.Op.REPLACE);

            Paint p = ChatLayout.getSizePaint();
            Paint titlePaint = ChatLayout.getPaintBelow1();

            RectF rectF = new RectF(bounds.left, bounds.top, bounds.left
                    + bounds.width, bounds.top + bounds.height);

            // White rounded background, then the teal title bar, dark body and grey button strip,
            // each inset by one pixel so the white edge shows as a border.
            p.setARGB(255, 255, 255, 255);
            canvas.drawRoundRect(rectF, 3, 3, p);

            p.setARGB(255, 0, 132, 132);
            canvas.drawRect(bounds.left + 1, bounds.top + 1, bounds.left
                    + bounds.width - 1, bounds.top + this.titleHeight, p);

            p.setARGB(255, 66, 69, 74);
            canvas.drawRect(bounds.left + 1, bounds.top + this.titleHeight,
                    bounds.left + bounds.width - 1, bounds.top
                            + bounds.height - this.buttonHeight, p);

            p.setARGB(255, 189, 190, 189);
            canvas.drawRect(bounds.left + 1, bounds.top + bounds.height
                    - this.buttonHeight, bounds.left + bounds.width - 1,
                    bounds.top + bounds.height - 1, p);

            titlePaint.setARGB(255, 0, 0, 0);

            // The baseline centres a lineHeightBelow1 text box in the title bar.
            canvas.drawText("创建图片目录", bounds.left + 8, bounds.top
                    + (this.titleHeight - ChatLayout.lineHeightBelow1) / 2
                    + ChatLayout.ascentBelow1, titlePaint);

            // tw is the width of a four-character sample label and fw is that width plus the
            // full-width colon. drawSpacedText spreads every label to tw, so all fields start at
            // tx + fw whatever the label's length.
            int tw = (int) p.measureText("显示数字");
            int fw = (int) p.measureText("显示数字：");

            int rowY = bounds.top + this.titleHeight + this.gap;

            int tx = bounds.left + ChatLayout.lineHeight / 2;
            // The baseline centres a lineHeight text box in the row: it is offset (rowHeight -
            // lineHeight)/2 from the row top, plus the ascent.
            int baselineY = (this.rowHeight - ChatLayout.lineHeight) / 2 + rowY
                    + ChatLayout.ascent;

            p.setARGB(255, 255, 255, 255);
            TT365.drawSpacedText(canvas, p, "目录名", tx, baselineY, tw);
            canvas.drawText("：", tx + tw, baselineY, p);

            int i = tx + fw;

            p.setARGB(255, 255, 255, 255);
            canvas.drawRect(i, rowY, bounds.left + bounds.width
                    - ChatLayout.lineHeight, rowY + this.rowHeight, p);

            // A null name draws as an empty string.
            String text = dirName;
            if (text == null)
                text = "";

            p.setARGB(255, 0, 0, 0);
            canvas.drawText(text, i + 2, baselineY, p);

            // Teal outline over the white field; the style goes back to FILL afterwards because p
            // is reused for later fills.
            p.setARGB(255, 0, 128, 128);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(i, rowY, bounds.left + bounds.width
                    - ChatLayout.lineHeight, rowY + this.rowHeight, p);
            p.setStyle(Paint.Style.FILL);

            // Records the name field as its hit area, which runs to one line height short of the
            // dialog's right edge.
            dirArea.left = i;
            dirArea.top = rowY;
            dirArea.height = this.rowHeight;
            dirArea.width = bounds.left + bounds.width - ChatLayout.lineHeight - i;

            rowY += this.rowHeight + this.gap;

            tx = bounds.left + ChatLayout.lineHeight / 2;
            baselineY = (this.rowHeight - ChatLayout.lineHeight) / 2 + rowY
                    + ChatLayout.ascent;

            p.setARGB(255, 255, 255, 255);
            TT365.drawSpacedText(canvas, p, "访问权限", tx, baselineY, tw);
            canvas.drawText("：", tx + tw, baselineY, p);

            // Radio buttons are indented half a line past the field start.
            i = tx + fw + ChatLayout.lineHeight / 2;

            // radio icon size, at least 25 pixels
            int j = ChatLayout.lineHeight;
            if (j < 25) {
                j = 25;
            }

            int x = i, y = (this.rowHeight - j) / 2 + rowY + 1;
            // The open-access radio is on exactly when questionMode is false; the question radio
            // below shows the inverse.
            BitmapHolder radio = this.radioOff;
            if (this.questionMode == false) {
                radio = this.radioOn;
            }

            radio.drawable.setBounds(x, y, x + j, y + j);
            radio.drawable.draw(canvas);

            x = i + j + 4;
            y = (this.rowHeight - ChatLayout.lineHeight) / 2 + rowY
                    + ChatLayout.ascent;

            p.setARGB(255, 255, 255, 0);
            canvas.drawText("自由访问", x, y, p);

            // The hit area covers the icon, the 4-pixel spacing and the label text.
            this.publicAccessArea.left = i;
            this.publicAccessArea.width = j + 4 + (int) p.measureText("自由访问");
            this.publicAccessArea.top = rowY;
            this.publicAccessArea.height = this.rowHeight;

            // The two radio rows sit closer together, separated by a third of a line instead of
            // gap.
            rowY += this.rowHeight + ChatLayout.lineHeight / 3;

            tx = bounds.left + ChatLayout.lineHeight / 2;

            i = tx + fw + ChatLayout.lineHeight / 2;
            x = i;
            y = (this.rowHeight - j) / 2 + rowY + 1;

            radio = this.radioOff;
            if (this.questionMode) {
                radio = this.radioOn;
            }

            radio.drawable.setBounds(x, y, x + j, y + j);
            radio.drawable.draw(canvas);

            x = i + j + 4;
            y = (this.rowHeight - ChatLayout.lineHeight) / 2 + rowY
                    + ChatLayout.ascent;

            p.setARGB(255, 255, 255, 0);
            canvas.drawText("回答问题", x, y, p);

            this.questionToggleArea.left = i;
            this.questionToggleArea.width = j + 4
                    + (int) p.measureText("回答问题");
            this.questionToggleArea.top = rowY;
            this.questionToggleArea.height = this.rowHeight;

            // Question and answer fields are drawn and given hit areas only in question mode,
            // matching the two extra rows that layout reserves.
            if (this.questionMode) {

                rowY += this.rowHeight + this.gap;

                tx = bounds.left + ChatLayout.lineHeight / 2;
                baselineY = (this.rowHeight - ChatLayout.lineHeight) / 2 + rowY
                        + ChatLayout.ascent;

                p.setARGB(255, 255, 255, 255);
                TT365.drawSpacedText(canvas, p, "我的问题", tx, baselineY, tw);
                canvas.drawText("：", tx + tw, baselineY, p);

                i = tx + fw;

                p.setARGB(255, 255, 255, 255);
                canvas.drawRect(i, rowY, bounds.left + bounds.width
                        - ChatLayout.lineHeight, rowY + this.rowHeight, p);

                text = question;
                if (text == null)
                    text = "";

                p.setARGB(255, 0, 0, 0);
                canvas.drawText(text, i + 2, baselineY, p);

                p.setARGB(255, 0, 128, 128);
                p.setStyle(Paint.Style.STROKE);
                canvas.drawRect(i, rowY, bounds.left + bounds.width
                        - ChatLayout.lineHeight, rowY + this.rowHeight, p);
                p.setStyle(Paint.Style.FILL);

                this.questionTextArea.left = i;
                this.questionTextArea.top = rowY;
                this.questionTextArea.height = this.rowHeight;
                this.questionTextArea.width = bounds.left + bounds.width
                        - ChatLayout.lineHeight - i;

                rowY += this.rowHeight + this.gap;

                tx = bounds.left + ChatLayout.lineHeight / 2;
                baselineY = (this.rowHeight - ChatLayout.lineHeight) / 2 + rowY
                        + ChatLayout.ascent;

                p.setARGB(255, 255, 255, 255);
                TT365.drawSpacedText(canvas, p, "答案", tx, baselineY, tw);
                canvas.drawText("：", tx + tw, baselineY, p);

                i = tx + fw;

                p.setARGB(255, 255, 255, 255);
                canvas.drawRect(i, rowY, bounds.left + bounds.width
                        - ChatLayout.lineHeight, rowY + this.rowHeight, p);

                text = answer;
                if (text == null)
                    text = "";

                p.setARGB(255, 0, 0, 0);
                canvas.drawText(text, i + 2, baselineY, p);

                p.setARGB(255, 0, 128, 128);
                p.setStyle(Paint.Style.STROKE);
                canvas.drawRect(i, rowY, bounds.left + bounds.width
                        - ChatLayout.lineHeight, rowY + this.rowHeight, p);
                p.setStyle(Paint.Style.FILL);

                this.answerTextArea.left = i;
                this.answerTextArea.top = rowY;
                this.answerTextArea.height = this.rowHeight;
                this.answerTextArea.width = bounds.left + bounds.width
                        - ChatLayout.lineHeight - i;
            }

            // Repaints the button strip in a slightly different grey and without the one-pixel
            // inset.
            p.setARGB(255, 192, 192, 192);
            canvas.drawRect(bounds.left, bounds.top + bounds.height
                    - this.buttonHeight, bounds.left + bounds.width, bounds.top
                    + bounds.height, p);

            // Buttons are 3 line heights wide and 1.5 high and are vertically centred in the
            // strip; tw is reused here for the button width.
            tw = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
            int th = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;

            int ty = bounds.top + bounds.height - this.buttonHeight
                    + (this.buttonHeight - th) / 2;

            // tx1 is the gap between buttons and tx2 the left margin. With lineHeight 20 and width
            // 240, tw is 60, tx1 40 and tx2 (240-120-40)/2 = 40, so OK sits at left+40 and cancel
            // at left+140. If the margin would be smaller than the gap, as at width 200 where it
            // would be 20, both become a third of the spare width: (200-120)/3 = 26.
            int tx1 = ChatLayout.lineHeight * 2;
            int tx2 = (bounds.width - tw * 2 - tx1) / 2;
            if (tx2 < tx1) {
                tx2 = (bounds.width - tw * 2) / 3;
                tx1 = tx2;
            }

            int okX = tx2 + bounds.left;
            int cancelX = okX + tw + tx1;

            this.okButton.setBounds(okX, ty, tw, th);
            this.cancelButton.setBounds(cancelX, ty, tw, th);

            this.okButton.draw(canvas);
            this.cancelButton.draw(canvas);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Runs each tick: while an input id is active it performs the same commit as onPress and then
     * calls isReady2.
     */
    @Override
    public final void tick() {
        if (consumeInput()) {
            TT365.mainView.isReady2();
        }
    }

    /**
     * Marks the dialog released and recycles both radio bitmaps; draw dereferences them, so this
     * dialog should not be drawn afterwards.
     */
    public final void close() {
        this.released = true;

        BitmapHolder.recycle(this.radioOff);
        this.radioOff = null;

        BitmapHolder.recycle(this.radioOn);
        this.radioOn = null;
    }

    /**
     * Finishes a button press: the button that onPress marked is restored and repainted, and its
     * action runs only if the finger lifts inside it. A release with no button marked does
     * nothing.
     */
    public final void onRelease(int x, int y) {
        this.touching = false;

        if (this.okButton.disabled) {

            this.okButton.disabled = false;

            this.okButton.drawToSurface();

            if (this.okButton.containsPoint(x, y)) {
                try {

                    // The name is trimmed in place, so the stored value and the value sent are
                    // both the trimmed text.
                    if (CreateDirDialog.dirName != null) {
                        CreateDirDialog.dirName = CreateDirDialog.dirName
                                .trim();
                    }

                    // Each failed check shows a message and returns with the dialog still open.
                    if (CreateDirDialog.dirName == null
                            || CreateDirDialog.dirName.equals("")) {
                        TT365.mainView.showDialog("请输入目录名！", 0, null);
                        return;
                    }

                    // Duplicate names are rejected by asking the browser about the trimmed name.
                    if (browser.containsName(dirName)) {
                        TT365.mainView.showDialog("目录名已存在，请更改目录名！", 0,
                                null);
                        return;
                    }

                    // Access byte: 1 for open access, 0 when a question and answer guard the
                    // directory.
                    int access = 0;

                    if (this.questionMode) {
                        access = 0;
                    } else {
                        access = 1;
                    }

                    if (access == 0) {
                        if (CreateDirDialog.question != null) {
                            CreateDirDialog.question = CreateDirDialog.question
                                    .trim();
                        }

                        if (CreateDirDialog.answer != null) {
                            CreateDirDialog.answer = CreateDirDialog.answer
                                    .trim();
                        }

                        if (CreateDirDialog.question == null
                                || CreateDirDialog.question.trim().equals("")) {
                            TT365.mainView.showDialog("您选了回答问题，但问题为空！", 0,
                                    null);
                            return;
                        }

                        if (CreateDirDialog.answer == null
                                || CreateDirDialog.answer.trim().equals("")) {
                            TT365.mainView.showDialog("您选了回答问题，但答案为空！", 0,
                                    null);
                            return;
                        }
                    }

                    // Command 30 payload: prefixed album owner, prefixed name, one access byte,
                    // then the prefixed question and answer only when access is 0. length starts
                    // at 1 for the access byte. For example, with a 5-byte owner and a 7-byte name,
                    // the public payload is 13 bytes.
                    DataBlock block = new DataBlock();
                    block.type = 30;

                    // browser.path goes first; length already counts the access byte.
                    byte[] pathBytes = ByteCodec
                            .encodeUtf8Prefixed(browser.path);
                    int length = 1 + pathBytes.length;

                    byte[] nameBytes = ByteCodec
                            .encodeUtf8Prefixed(CreateDirDialog.dirName);

                    length += nameBytes.length;

                    byte[] questionBytes = null;
                    byte[] answerBytes = null;

                    if (access == 0) {
                        questionBytes = ByteCodec
                                .encodeUtf8Prefixed(CreateDirDialog.question);
                        answerBytes = ByteCodec
                                .encodeUtf8Prefixed(CreateDirDialog.answer);

                        length += questionBytes.length;
                        length += answerBytes.length;
                    }

                    // The buffer is sized exactly, so k equals length after the last copy.
                    block.data = new byte[length];

                    int k = 0;
                    System.arraycopy(pathBytes, 0, block.data, k,
                            pathBytes.length);
                    k += pathBytes.length;

                    System.arraycopy(nameBytes, 0, block.data, k,
                            nameBytes.length);
                    k += nameBytes.length;

                    if (access != 0) {
                        block.data[k] = 1;
                    } else {
                        block.data[k] = 0;
                    }

                    k++;

                    if (access == 0) {
                        System.arraycopy(questionBytes, 0, block.data, k,
                                questionBytes.length);
                        k += questionBytes.length;

                        System.arraycopy(answerBytes, 0, block.data, k,
                                answerBytes.length);
                        k += answerBytes.length;
                    }

                    // Shows a wait message before sending; afterwards the dialog clears the
                    // browser's createPage, redraws the browser and closes.
                    TT365.mainView.postEventWithLevel(
                            TT365.strings.lookup("Please.Wait"),
                            TT365.strings.lookup("Committing..."),
                            TT365View.waitType);

                    ChatManager.sendMessage(block);

                    this.browser.createPage = null;

                    this.browser.redraw();

                    this.close();
                    return;

                } catch (Throwable t) {
                    // Any exception during validation, encoding or sending shows its text in a
                    // failure message and leaves the dialog open.
                    TT365.mainView.showDialog("失败！原因：ex=" + t.toString(), 0, null);
                }
            }
        } else if (this.cancelButton.disabled) {

            this.cancelButton.disabled = false;

            this.cancelButton.drawToSurface();

            if (this.cancelButton.containsPoint(x, y)) {

                // Cancel drops the browser's reference to this dialog, releases its bitmaps and
                // redraws the browser.
                this.browser.createPage = null;

                this.close();

                this.browser.redraw();
            }

        }
    }

}
