/*
 * Dismisses the dialog and clears TT365View.alertDialog, so the shared alert reference no longer
 * points at it.
 */
package com.tt365;

import android.content.DialogInterface;

final class CancelNoticeListener implements DialogInterface.OnClickListener {
  final TT365View view;

  CancelNoticeListener(TT365View view) {
    this.view = view;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    TT365View.alertDialog = null;
  }
}
