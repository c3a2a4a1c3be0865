package com.tt365;

import android.content.DialogInterface;

final class DismissListener
  implements DialogInterface.OnClickListener
{
  final TT365View view;

  DismissListener(TT365View view)
  {
    this.view = view;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // This only dismisses; alertDialog is left as it is.
    dialog.dismiss();
  }
}
