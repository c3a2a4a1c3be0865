/*
 * Cell that draws a fixed start label, not the constructor's text, using colors chosen by two
 * flags. When not enabled it shows dark gray with white text; with disabled set it shows black
 * with white text; otherwise white with black text. A black outline is always drawn, and the touch
 * area extends beyond the cell on every side.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class StartButton extends CellView {

    public StartButton(String text) {
        super(text, 0);

    }

    @Override
    public void drawContent(Canvas canvas, boolean pressed) {

        Paint sizePaint = BaseView.getPaintBelow1();
        if (!this.enabled) {
            sizePaint.setARGB(255, 64, 64, 64);
        } else if (this.disabled) {
            sizePaint.setARGB(255, 0, 0, 0);
        } else {
            sizePaint.setARGB(255, 255, 255, 255);
        }
        canvas.drawRect(this.left, this.top, this.left + this.width, this.top + this.height, sizePaint);

        // Text is black only on the white background; in every other state it is white.
        if (this.enabled && !this.disabled) {
            sizePaint.setARGB(255, 0, 0, 0);
        } else {
            sizePaint.setARGB(255, 255, 255, 255);
        }

        String text = "开始";
        float w = sizePaint.measureText(text);
        // The label is centred horizontally by its measured width and vertically by the smaller
        // font's line height.
        canvas.drawText(text, left + (int) (width - w) / 2, top + (height - BaseView.lineHeightBelow1) / 2 + BaseView.ascentBelow1, sizePaint);

        sizePaint.setARGB(255, 0, 0, 0);
        sizePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(this.left, this.top, this.left + this.width, this.top + this.height, sizePaint);
        sizePaint.setStyle(Paint.Style.FILL);

    }

    @Override
    public boolean containsPoint(int x, int y) {
        // Hit margin example: lineHeight 20 and lineHeightBelow1 16 give 2 + 10 = 12 px added on
        // each side.
        int off = (BaseView.lineHeight - BaseView.lineHeightBelow1) / 2 + BaseView.lineHeight / 2;
        return x >= this.left - off && x < this.left + this.width + off && y >= this.top - off && y < this.top + this.height + off;
    }


}
