/*
 * Calls the owner's goHome on click, without dismissing the dialog itself.
 */
package com.tt365;

import android.content.DialogInterface;

final class ShowDialogListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   ShowDialogListener(TT365 owner) {
      this.owner = owner;
   }

   public final void onClick(DialogInterface dialog, int which) {
	   this.owner.goHome();
   }
}
