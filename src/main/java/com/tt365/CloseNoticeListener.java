package com.tt365;

import android.content.DialogInterface;

final class CloseNoticeListener implements DialogInterface.OnClickListener {
  final TT365View view;

  CloseNoticeListener(TT365View view) {
    this.view = view;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Closes the notice and drops the shared alertDialog reference.
    dialog.dismiss();
    TT365View.alertDialog = null;
  }
}
