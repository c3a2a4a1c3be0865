/*
 * Closes the shared TT365View.progressDialog and sets it to null, then redraws the view and resets
 * TT365.clickState to 0. It expects the progress dialog to be set.
 */
package com.tt365;

import android.content.DialogInterface;

final class ResetViewListener
  implements DialogInterface.OnClickListener
{
  final TT365View view;

  ResetViewListener(TT365View view)
  {
    this.view = view;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    TT365View.progressDialog.dismiss();
    TT365View.progressDialog = null;
    this.view.isReady2();
    TT365.clickState = 0;
  }
}
