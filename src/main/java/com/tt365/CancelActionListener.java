/*
 * Acts on the negative button of the shared ask dialog, keyed on askDialogId. For ACTION_PICK with
 * a pending action it opens wifi settings, and for SHOW_HELP it resets the main menu. RETRY_TASK
 * clears the ids itself and, when forceLogin is set, re-parses the connection info while ignoring
 * any error. Every other id only dismisses, and DELETE_PAGE also drops pendingHistoryPage.
 */
package com.tt365;

import android.content.DialogInterface;

final class CancelActionListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   CancelActionListener(TT365 owner) {
      this.owner = owner;
   }

   public final void onClick(DialogInterface dialog, int which) {
         if (TT365.askDialogId == DialogType.ACTION_PICK) {
            dialog.dismiss();
            if(TT365.instance.pendingAction > 0) {
            	this.owner.openWifiSettings();
            }
               
            TT365.instance.pendingAction = 0;
         } else if (TT365.askDialogId == DialogType.SHOW_HELP) {
            dialog.dismiss();
            MainMenuScreen.reset();
         } else if (TT365.askDialogId == DialogType.RETRY_TASK) {
            dialog.dismiss();
            TT365.askDialogId = 0;
            TT365.instance.pendingAction = 0;
            if(TT365.forceLogin){
            	try{
            		TT365.parseConnectionInfo();
            	}catch(Throwable t) {}
            }
         } else {
            dialog.dismiss();
            if (TT365.askDialogId == DialogType.DELETE_PAGE) {
               TT365.pendingHistoryPage = null;
            }
         }
		
		// RETRY_TASK has already cleared both values inside its branch; every other branch has
		// them cleared here.
		if(TT365.askDialogId != DialogType.RETRY_TASK) {
			TT365.askDialogId = 0;
			TT365.instance.pendingAction = 0;
		}
   }
}
