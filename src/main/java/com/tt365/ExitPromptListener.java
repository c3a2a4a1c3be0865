package com.tt365;

import android.content.DialogInterface;

final class ExitPromptListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   private final String label;

   ExitPromptListener(TT365 owner, String label) {
      this.owner = owner;
      this.label = label;
   }

   public final void onClick(DialogInterface dialog, int which) {
	   dialog.dismiss();

		// A label starting with "WC_Exit" opens the ask dialog, "WC_DEL" deletes the file the file
		// manager asked about; any other label ("WC_Left") logs the current user out.
		if(label.startsWith("WC_Exit")){
			TT365View.plazaScreen.showAskDialog();
		}else if(label.startsWith("WC_DEL")){
			TT365View.mainScreen.playerScreen.reset();
		}else{
			TT365View.plazaScreen.logoutCurrentUser();
		}
		
   }
}
