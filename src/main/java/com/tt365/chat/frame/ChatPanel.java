/*
 * Runs a panel that splits its bounds into an editor area and a bottom bar, where the user sets
 * two burn delays and then sends or cancels. setBounds triggers layoutButtons, which places the
 * two buttons and gives the editor the area above the bar. drawContent paints the editor, the bar
 * and two rows, each with a seconds chip and an arrow icon, and records their positions in the
 * static labelBounds and in burnIcons; later touches are hit-tested against these positions. A
 * pointer-down only marks a button or icon as pressed, and the matching pointer-up performs the
 * action: Send calls host.sendPictures and then closes, Cancel closes, and an icon opens the
 * seconds picker. The delays change either through a picker selection in onItemClick or through
 * typed digits, which applyInput polls from tick and onPointerDown.
 */
package com.tt365.chat.frame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ArrowButton;
import com.tt365.CellView;
import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.InputIds;
import com.tt365.TT365;
import com.tt365.Tickable;
import com.tt365.TreeNode;

import com.tt365.util.ArgbColor;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

/**
 * Panel with an editor area above a bottom bar that holds two burn-after-reading
 * delay fields (each with a picker button) and "Send" / "Cancel" buttons.
 */
public final class ChatPanel implements Tickable, ItemClickListener, PanelHost {
    /** Burn delays in seconds: before the message is opened, and after it is opened. */
    public static int leftSeconds = 30, rightSeconds = 10;
    /**
     * Static and shared by every instance: each constructor replaces both entries, and drawContent
     * rewrites them on every paint, so hit-testing the chips uses the rectangles from the most
     * recent draw.
     */
    public static HitBox[] labelBounds = new HitBox[2];
    /**
     * Target for typed digits in applyInput: 0 writes leftSeconds, and any other value, including
     * the initial -1, writes rightSeconds.
     */
    public static int editIndex = -1;

    public int mode = 0;
    /** Parent frame. */
    public ChatFrame host = null;
    public ChatHistory session = null;
    public java.io.File cacheFile = null;
    /** Panel bounds. */
    public Frame bounds = new Frame();
    /**
     * Placeholder until layoutButtons recomputes it; the editor height and the picker limits are
     * both taken as bounds.height minus this value.
     */
    public int barHeight = 50;
    /** The editor component. */
    public ChatInputEditor keypad = null;
    /**
     * Set by setBounds; drawContent re-runs layoutButtons while it is still true.
     */
    public boolean layoutDirty = true;
    public boolean pressed = false;
    /**
     * Their bounds are assigned only in drawContent, so pointer hit tests use where they were last
     * drawn.
     */
    public ArrowButton[] burnIcons = new ArrowButton[2];
    /** Which burn-delay field opened the picker (0 or 1). */
    public int pendingSlot = -1;
    /**
     * The disabled flag of each button doubles as its pressed state between pointer-down and
     * pointer-up.
     */
    public CellView sendButton = new CellView("发送", 0);
    public CellView cancelButton = new CellView("取消", 0);
    /**
     * Its dragging flag serves as the "picker is open" state throughout this class.
     */
    public ScrollableList picker = null;
    /**
     * Set when a pointer-down closes the picker, so that the move and up events of the same
     * gesture are ignored.
     */
    public boolean suppressed = false;
    public boolean released = false;

    public ChatPanel(ChatFrame host, ChatHistory session, java.io.File cacheFile, int W) {
        this.host = host;
        this.session = session;
        this.cacheFile = cacheFile;
        mode = 0;
        
        keypad = new ChatInputEditor(0, this, 0);
        // Creates both the static chip hit boxes and the two downward arrow icons.
        for (int i = 0; i < labelBounds.length; i++) {
            labelBounds[i] = new HitBox();
            burnIcons[i] = new ArrowButton(ArrowButton.DIR_DOWN, 0);
        }
        
        // This is the receiver of picker selections via onItemClick; the picker starts closed.
        picker = new ScrollableList(1, ChatLayout.lineHeight, 0);
        picker.listener = this;
        picker.dragging = false;
    }
    
    /**
     * Compute geometry for the bottom bar buttons (and inner keypad bounds).
     *
     * <p>If the panel is wide enough to fit buttons side-by-side, they are
     * laid out horizontally; otherwise vertically.
     */
    private void layoutButtons() {
        layoutDirty = false;
        // Buttons are 2.5 line heights wide and 1.5 high; with lineHeight 20 that is 50×30.
        final int btnWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
        final int btnHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        
        // Side-by-side only when the panel is wider than 18 small line heights, e.g. more than 360
        // with lineHeightBelow1 20.
        if (bounds.width > ChatLayout.lineHeightBelow1 * 18) { // Horizontal layout
            // Bar height is 3.5 small line heights, e.g. 70; with btnHeight 30 the buttons sit y0
            // = (70-30)/2 = 20 below the bar top.
            barHeight = ChatLayout.lineHeightBelow1 * 2 + ChatLayout.lineHeightBelow1 * 3 / 2;
            final int y0 = (barHeight - btnHeight) / 2;
            // Cancel is rightmost, with a quarter-line margin. With left 0, width 400 and
            // lineHeight 20 it starts at 400-5-50 = 345, and Send goes half a line further left at
            // 345-(10+50) = 285.
            int x0 = bounds.left + bounds.width - ChatLayout.lineHeight / 4 - btnWidth;
            cancelButton.setBounds(x0, bounds.top + bounds.height - barHeight + y0, btnWidth, btnHeight);
            x0 -= (ChatLayout.lineHeight / 2 + btnWidth);
            sendButton.setBounds(x0, bounds.top + bounds.height - barHeight + y0, btnWidth, btnHeight);
        } else { // Vertical layout
            // Stacked layout: with btnHeight 30 and lineHeight 20 the bar is 60+30 = 90, leaving
            // three gaps of (90-60)/3 = 10; Send sits above Cancel.
            barHeight = btnHeight * 2 + ChatLayout.lineHeight * 3 / 2;
            final int gap = (barHeight - 2 * btnHeight) / 3;
            final int x0 = bounds.left + bounds.width - ChatLayout.lineHeight / 4 - btnWidth;
            final int y0 = bounds.top + bounds.height - barHeight + gap;
            sendButton.setBounds(x0, y0, btnWidth, btnHeight);
            cancelButton.setBounds(x0, y0 + btnHeight + gap, btnWidth, btnHeight);
        }
        // The editor takes everything above the bar.
        keypad.setBounds(bounds.left, bounds.top, bounds.width, bounds.height - barHeight);
    }

    /**
     * Lock the surface over the panel bounds and call {@link #drawContent(Canvas)},
     * unless the surface view has to be restarted first.
     */
    private void redraw() {
        Canvas canvas = null;

        try {
            // Paints only when a surface exists and the host reports ready.
            if (TT365.surfaceView != null && host.isReady()) {
                // While the frame counter is below both limits, or the surface stage is below 3,
                // this calls isReady2 on the surface view instead of locking a canvas.
                if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames
                        && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
                    TT365.surfaceView.isReady2();
                } else if (TT365.surfaceView.stage < 3) {
                    TT365.surfaceView.isReady2();
                } else {
                    boolean locked = false;

                    try {
                        // Locks only the panel rectangle; drawContent then widens the clip itself.
                        canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, (bounds.left + bounds.width), (bounds.top + bounds.height)));

                        if (canvas != null) {
                            // The flag is set before drawContent runs, so the canvas is still
                            // unlocked and posted if drawing throws.
                            locked = true;
                            drawContent(canvas);
                        }
                    } catch (Throwable un) {
                    }

                    if (locked) {
                        try {
                            TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                        } catch (Throwable un) {
                        }
                    }
                }
            }
        } catch (Throwable un) {
        }
    }

    /** Open the seconds picker starting at {@code centerX}, with its bottom at {@code y}. */
    private void showPicker(int centerX, int y) {
        int i;
        // Labels are built once and reused by later openings.
        if (picker.labels == null || picker.labels.length <= 0) {
            picker.labels = new String[60]; // 5..300 in 5-second steps
            for (i = 0; i < picker.labels.length; i++) {
                picker.labels[i] = "" + (5 + i * 5);
            }
        }
        int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        picker.setRowHeight(rowHeight);
        // Unclamped height covers every row plus 5; with lineHeight 20 that is 40*60+5 = 2405.
        int height = rowHeight * picker.labels.length + 5;
        // Width is at least 90 and is widened to the widest label plus two line heights.
        int width = 90;

        Paint paint = ChatLayout.getPaintBelow1();

        for (i = 0; i < picker.labels.length; i++) {
            int X = (int) paint.measureText(picker.labels[i]) + ChatLayout.lineHeight * 2;

            if (width < X) {
                width = X;
            }
        }

        // The x passed in becomes the picker's left edge, and the y passed in becomes its bottom
        // edge.
        int x = centerX;
        y = y - height;

        // Pulled back so the right edge stays on screen; if the picker is wider than the screen,
        // the next check leaves x at 0.
        if (x + width > ChatLayout.screenWidth) {
            x = (ChatLayout.screenWidth - width);
        }

        if (x < 0) {
            x = 0;
        }

        // Height is capped at the editor area; e.g. bounds.height 800 with barHeight 70 caps 2405
        // at 730.
        if (height > (bounds.height - barHeight)) {
            height = (bounds.height - barHeight);
        }

        // Keeps the bottom above the bar and the top inside the panel. With top 0 the caller
        // passes y = 729; 729-730 = -1, the bottom test passes, and the top check raises y to 0.
        if (y + height > (bounds.top + bounds.height - barHeight)) {
            y = (bounds.top + bounds.height - barHeight - height);
        }

        if (y < bounds.top) {
            y = bounds.top;
        }

        picker.setBounds(x, y, width, height);
        // Only marks the picker open; the callers then call picker.redraw.
        picker.dragging = true;
    }

    /** Apply any newly entered digits to the selected burn slot. @return true if there was input to handle. */
    private static boolean applyInput() {
        boolean flag = false;
        // Acts only when typed input is waiting.
        if (TT365.inputCount > 0) {
            int n = -1;
            try {
                // An unparsable text leaves n at -1, which is then rejected as invalid.
                n = Integer.parseInt(TT365.inputField.getText().toString());
            } catch (Throwable un) {
            }
            // Clears the keyboard callback and posts "N" whether or not the number is valid.
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE", "N");
            // Zero, negative and unparsable input shows the dialog and leaves both delays
            // unchanged.
            if (n <= 0) {
                TT365.mainView.showDialog(
                        "输入数字无效！必须是大于0的整数。", 0, null);
            } else {
                if (editIndex == 0) {
                    leftSeconds = n;
                } else {
                    rightSeconds = n;
                }

            }
            // Returns true even for rejected input, so callers still repaint.
            flag = true;
        }
        return flag;
    }

    /** Tear down and return to the chat frame. */
    private void close() {
        // dispose runs first, so burnPanel and released are already cleared when the host
        // refreshes.
        dispose();
        host.refreshLayout();
        TT365.mainView.stage = 0;
        TT365.mainView.isReady2();
    }    

    /** @inheritDoc */
    @Override
    public final byte getMode() { return 0; }
    /**
     * Delegates to the host instead of returning this panel's own editor.
     */
    @Override
    public final ChatInputEditor getChatScreen() { return host.getChatScreen(); }
    /**
     * Reports the editor area, excluding the bottom bar, not the full panel bounds.
     */
    @Override
    public final Frame getBounds() { return keypad.bounds; }
    @Override
    public final TreeNode getChatInfo() { return host.getChatInfo(); }
    @Override
    public final FileSavePanel getSettings() { return host.getSettings(); }
    @Override
    public final int getType() { return 0; }
    @Override
    public final void refresh() { host.refresh(); }
    @Override
    public final boolean isBusy() { return false; }

    /** @inheritDoc */
    @Override
    public final FrameCursor findUser(long id) { return host.findUser(id); }
    /**
     * Resets suppressed at the start of each gesture and first applies pending typed digits, so
     * the repaint shows them.
     */
    public final void onPointerDown(int x, int y) {
        pressed = true;
        suppressed = false;
        TT365.touchStarted = true;

        // Pauses the main view when the surface reports playback in progress.
        if (TT365.surfaceView.playing) {
            TT365.mainView.pause2();
        }

        if (applyInput()) {
            redraw();
        }

        // While the picker is open, no other control receives the touch: a touch inside goes to
        // the picker, and a touch outside closes it and suppresses the rest of the gesture.
        if (picker.dragging) {
            if (picker.contains(x, y)) {
                picker.onTouchDown(x, y);
            } else {
                picker.dragging = false;
                redraw();
                suppressed = true;
            }
        } else if (sendButton.containsPoint(x, y)) {
            // Only highlights the button; the action waits for onPointerUp.
            sendButton.disabled = true;
            sendButton.drawToSurface();
        } else if (cancelButton.containsPoint(x, y)) {
            cancelButton.disabled = true;
            cancelButton.drawToSurface();
        } else if (labelBounds[0].contains(x, y)) {
            // A chip tap selects the slot, registers this panel as the keyboard callback and posts
            // a "Y" event carrying InputIds.timeLimit; applyInput later consumes the result.
            editIndex = 0;
            TT365.keyboardCallback = this;
            TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.timeLimit);
            TT365.mainView.release();
        } else if (labelBounds[1].contains(x, y)) {
            editIndex = 1;
            TT365.keyboardCallback = this;
            TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.timeLimit);
            TT365.mainView.release();
        } else {
            // The icon target is grown by a quarter of a small line on each side; with
            // lineHeightBelow1 20, a 30×30 icon becomes a 40×40 target.
            if (x >= burnIcons[0].left - ChatLayout.lineHeightBelow1 / 4 && x < burnIcons[0].left + burnIcons[0].width + ChatLayout.lineHeightBelow1 / 4 && y >= burnIcons[0].top - ChatLayout.lineHeightBelow1 / 4 && y < burnIcons[0].top + burnIcons[0].height + ChatLayout.lineHeightBelow1 / 4) {
                burnIcons[0].pressed = true;
                burnIcons[0].drawToSurface();
            } else if (x >= burnIcons[1].left - ChatLayout.lineHeightBelow1 / 4 && x < burnIcons[1].left + burnIcons[1].width + ChatLayout.lineHeightBelow1 / 4 && y >= burnIcons[1].top - ChatLayout.lineHeightBelow1 / 4 && y < burnIcons[1].top + burnIcons[1].height + ChatLayout.lineHeightBelow1 / 4) {
                burnIcons[1].pressed = true;
                burnIcons[1].drawToSurface();
            } else if (keypad.bounds.containsPoint(x, y)) {
                keypad.onTouchDown(x, y);
            }
        }
    }
    public final void setBounds(int x, int y, int width, int height) {
        // Relayout happens only on an actual change, and layoutButtons clears layoutDirty right
        // away.
        if (bounds.left != x || bounds.top != y || bounds.width != width || bounds.height != height) {
            bounds.left = x;
            bounds.top = y;
            bounds.width = width;
            bounds.height = height;
            layoutDirty = true;
            layoutButtons();
        }
    }

    /** @inheritDoc */
    @Override
    public final void onItemClick(int x, String label, Object sender) {
        // Selections from any sender other than the picker are ignored.
        if (sender == picker) {
            // selected index (0..59) mapped to seconds (5..300)
            int seconds = 5 + x * 5;
            // pendingSlot 0 writes leftSeconds; any other value writes rightSeconds.
            if (pendingSlot == 0) {
                leftSeconds = seconds;
            } else {
                rightSeconds = seconds;
            }
            picker.dragging = false;
            redraw();
        }
    }

    /** Full repaint into {@code canvas}. */
    public final void drawContent(Canvas canvas) {
        try {
            // Covers the case where no layout has run since the last bounds change.
            if (layoutDirty) {
                layoutButtons();
            }

            // REPLACE with the full screen widens the clip past the dirty rect locked in redraw, so
            // drawing is not limited to the panel bounds.
            canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            final String label1 = "对方";
            final String label2 = "对方打开后";
            Paint p = ChatLayout.getPaintBelow1();
            // The editor is drawn first, so the bar and its controls paint over it.
            keypad.draw(canvas);
            p.setARGB(255, 0, 132, 132);
            canvas.drawRect(bounds.left, bounds.top + bounds.height - barHeight, bounds.left + bounds.width, bounds.top + bounds.height, p);
            // Splits the leftover bar height into three gaps around two text rows; e.g. (70-40)/3
            // = 10, or (90-40)/3 = 16 in the stacked layout.
            int rowGap = (barHeight - ChatLayout.lineHeightBelow1 * 2) / 3;

            // Clamped when the bar is shorter than two text rows.
            if (rowGap < 0) {
                rowGap = 0;
            }

            // Row 0: "对方" + [seconds] + ">"
            int y = bounds.top + bounds.height - barHeight + rowGap;
            int labelX = bounds.left + ChatLayout.lineHeightBelow1 / 5;
            p.setARGB(255, 0, 0, 0);
            // Text is drawn at its baseline, which is the row top plus the ascent.
            canvas.drawText(label1, labelX, ChatLayout.ascentBelow1 + y, p);
            int chip0Left = labelX + (int) p.measureText(label1) + ChatLayout.lineHeightBelow1 / 4;
            // Records the chip's rectangle for onPointerDown: it starts a fifth of a line above
            // the row and is 1.4 lines tall.
            labelBounds[0].left = chip0Left;
            labelBounds[0].width = ChatLayout.lineHeightBelow1 * 2;
            labelBounds[0].top = y - ChatLayout.lineHeightBelow1 / 5;
            labelBounds[0].height = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 * 2 / 5;
            p.setARGB(255, 255, 255, 255);
            canvas.drawRect(labelBounds[0].left, labelBounds[0].top, labelBounds[0].left + labelBounds[0].width, labelBounds[0].top + labelBounds[0].height, p);
            // Created once per paint and reused for the number in the second row.
            final ArgbColor activeColor = new ArgbColor(ArgbColor.PALETTE_27, true);
            p.setColor(activeColor.getArgb());
            // Centers the number inside the chip horizontally.
            canvas.drawText("" + leftSeconds, labelBounds[0].left + (int) (labelBounds[0].width - p.measureText("" + leftSeconds)) / 2, labelBounds[0].top + ChatLayout.lineHeightBelow1 / 5 + ChatLayout.ascentBelow1, p);
            int iconLeft = labelBounds[0].width + ChatLayout.lineHeightBelow1 / 4 + chip0Left;
            burnIcons[0].arrowWidth = ChatLayout.lineHeightBelow1;
            burnIcons[0].arrowHeight = burnIcons[0].arrowWidth * 2 / 3;
            burnIcons[0].backgroundColor = new ArgbColor(0, 132, 132);
            burnIcons[0].arrowColor = new ArgbColor(0, 0, 0);
            // The icon is a 1.5-line square starting a quarter line above the row, and its bounds
            // are what the pointer handlers test.
            burnIcons[0].setBounds(iconLeft, y - ChatLayout.lineHeightBelow1 / 4, ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2, ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2);
            burnIcons[0].drawButton(canvas);
            int label0Left = iconLeft + (burnIcons[0].width + ChatLayout.lineHeightBelow1 / 4);
            p.setARGB(255, 0, 0, 0);
            canvas.drawText("秒不打开就焚毁", label0Left, ChatLayout.ascentBelow1 + y, p);

            // Row 1: "对方打开后" + [seconds] + ">"
            y += ChatLayout.lineHeightBelow1 + rowGap;
            labelX = bounds.left + ChatLayout.lineHeightBelow1 / 5;
            canvas.drawText(label2, labelX, ChatLayout.ascentBelow1 + y, p);
            chip0Left = labelX + (int) p.measureText(label2) + ChatLayout.lineHeightBelow1 / 4;
            labelBounds[1].left = chip0Left;
            labelBounds[1].width = ChatLayout.lineHeightBelow1 * 2;
            labelBounds[1].top = y - ChatLayout.lineHeightBelow1 / 5;
            labelBounds[1].height = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 * 2 / 5;
            p.setARGB(255, 255, 255, 255);
            canvas.drawRect(labelBounds[1].left, labelBounds[1].top, labelBounds[1].left + labelBounds[1].width, labelBounds[1].top + labelBounds[1].height, p);
            p.setColor(activeColor.getArgb());
            canvas.drawText("" + rightSeconds, labelBounds[1].left + (int) (labelBounds[1].width - p.measureText("" + rightSeconds)) / 2, labelBounds[1].top + ChatLayout.lineHeightBelow1 / 5 + ChatLayout.ascentBelow1, p);
            int iconLeft1 = labelBounds[1].width + ChatLayout.lineHeightBelow1 / 4 + chip0Left;
            burnIcons[1].arrowWidth = ChatLayout.lineHeightBelow1;
            burnIcons[1].arrowHeight = burnIcons[1].arrowWidth * 2 / 3;
            burnIcons[1].backgroundColor = new ArgbColor(0, 132, 132);
            burnIcons[1].arrowColor = new ArgbColor(0, 0, 0);
            burnIcons[1].setBounds(iconLeft1, y - ChatLayout.lineHeightBelow1 / 4, ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2, ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2);
            burnIcons[1].drawButton(canvas);
            int label1Left = iconLeft1 + (burnIcons[1].width + ChatLayout.lineHeightBelow1 / 4);
            p.setARGB(255, 0, 0, 0);
            canvas.drawText("秒就焚毁", label1Left, ChatLayout.ascentBelow1 + y, p);

            // The buttons are drawn last, over the bar.
            sendButton.draw(canvas);
            cancelButton.draw(canvas);
        } catch (Throwable er) {
            // Errors are printed and not rethrown.
            er.printStackTrace();
        }
    }
    @Override
    public final void drawSprite(ScrollableList sender, int tag, int x, int y, int size, boolean outer) {
        host.drawSprite(sender, tag, x, y, size, outer);
    }

    @Override
    public final void setSettings(FileSavePanel settings) { host.setSettings(settings); }

    /** @inheritDoc */
    @Override
    public final void setMode(short modeFlag) {}
    @Override
    public final void tick() {
        // Applies typed digits as they arrive, even without a touch, and then calls isReady2 on
        // the main view.
        if (applyInput()) {
            TT365.mainView.isReady2();
        }
    }

    /** Release the editor and detach from the parent frame. */
    public final void dispose() {
        // The released guard makes repeated calls harmless, so the editor is destroyed only once.
        // Clearing host.burnPanel and setting released both make isReady return false from then
        // on.
        if (!released) {
            released = true;
            host.burnPanel = null;
            keypad.close();
        }
    }
    public final void onPointerMove(int x, int y) {
        if (!suppressed) {
            // Drags go to the picker only while it is open and being touched; otherwise they go to
            // the editor while its touch is active.
            if (picker.dragging && picker.touching) {
                picker.onDrag(x, y);
            } else if (keypad.touchActive) {
                keypad.onTouchMove(x, y);
            }
        }
    }
    public final void onPointerUp(int x, int y) {
        pressed = false;
        if (!suppressed) {
            if (picker.dragging && picker.touching) {
                picker.onRelease(x, y);
            } else if (sendButton.disabled) {
                sendButton.disabled = false;
                sendButton.drawToSurface();
                if (sendButton.containsPoint(x, y)) {
                    // sendPictures runs before close, while host.burnPanel still points at this
                    // panel.
                    host.sendPictures();
                    close();
                }
            } else if (cancelButton.disabled) {
                cancelButton.disabled = false;
                cancelButton.drawToSurface();
                if (cancelButton.containsPoint(x, y)) {
                    close();
                }
            } else {
                // An icon opens the picker only if the release is inside the same enlarged target
                // used on pointer-down.
                if (burnIcons[0].pressed) {
                    burnIcons[0].pressed = false;
                    burnIcons[0].drawToSurface();
                    if (x >= burnIcons[0].left - ChatLayout.lineHeightBelow1 / 4 && x < burnIcons[0].left + burnIcons[0].width + ChatLayout.lineHeightBelow1 / 4 && y >= burnIcons[0].top - ChatLayout.lineHeightBelow1 / 4 && y < burnIcons[0].top + burnIcons[0].height + ChatLayout.lineHeightBelow1 / 4) {
                        pendingSlot = 0;
                        // Asks for the picker's bottom one pixel above the bar, horizontally at
                        // the icon's center.
                        showPicker(burnIcons[0].left + burnIcons[0].width / 2, bounds.top + bounds.height - barHeight - 1);
                        picker.redraw();
                    }
                } else if (burnIcons[1].pressed) {
                    burnIcons[1].pressed = false;
                    burnIcons[1].drawToSurface();
                    if (x >= burnIcons[1].left - ChatLayout.lineHeightBelow1 / 4 && x < burnIcons[1].left + burnIcons[1].width + ChatLayout.lineHeightBelow1 / 4 && y >= burnIcons[1].top - ChatLayout.lineHeightBelow1 / 4 && y < burnIcons[1].top + burnIcons[1].height + ChatLayout.lineHeightBelow1 / 4) {
                        pendingSlot = 1;
                        showPicker(burnIcons[1].left + burnIcons[1].width / 2, bounds.top + bounds.height - barHeight - 1);
                        picker.redraw();
                    }
                } else if (keypad.touchActive) {
                    keypad.onTouchUp(x, y);
                }
            }
        }
    }

    /** @inheritDoc */
    @Override
    public final boolean isReady() {
        // All three checks are needed: either a cleared burnPanel or a set released flag makes the
        // panel report not ready.
        return host.isReady() && host.burnPanel != null && !released;
    }
    @Override
    public final Frame getController() {
        return host.getController();
    }
}
