/*
 * Returns true only for the back key, which stops that key from closing the dialog while every
 * other key is left unhandled.
 */
package com.tt365.board2;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class CancelKeyListener
  implements DialogInterface.OnKeyListener
{
  final GameFrame owner;
  
  CancelKeyListener(GameFrame owner)
  {
    this.owner = owner;
  }
  
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    return keyCode == KeyEvent.KEYCODE_BACK;
  }
}
