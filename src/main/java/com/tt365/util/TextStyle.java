/*
 * Holds a text style's font name, size, flags and colours; applyPaint turns them into an
 * anti-aliased Paint and stores the integer line metrics.
 */
package com.tt365.util;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.tt365.ChatLayout;

public final class TextStyle
{
  public String fontName = "serif";
  public int fontSize = 20;
  public byte bold = 0;
  public byte italic = 0;
  public byte underline = 0;
  public ArgbColor foreColor = new ArgbColor(0, 0, 0);
  public ArgbColor backColor = new ArgbColor(255, 255, 255);
  public int ascentOffset = 20;
  public Paint paint = null;
  public int textHeight = 0;
  public int ascent = 0;
  public int descent = 0;

  public TextStyle(int ascentOffset)
  {
    this.ascentOffset = ascentOffset;
  }

  /** Builds the style's paint and stores its font metrics. */
  public static void applyPaint(TextStyle style)
  {
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTextSize(style.fontSize + ChatLayout.textSize - style.ascentOffset);
    // Style 0 is Typeface.NORMAL; bold and italic are faked on the paint instead, italic with a
    // -0.5 skew.
    paint.setTypeface(Typeface.create(style.fontName, 0));
    if (style.bold > 0)
      paint.setFakeBoldText(true);
    else
      paint.setFakeBoldText(false);
    if (style.italic > 0)
      paint.setTextSkewX(-0.5F);
    if (style.underline > 0)
      paint.setUnderlineText(true);
    else
      paint.setUnderlineText(false);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    // Example: ascent -18.4 and descent 4.7 give textHeight ceil(23.1)=24, ascent 18+1=19 and
    // descent 4.
    int i = (int)Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    int j = (int)-fontMetrics.ascent + 1;
    int k = (int)fontMetrics.descent;
    style.paint = paint;
    style.textHeight = i;
    style.ascent = j;
    style.descent = k;
  }
}
