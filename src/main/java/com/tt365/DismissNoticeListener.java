package com.tt365;

import android.content.DialogInterface;

final class DismissNoticeListener implements DialogInterface.OnClickListener {
  final TT365View view;

  DismissNoticeListener(TT365View view) {
    this.view = view;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Dismisses the notice and resets the shared alertDialog reference to null.
    dialog.dismiss();
    TT365View.alertDialog = null;
  }
}
