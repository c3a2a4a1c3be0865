package com.tt365;

import android.content.DialogInterface;

final class ClearNoticeListener implements DialogInterface.OnClickListener {
  final TT365View view;

  ClearNoticeListener(TT365View view) {
    this.view = view;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Dismisses the notice and clears the shared alertDialog reference.
    dialog.dismiss();
    TT365View.alertDialog = null;
  }
}
