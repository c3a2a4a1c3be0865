/*
 * Dismisses the dialog, then resets the main screen's player screen, but only when both mainScreen
 * and its playerScreen exist.
 */
package com.tt365;

import android.content.DialogInterface;

final class ClosePanelListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   ClosePanelListener(TT365 owner) {
      this.owner = owner;
   }

   public final void onClick(DialogInterface dialog, int which) {
	   dialog.dismiss();
		if(TT365View.mainScreen!=null&& TT365View.mainScreen.playerScreen!=null){
			TT365View.mainScreen.playerScreen.reset();
		}
   }
}
