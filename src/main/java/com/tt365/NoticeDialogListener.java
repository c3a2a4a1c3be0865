/*
 * Closes the dialog on click and calls the main view's isReady2, whichever button was used.
 */
package com.tt365;

import android.content.DialogInterface;

final class NoticeDialogListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   NoticeDialogListener(TT365 owner) {
      this.owner = owner;
   }

   public final void onClick(DialogInterface dialog, int which) {
	   dialog.dismiss();
	   TT365.mainView.isReady2();
   }
}
