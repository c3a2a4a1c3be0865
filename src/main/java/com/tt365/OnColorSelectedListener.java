/*
 * Receives the ARGB color that ColorPickerView confirms, through the dialog's listener.
 */
package com.tt365;

public interface OnColorSelectedListener {
    void onColorSelected(int color);
}
