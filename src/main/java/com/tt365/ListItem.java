/*
 * A tab-shaped list entry. The constructor builds a 12-vertex outline once, sized from the label
 * width and TT365.tabHeight. draw renders that outline at (left, top), with a fill that depends on
 * focus, a darker border, a centred label, an optional blue subtitle, and a full-width underline
 * when the item is focused. contains hit-tests roughly the same box. The label uses the ChatLayout
 * paint at lowIndex2 and the subtitle the one just below it, so both must exist before an item is
 * built.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.tt365.util.ArgbColor;

public final class ListItem {
    public LayoutPanel panel = null;
    public String label = "";
    public String subtitle = "";
    public int left = 0;
    public int top = 0;
    public int textWidth = 0;
    /**
     * Vertex offsets relative to left and top. Moving the item only changes left and top and never
     * requires rebuilding these arrays.
     */
    public int[] xs = new int[0];
    public int[] ys = new int[0];
    /**
     * The constructor sets both fields to 4. draw uses its own local lineHeight, not this field.
     */
    public int padding = 4;
    public int lineHeight = 4;
    public int state = 0;
    public byte flag = 0;

    public ListItem(LayoutPanel panel, String string) {
        super();
        this.panel = panel;
        this.label = string;
        Paint paint;
        Paint subPaint;
        paint = ChatLayout.paints[ChatLayout.lowIndex2];
        subPaint = ChatLayout.paints[ChatLayout.lowIndex2 - 1];
        // calc item width
        textWidth = (int) paint.measureText(string);
        int subTextWidth = (int) subPaint.measureText("10-0-0-0");
        if (textWidth < subTextWidth) textWidth = subTextWidth;
        // item polygon size
        padding = 4;
        lineHeight = 4;
        // On screens at least 600 pixels tall, the bottom corners sit 2 pixels above the tab
        // bottom instead of 1, and the flat top sits 2 pixels down.
        int p0 = 1;
        int p2 = 1;
        if (ChatLayout.screenHeight >= 600) {
            p0 = 2;
            p2 = 2;
        }
        int top = 0 + (TT365.tabHeight - p2);
        int top2 = 0 + (TT365.tabHeight - 4);
        int top3 = 0 + (TT365.tabHeight - 5);
        // This local left, which hides the field, is the x offset of the outline's right end. With
        // padding 4 and textWidth 60 it is 8 + 28 + 60 + 8 = 104, so the xs run 8, 11, 12, 17, 19,
        // 22, 90, 93, 95, 100, 101, 104.
        int left = 0 + (padding * 2 + 28 + textWidth + 8);
        int right = left + 0;
        int left2 = left - 3;
        int right2 = left - 4;
        int left9 = left - 9;
        int left11 = left - 11;
        int left14 = left - 14;
        xs = new int[12];
        ys = new int[12];
        xs[0] = 8;
        ys[0] = top;
        xs[1] = 11;
        ys[1] = top2;
        xs[2] = 12;
        ys[2] = top3;
        xs[3] = 17;
        ys[3] = (0 + 5);
        xs[4] = 19;
        ys[4] = (0 + 4);
        xs[5] = 22;
        ys[5] = (0 + p2);
        xs[6] = left14;
        ys[6] = (0 + p0);
        xs[7] = left11;
        ys[7] = (0 + 4);
        xs[8] = left9;
        ys[8] = (0 + 5);
        xs[9] = right2;
        ys[9] = top3;
        xs[10] = left2;
        ys[10] = top2;
        xs[11] = right;
        ys[11] = top;
    }

    public final void draw(Canvas canvas, boolean isFocused) {
        Paint paint = null;
        Paint subPaint = null;
        int lineHeight = 0;
        int ascent = 0;
        int subAscent = 0;
        paint = ChatLayout.paints[ChatLayout.lowIndex2];
        lineHeight = ChatLayout.lineHeights[ChatLayout.lowIndex2];
        ascent = ChatLayout.ascents[ChatLayout.lowIndex2];
        ArgbColor cr = new ArgbColor(ArgbColor.PALETTE_3, true);
        ArgbColor cr2;
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        // The path starts at vertex 0, visits every vertex (the first lineTo repeats vertex 0),
        // and returns to vertex 0 to close the shape.
        path.moveTo((left + xs[0]), (top + ys[0]));
        int n = xs.length;
        for (int i = 0; i < n; i++) {
            path.lineTo((left + xs[i]), (top + ys[i]));
        }
        path.lineTo((left + xs[0]), (top + ys[0]));
        // The focused fill uses PALETTE_2 and the unfocused fill PALETTE_3. The border always uses
        // PALETTE_3 darkened.
        cr2 = new ArgbColor(ArgbColor.PALETTE_2, true);
        if (isFocused) paint.setColor(cr2.getArgb());
        else paint.setColor(cr.getArgb());
        canvas.drawPath(path, paint);
        paint.setColor(cr.darken().getArgb());
        // This loop strokes the right slope (8-9, 9-10, 10-11). The next loop strokes the left
        // slope (0-1 through 4-5), and the three calls below stroke the top (5-6, 6-7, 7-8). The
        // bottom edge from 11 back to 0 is not stroked.
        for (int i = 10; i > 7; i--) {
            canvas.drawLine(
                    (left + xs[i])
                    , (top + ys[i])
                    , (left + xs[i + 1])
                    , (top + ys[i + 1])
                    , paint
            );
        }
        for (int j = 0; j < 5; j++) {
            canvas.drawLine(
                    (left + xs[j])
                    , (top + ys[j])
                    , (left + xs[j + 1])
                    , (top + ys[j + 1])
                    , paint
            );
        }
        canvas.drawLine(
                (left + xs[5])
                , (top + ys[5])
                , (left + xs[6])
                , (top + ys[6])
                , paint
        );
        canvas.drawLine(
                (left + xs[6])
                , (top + ys[6])
                , (left + xs[7])
                , (top + ys[7])
                , paint
        );
        canvas.drawLine(
                (left + xs[7])
                , (top + ys[7])
                , (left + xs[8])
                , (top + ys[8])
                , paint
        );
        // Sets the shared label paint to black for the text.
        paint.setARGB(255, 0, 0, 0);
        if (!subtitle.equals("")) {
            subPaint = ChatLayout.paints[ChatLayout.lowIndex2 - 1];
            subAscent = ChatLayout.ascents[ChatLayout.lowIndex2 - 1];
            // In the two-line layout, the label starts where the combined label and subtitle
            // ascents are centred in the tab, one pixel higher, and two pixels on tall screens,
            // but never above top + 3. With tabHeight 40, ascent 14 and subAscent 10:
            // (40-14-10-1)/2 - 1 = 6.
            int yy = (top + (TT365.tabHeight - ascent - subAscent - 1) / 2) - 1;
            if (ChatLayout.screenHeight >= 600) yy--;
            if (yy < (top + 3)) yy = top + 3;
            canvas.drawText(
                    label
                    , (left + xs[5] + padding + (textWidth - (int) paint.measureText(label)) / 2)
                    , (yy + ascent)
                    , paint
            );
            // The subtitle goes one pixel below the label's ascent, then moves up until it clears
            // top + tabHeight - 2. Continuing the example: 6 + 15 = 21, and 21 + 10 = 31 is no
            // more than 38, so it stays.
            yy += (ascent + 1);
            while ((yy + subAscent) > (top + TT365.tabHeight - 2))
                yy--;
            // Colours the subtitle paint blue; the paint keeps that colour after this call.
            subPaint.setARGB(255, 0, 0, 255);
            canvas.drawText(
                    subtitle
                    , (left + xs[5] + padding + (textWidth - (int) subPaint
                            .measureText(subtitle)) / 2)
                    , (yy + subAscent)
                    , subPaint
            );
        } else canvas.drawText(
                label
                , (left + xs[5] + padding + (textWidth - (int) paint.measureText(label)) / 2)
                , (top + (TT365.tabHeight - lineHeight) / 2 + ascent)
                , paint
        );

        // The underline is drawn at absolute y values tabHeight - 1, and also tabHeight - 2 on
        // tall screens, without adding top.
        if (isFocused) {
            paint.setColor(cr2.getArgb());
            canvas.drawLine(
                    0
                    , (TT365.tabHeight - 1)
                    , (ChatLayout.screenWidth - 1)
                    , (TT365.tabHeight - 1)
                    , paint
            );
            if (ChatLayout.screenHeight >= 600)
                canvas.drawLine(
                        0
                        , (TT365.tabHeight - 2)
                        , (ChatLayout.screenWidth - 1)
                        , (TT365.tabHeight - 2)
                        , paint
                );
        }
    }

    /**
     * Horizontal hits run from left + padding up to, but not including, left + textWidth + 2 *
     * xs[5]; vertical hits cover the full tab height. With textWidth 60 the right limit is left +
     * 104, the same as the outline's right vertex, because padding 4 makes 8 + 28 + 8 equal 2 *
     * 22.
     */
    public final boolean contains(int x, int y) {
        return (x >= (left + padding)
                && x < (left + textWidth + xs[5] * 2)
                && y >= top
                && y < (top + TT365.tabHeight));
    }

}
