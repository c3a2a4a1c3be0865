/*
 * Holds per-style font attribute tables of 35 entries each plus the list of font names, and
 * adjusts a TextStyle so its font is in that list and its text size stays within the layout's
 * spacing limits.
 */
package com.tt365.util;

import com.tt365.ChatLayout;

public final class FontTable
{
  public static int[] styleFonts = new int[35];
  public static int[] styleSizes = new int[35];
  public static int[] styleBold = new int[35];
  public static int[] styleItalic = new int[35];
  public static int[] styleUnderline = new int[35];
  public static int[] styleForeColors = new int[35];
  public static int[] styleBackColors = new int[35];
  public static int[] styleBaseSizes = new int[35];
  public static int[] styleHeights = new int[35];
  public static int[] styleAscents = new int[35];
  /**
   * Null until filled outside this class; while null, clampFont's lookup fails, the failure is
   * caught and the font is left unchanged.
   */
  public static String[] fontNames = null;
  public static int[] fontIndexes = null;

  /** Replaces an unknown font with the first one and keeps the text size within limits. */
  public static void clampFont(TextStyle style)
  {
    if (style == null)
      return;
    boolean found = false;
    try
    {
      int i = 0;
      while (i < fontNames.length)
      {
        if (fontNames[i].equals(style.fontName))
          found = true;
        i++;
      }
      if (!found)
        style.fontName = fontNames[0];
    }
    catch (Throwable ignored)
    {
    }
    try
    {
      // The effective size fontSize + textSize - ascentOffset, the same one TextStyle.applyPaint
      // uses, is clamped by changing fontSize. Example: textSize 24, ascentOffset 20 and fontSize
      // 10 give 14; with minSpacing 16, fontSize becomes 12.
      if (style.fontSize + ChatLayout.textSize - style.ascentOffset < ChatLayout.minSpacing)
        style.fontSize = (ChatLayout.minSpacing + style.ascentOffset - ChatLayout.textSize);
      if (style.fontSize + ChatLayout.textSize - style.ascentOffset > ChatLayout.maxSpacing)
        style.fontSize = (ChatLayout.maxSpacing + style.ascentOffset - ChatLayout.textSize);
    }
    catch (Throwable ignored)
    {
    }
  }
}
