/*
 * Button listener whose only effect is to dismiss the dialog that was clicked.
 */
package com.tt365.board2;

import android.content.DialogInterface;

final class DismissListener
  implements DialogInterface.OnClickListener
{
  final GameFrame owner;
  
  DismissListener(GameFrame owner)
  {
    this.owner = owner;
  }
  
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
