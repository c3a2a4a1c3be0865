/*
 * Dialog key listener that returns true for the Back key, consuming it so it cannot dismiss the
 * dialog; every other key is left unhandled.
 */
package com.tt365.game4;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DrawOfferBackKeyListener implements DialogInterface.OnKeyListener {

  final GameState owner;

  DrawOfferBackKeyListener(GameState o) {
    owner = o;
  }

  @Override
  public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
    return keyCode == KeyEvent.KEYCODE_BACK;

  }
}
