package com.tt365;

import android.content.DialogInterface;

final class LogoutDialogListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   LogoutDialogListener(TT365 owner) {
      this.owner = owner;
   }

   public final void onClick(DialogInterface dialog, int which) {
	   dialog.dismiss();
		// The dialog is closed before the call panel dials (the user agreed to call without wifi).
		TT365.netClient.dialNumber();
   }
}
