/*
 * Returning true for keyCode 4 (KEYCODE_BACK) stops back from dismissing the dialog; every other
 * key returns false and is handled normally.
 */
package com.tt365.app;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
   final WaLeiView seat;

   BackKeyListener(WaLeiView seat) {
      this.seat = seat;
   }

   // Swallows the back key.
   @Override
   public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      return keyCode == 4;
   }
}
