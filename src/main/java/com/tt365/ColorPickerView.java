/*
 * Draws a hue ring, a filled preview circle inside it and a black-to-color-to-white bar below it,
 * with OK and cancel buttons on top, and turns touches into an ARGB color. Touching the ring picks
 * a hue by its angle, dragging on the bar shades the color toward black or white, and a press on
 * the preview confirms only if the finger lifts inside it. onDraw and onTouchEvent share one
 * center and the flags set on touch-down. A confirmed color goes to the dialog's listener before
 * the dialog is dismissed.
 */
package com.tt365;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public final class ColorPickerView extends View {
    final ColorPickerDialog dialog;

    private Paint ringPaint = null;
    private int    viewHeight;
    private int    viewWidth;
    private float  ringRadius;
    /**
     * The first and last stops are both red, so the hue wraps without a seam.
     */
    private final  int[] hueColors;

    private Paint indicatorPaint = null;
    private float indicatorRadius;
    private Paint borderPaint = null;
    private Paint gradientPaint = null;
    private Shader gradientShader = null;
    /**
     * The middle stop is refreshed from the preview only while a hue is being picked, so bar drags
     * shade against a fixed base.
     */
    private final  int[] shadeColors;
    private float  barLeft;
    private float  barTop;
    private float  barRight;
    private float  barBottom;
    /**
     * These are set on touch-down: showIndicator for a ring press, isDragging for a bar press,
     * isConfirming for a preview press; isHovering marks a preview press whose finger has since
     * left it.
     */
    private boolean showIndicator = true;
    private boolean isDragging;
    private boolean isConfirming;
    private boolean isHovering;

    public CellView okButton = new CellView("确定", 0);
    public CellView cancelButton = new CellView("取消", 0);
    public int buttonHeight = 50;

    /**
     * Rounded linear blend of one channel: a=0, b=255, t=0.5 gives 128.
     */
    private static int lerpChannel(int a, int b, float t) {
        return Math.round((b - a) * t) + a;
    }

    public ColorPickerView(ColorPickerDialog dialog, Context context, int height, int width) {
        super(context);
        this.dialog = dialog;
        this.viewHeight = height;
        this.viewWidth = width;
        setMinimumHeight(height);
        setMinimumWidth(width);

        // 色环
        hueColors = new int[]{ Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED };
        SweepGradient hueSweep = new SweepGradient(0, 0, hueColors, null);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(hueSweep);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(50);
        // This is the radius of the stroke's middle line; for width 600 it is 300*0.7-25 = 185, so
        // the 50-pixel band spans 160 to 210.
        ringRadius = (width / 2 * 0.7f - ringPaint.getStrokeWidth() * 0.5f);

        // 色圈
        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(dialog.initialColor);
        indicatorPaint.setStrokeWidth(5);
        // In the same example this is (185-25)*0.7 = 112.
        indicatorRadius = (ringRadius - ringPaint.getStrokeWidth() / 2) * 0.7f;

        // 渐变条
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.parseColor("#72A1D1"));
        borderPaint.setStrokeWidth(4);

        shadeColors = new int[] { Color.BLACK, indicatorPaint.getColor(), Color.WHITE };
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setStrokeWidth(5);

        // In centered coordinates the bar spans the ring's full outer width, -210 to 210 in the
        // example, sits just below the ring and is 50 pixels tall.
        barLeft = -ringRadius - ringPaint.getStrokeWidth() * 0.5f;
        barTop  = ringRadius + ringPaint.getStrokeWidth() * 0.5f + borderPaint.getStrokeMiter() * 0.5f + 15;
        barRight  = ringRadius + ringPaint.getStrokeWidth() * 0.5f;
        barBottom = barTop + 50;

        // With lineHeight 20 and width 600, each button is 60 by 30 in a 70-high strip: OK at x
        // 220, cancel at 320, both at y 20, centered with a 40-pixel gap. The local buttonHeight
        // shadows the field.
        int buttonWidth  = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
        int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        this.buttonHeight = ChatLayout.lineHeight * 2 + buttonHeight;
        int buttonX  = (this.viewWidth - ((buttonWidth * 2) + ChatLayout.lineHeight * 2)) / 2;
        int buttonY = (this.buttonHeight - buttonHeight) / 2;
        okButton.setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
        buttonX = buttonX + (ChatLayout.lineHeight * 2 + buttonWidth);
        cancelButton.setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
    }

    protected @Override void onDraw(Canvas canvas) {
        int viewWidth  = canvas.getWidth();
        int viewHeight = canvas.getHeight();

        // The buttons are drawn before the translate, so they use the view coordinates that
        // onTouchEvent tests.
        Paint paint = ChatLayout.getPaintBelow1();
        paint.setARGB(255, 96, 96, 96);
        canvas.drawRect(0, 0, this.viewWidth, this.viewHeight, paint);

        okButton.draw(canvas);
        cancelButton.draw(canvas);
        // Moves the origin to the picker's center, 10 pixels above the middle.
        canvas.translate(this.viewWidth / 2, this.viewHeight /2 - 10);
        canvas.drawCircle(0, 0, indicatorRadius, indicatorPaint);
        // Draws an outline one stroke width outside the preview, opaque while confirming and faint
        // while hovering. The color is restored afterward because setAlpha changes it, and both
        // the fill and the result read it.
        if (isConfirming || isHovering) {
            int c = indicatorPaint.getColor();
            indicatorPaint.setStyle(Paint.Style.STROKE);
            if (isConfirming) {
                indicatorPaint.setAlpha(0xFF);
            } else if (isHovering) {
                indicatorPaint.setAlpha(0x90);
            }
            canvas.drawCircle(0, 0, indicatorRadius + indicatorPaint.getStrokeWidth(), indicatorPaint);
            indicatorPaint.setStyle(Paint.Style.FILL);
            indicatorPaint.setColor(c);
        }

        canvas.drawOval(new RectF(-ringRadius, -ringRadius, ringRadius, ringRadius), ringPaint);
        if (showIndicator) {
            shadeColors[1] = indicatorPaint.getColor();
        }
        gradientShader = new LinearGradient(barLeft, 0, barRight, 0, shadeColors, null, Shader.TileMode.MIRROR);
        gradientPaint.setShader(gradientShader);
        canvas.drawRect(barLeft, barTop, barRight, barBottom, gradientPaint);
        // The borders sit half a stroke outside the bar and run a stroke past each end, so the
        // corners close.
        float w = (borderPaint.getStrokeWidth() / 2);
        canvas.drawLine(barLeft - w, barTop - w * 2, barLeft - w, barBottom + w * 2, borderPaint); // 左
        canvas.drawLine(barLeft - w * 2, barTop - w, barRight + w * 2, barTop - w, borderPaint);   // 上
        canvas.drawLine(barRight + w, barTop - w * 2, barRight + w, barBottom + w * 2, borderPaint);// 右
        canvas.drawLine(barLeft - w * 2, barBottom + w, barRight + w * 2, barBottom + w, borderPaint); // 下

        canvas.translate(0, 0);

        super.onDraw(canvas);
    }

    protected @Override void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The plain sizes carry no mode bits, so View treats them as unspecified and reports the
        // minimums set in the constructor.
        super.onMeasure(viewWidth, viewHeight);
    }

    /**
     * Delivers the color only when a preview press is still confirming, confirm is true and a
     * listener exists. Every call clears all touch flags and redraws, so the next gesture starts
     * fresh.
     */
    private void dismissWithResult(boolean confirm) {
        if (isConfirming && confirm && dialog.listener != null) {
            dialog.listener.onColorSelected(indicatorPaint.getColor());
            dialog.dismiss();
            TT365View.colorPicker = null;
            TT365View.activateCurrentPanel();
            TT365.mainView.isReady2();
        }
        if (showIndicator) {
            showIndicator = false;
        }
        if (isDragging) {
            isDragging = false;
        }
        if (isConfirming) {
            isConfirming = false;
        }
        if (isHovering) {
            isHovering = false;
        }
        invalidate();
    }

    /**
     * isConfirming is set first so that the check in dismissWithResult passes.
     */
    public void confirm() {
        this.isConfirming = true;
        dismissWithResult(true);
    }

    /**
     * Back confirms the current color, and every key is reported as handled.
     */
    public @Override boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                confirm();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Offsets are measured from onDraw's center; the +10 undoes its -10.
        float offsetX = event.getX() - viewWidth / 2;
        float offsetY = event.getY() - (viewHeight / 2) + 10;

        float outRadius = ringRadius + ringPaint.getStrokeWidth() / 2;
        float innerRadius = ringRadius - ringPaint.getStrokeWidth() / 2;

        // Math.PI cancels on both sides, so each test compares squared distance with squared
        // radius.
        boolean huePanel = (Math.PI * (offsetX * offsetX + offsetY * offsetY)) < Math.PI * outRadius * outRadius &&
                (Math.PI * (offsetX * offsetX + offsetY * offsetY)) > Math.PI * innerRadius * innerRadius;

        boolean indicatorPanel = (Math.PI * (offsetX * offsetX + offsetY * offsetY)) < Math.PI * indicatorRadius * indicatorRadius;

        boolean satPanel = (offsetX <= barRight && offsetX >= barLeft) && (offsetY <= barBottom && offsetY >= barTop);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (okButton.containsPoint(x, y)) {
                    okButton.disabled = true;
                    invalidate();
                    break;
                } else if (cancelButton.containsPoint(x, y)) {
                    cancelButton.disabled = true;
                    invalidate();
                    break;
                } else {
                    // The mode comes from where the press landed and holds for the whole gesture.
                    showIndicator = huePanel;
                    isDragging = satPanel;
                    isConfirming = indicatorPanel;
                }
                // a press outside the buttons is handled like a move as well
            case MotionEvent.ACTION_MOVE:
                if (showIndicator && huePanel) {
                    // atan2 gives -π..π with y pointing down; dividing by 2π and wrapping
                    // negatives gives 0..1 in the sweep's direction. A point straight below center
                    // gives π/2, so unit is 0.25, halfway from magenta to blue.
                    float angle = (float) Math.atan2(offsetY,offsetX);
                    float unit = (float) (angle / (2 * Math.PI));
                    if (unit < 0) {
                        unit += 1;
                    }
                    indicatorPaint.setColor(calculateColor(hueColors, unit));
                }
                else if (isDragging && satPanel) {
                    // The left half blends black to the base color and the right half blends the
                    // base to white, since barLeft is -barRight; offset -105 with barRight 210
                    // gives p 0.5.
                    float offset = offsetX;
                    int a,r,g,b,c0,c1;
                    float p;
                    if (offset < 0) {
                        c0 = shadeColors[0];
                        c1 = shadeColors[1];
                        p = (offset + barRight) / (barRight - 0);
                    } else {
                        c0 = shadeColors[1];
                        c1 = shadeColors[2];
                        p = (offset - 0) / (barRight - 0);
                    }
                    a = lerpChannel(Color.alpha(c0), Color.alpha(c1), p);
                    r = lerpChannel(Color.red(c0), Color.red(c1), p);
                    g = lerpChannel(Color.green(c0), Color.green(c1), p);
                    b = lerpChannel(Color.blue(c0), Color.blue(c1), p);
                    indicatorPaint.setColor(Color.argb(a, r, g, b));
                }

                // A preview press confirms while the finger is inside the preview and hovers while
                // it is outside.
                if (isConfirming && indicatorPanel || isHovering && indicatorPanel) {
                    isConfirming = true;
                    isHovering = false;
                } else if (isConfirming || isHovering) {
                    isConfirming = false;
                    isHovering = true;
                } else {
                    isConfirming = false;
                    isHovering = false;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A button fires only if the finger lifts on the button it pressed; cancel closes
                // the dialog without calling the listener.
                if (okButton.disabled) {
                    okButton.disabled = false;
                    invalidate();
                    if (okButton.containsPoint(x, y)) {
                        confirm();
                    }
                } else if (cancelButton.disabled) {
                    cancelButton.disabled = false;
                    invalidate();
                    if (cancelButton.containsPoint(x, y)) {
                        dialog.dismiss();
                        TT365View.colorPicker = null;
                        TT365View.activateCurrentPanel();
                        TT365.mainView.isReady2();
                    }
                } else {
                   // The color is delivered only for a preview press lifted inside the preview.
                   dismissWithResult(indicatorPanel);
                }
                break;
        }
        return true;
    }

    /**
     * Clamping keeps i+1 in range; with 7 stops, unit 0.25 gives p 1.5, the midpoint of segment 1.
     */
    private int calculateColor(int[] colors, float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }
        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;
        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a  = lerpChannel(Color.alpha(c0), Color.alpha(c1), p);
        int r  = lerpChannel(Color.red(c0), Color.red(c1), p);
        int g  = lerpChannel(Color.green(c0), Color.green(c1), p);
        int b  = lerpChannel(Color.blue(c0), Color.blue(c1), p);
        return Color.argb(a, r, g, b);
    }
}
