/*
 * Dialog whose content is a ColorPickerView sized from the display metrics. It keeps the initial
 * color, title and listener for that view. The back key confirms the picker rather than closing
 * the dialog.
 */
package com.tt365;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;

public final class ColorPickerDialog extends Dialog {
  private final String tag = "ColorPicker";
  public Context context = null;
  public String title = null;
  public int initialColor = 0;
  public OnColorSelectedListener listener = null;
  public ColorPickerView picker = null;

  public ColorPickerDialog(Context context, int initialColor, String title, OnColorSelectedListener listener) {
    super(context);
    this.context = context;
    this.listener = listener;
    this.initialColor = initialColor;
    this.title = title;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
    this.requestWindowFeature(1);
    DisplayMetrics disp = new DisplayMetrics();
    Display display = this.getWindow().getWindowManager().getDefaultDisplay();
    display.getMetrics(disp);
    int screenWidth = disp.widthPixels;
    int screenHeight = disp.heightPixels;
    float density = disp.density;
    int densityDPI = disp.densityDpi;
    // Leaves two line heights of horizontal and three of vertical margin; the view's constructor
    // takes height before width.
    int width = screenWidth - ChatLayout.lineHeight * 2;
    int height = screenHeight - ChatLayout.lineHeight * 3;
    this.picker = new ColorPickerView(this, this.context, height, width);
    this.setContentView(this.picker);
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // Key code 4 is KEYCODE_BACK. Returning true for every key consumes them all, so no key
    // reaches the default dismiss handling.
    if (keyCode == 4) {
      try {
        this.picker.confirm();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    return true;
  }
}
