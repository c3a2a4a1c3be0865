/*
 * Consumes the back key for its dialog by returning true, so the dialog's own back handling does
 * not run; other keys fall through.
 */
package com.tt365.board2;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener
  implements DialogInterface.OnKeyListener
{
  final GameFrame owner;
  
  BackKeyListener(GameFrame owner)
  {
    this.owner = owner;
  }
  
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    return keyCode == KeyEvent.KEYCODE_BACK;
  }
}
