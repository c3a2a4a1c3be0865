/*
 * Breaks text into display lines for a pixel width, measuring with the given Paint; empty text
 * gives an empty array, and so does null text, whose failure is caught.
 */
package com.tt365.util;

import android.graphics.Paint;

import java.util.ArrayList;

public final class TextWrapper
{
  /** Splits text into lines at line breaks and where a line would exceed the given width. */
  public static String[] wrapText(String text, int width, Paint paint)
  {
    String[] lines = new String[0];
    try
    {
      ArrayList<String> list = new ArrayList<>();
      // f is the width of the text before the current line start i, measured from the start of the
      // text, so f1 - f is the width of the run from i to just before k.
      float f = 0.0F;
      char[] chars = text.toCharArray();
      int i = 0;
      for (int k = 0; k < chars.length; k++)
      {
        // A newline ends the line and is not kept; two newlines in a row add an empty line.
        if (chars[k] == '\n')
        {
          if (k <= i)
          {
            list.add("");
          }
          else
          {
            String str = text.substring(i, k);
            if (str != null)
              list.add(str);
          }
          i = k + 1;
          f = paint.measureText(chars, 0, i);
        }
        else
        {
          float f1 = paint.measureText(chars, 0, k);
          if (!(f1 - f <= width))
          {
            if (k <= i + 1)
            {
              list.add("");
            }
            else
            {
              String str = text.substring(i, k);
              if (str != null)
                list.add(str);
            }
            i = k;
            f = f1;
          }
          // The last character, checked after any break, closes the final line; an empty remainder
          // is dropped, and a trailing newline adds no extra line.
          if (k == chars.length - 1)
          {
            String str = text.substring(i);
            if ((str != null) && (!str.equals("")))
              list.add(str);
            break;
          }
        }
      }
      int size = list.size();
      lines = new String[size];
      for (int k = 0; k < size; k++)
        lines[k] = list.get(k);
      return lines;
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
    return lines;
  }
}
