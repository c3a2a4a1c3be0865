/*
 * Draws the call screen and handles its touches. Under a dark background it shows a wrapped status
 * line chosen by layoutMode, a volume bar while the mode is below 4, an accept button only in mode
 * 2 and a hang-up button in every mode. Touch-down marks the volume bar or a button as pressed;
 * touch-up ends a drag or releases the button, and releasing hang-up inside its bounds opens a
 * non-cancelable confirmation. An exception while handling a touch switches to mode 1000 and shows
 * its text.
 */
package com.tt365.call;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.VolumeBar;
import com.tt365.util.ArgbColor;
import com.tt365.util.TextWrapper;

public final class CallView extends View {
    /**
     * onDraw reads owner and touch handling reads dialog, so both must refer to the same dialog,
     * as CallDialog arranges.
     */
    final CallDialog dialog;
    public CallDialog owner = null;
    public CellView acceptButton = new CellView("接听", 0);
    public CellView hangupButton = new CellView("挂断", 0);
    /**
     * Replaced on every draw from the line height.
     */
    public int bottomBarHeight = 50;
    public String errorText = "";
    public VolumeBar volumeBar = null;
    private int minHeight;
    private int minWidth;

    public CallView(CallDialog dialog, Context context, int minHeightPx, int minWidthPx, CallDialog owner) {
        super(context);
        this.dialog = dialog;
        this.owner = owner;
        minHeight = minHeightPx;
        this.minWidth = minWidthPx;
        setMinimumHeight(minHeightPx);
        setMinimumWidth(minWidthPx);
        volumeBar = new VolumeBar(0);
        volumeBar.bgColor = new ArgbColor(32, 32, 32);
        volumeBar.textColor = new ArgbColor(255, 255, 255);
        volumeBar.accentColor = new ArgbColor(0, 255, 255);
    }

    public static void onHangupConfirmed() {}

    /**
     * With cancel and outside-touch dismissal off, the dialog stays until OK or Cancel is chosen;
     * button labels go through TT365.strings.lookup.
     */
    public final void confirmHangup() {
        AlertDialog confirmDialog = new AlertDialog.Builder(TT365.instance).setTitle(TT365.strings.lookup("Info.")).setMessage("您确定要挂断电话吗？").setPositiveButton(TT365.strings.lookup("OK"), new HangupOkListener(this)).setNegativeButton(TT365.strings.lookup("Cancel"), new HangupCancelListener(this)).create();
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        int index = 0;
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Paint paint = ChatLayout.getSizePaint();
        paint.setARGB(255, 32, 32, 32);
        canvas.drawRect(0.0F, 0.0F, width, height, paint);
        // With lineHeight 20 each button is 60 by 30, the bottom bar 110 tall and the gap 40; a
        // 480-pixel canvas gives startX = (480 - 40 - 120 - 40) / 2 = 140.
        int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
        int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        bottomBarHeight = ChatLayout.lineHeight * 4 + buttonHeight;
        int columnCount = TT365.getColumnCount();
        int gap = ChatLayout.lineHeight * 2;
        int startX = (width - ChatLayout.lineHeight * 2 - buttonWidth * 2 - gap) / 2;
        // Narrow screens: spread the two buttons evenly instead
        if (startX < 0) {
            // The margin is split in thirds and the gap matches it; a still-negative value is
            // clamped to 0 by leftX.
            startX = (width - columnCount * 2 - buttonWidth * 2) / 3;
            gap = startX;
        }
        int leftX = startX < 0 ? 0 : startX;
        // Centers the buttons in the bottom bar: with height 400 and the numbers above, the top is
        // 400 - 110 + 40 = 330.
        int buttonTop = height - bottomBarHeight + (bottomBarHeight - buttonHeight) / 2;
        int acceptX = leftX + columnCount;
        acceptButton.setBounds(acceptX, buttonTop, buttonWidth, buttonHeight);
        hangupButton.setBounds(acceptX + (gap + buttonWidth), buttonTop, buttonWidth, buttonHeight);
        String text = "";
        if (owner.layoutMode == 1) {
            text = "等待对方接听...";
        } else if (owner.layoutMode == 2) {
            text = new StringBuilder(String.valueOf(dialog.peerName)).append("正在呼叫...").toString();
        } else if (owner.layoutMode == 3) {
            text = "准备中...";
        } else if (owner.layoutMode == 4) {
            text = "通话中...";
        } else if (owner.layoutMode == 5) {
            text = "已挂断！";
        } else if (owner.layoutMode == 1000) {
            text = "出错！原因：" + errorText + "。";
        }
        // A null wrap becomes an empty array, so no text is drawn and the block height is 0.
        String[] lines = TextWrapper.wrapText(text, width - ChatLayout.lineHeight * 2, paint);
        if (lines == null) {
            lines = new String[0];
        }
        // Centers the text block above the buttons; the volume bar is then centered in the space
        // above the text.
        int textY = (hangupButton.top - ChatLayout.lineHeight * lines.length) / 2;
        if (owner.layoutMode < 4) {
            int barHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
            int barTop = (textY - barHeight) / 2;
            volumeBar.setBounds(columnCount, barTop, width - columnCount * 2, barHeight);
            volumeBar.draw(canvas);
        }
        paint.setARGB(255, 255, 255, 0);
        for (; index < lines.length; index++) {
            if (lines.length == 1) {
                // A single line is centered by the full text's width, which equals that line;
                // several lines start at x = 5.
                canvas.drawText(lines[index], (width - (int) paint.measureText(text)) / 2, ChatLayout.ascent + textY, paint);
            } else {
                canvas.drawText(lines[index], 5.0F, ChatLayout.ascent + textY, paint);
            }
            textY += ChatLayout.lineHeight;
        }
        if (owner.layoutMode == 2) {
            acceptButton.draw(canvas);
        }
        hangupButton.draw(canvas);
        super.onDraw(canvas);
    }

    /**
     * Same back-key handling as CallDialog, for when the view itself gets the key.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            try {
                confirmHangup();
                return false;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Raw pixel counts carry zero mode bits, which MeasureSpec reads as UNSPECIFIED, so the
        // default measurement takes the minimum sizes set in the constructor.
        super.onMeasure(minWidth, minHeight);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                // Action 0 is touch-down; only the first match among volume bar, accept button and
                // hang-up button is marked.
                case 0:
                    if (dialog.layoutMode < 4 && volumeBar.bounds.containsPoint(x, y)) {
                        volumeBar.enabled = false;
                        volumeBar.onDrag(x);
                        invalidate();
                        break;
                    } else if (dialog.layoutMode == 2 && this.acceptButton.containsPoint(x, y)) {
                        this.acceptButton.disabled = true;
                        invalidate();
                        break;
                    } else if (hangupButton.containsPoint(x, y)) {
                        hangupButton.disabled = true;
                        invalidate();
                        break;
                    }
                    break;
                // Action 1 is touch-up: a drag ends first; otherwise a pressed accept button is
                // only released, and a pressed hang-up button opens the confirmation if the finger
                // is still inside it.
                case 1:
                    if (dialog.layoutMode < 4 && volumeBar.dragging) {
                        volumeBar.endDrag();
                        invalidate();
                        break;
                    } else if (dialog.layoutMode == 2 && this.acceptButton.disabled) {
                        this.acceptButton.disabled = false;
                        this.acceptButton.containsPoint(x, y);
                        invalidate();
                        break;
                    } else if (hangupButton.disabled) {
                        try {
                            hangupButton.disabled = false;
                            CallListener listener = TT365View.callListener;
                            if (hangupButton.containsPoint(x, y)) {
                                confirmHangup();
                            }
                            invalidate();
                        } catch (Throwable ignore) {
                        }
                        hangupButton.containsPoint(x, y);
                        break;
                    }
                    break;
            }
        } catch (Throwable ex) {
            // The mode 1000 status line shows this text on the next draw.
            ex.printStackTrace();
            errorText = ex.toString();
            owner.layoutMode = 1000;
            invalidate();
        }
        return true;
    }
}
