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

		// A label starting with "WC_Exit" opens the ask dialog; any other label reloads the
		// categories.
		if(label.startsWith("WC_Exit")){
			TT365View.plazaScreen.showAskDialog();
		}else{
			TT365View.plazaScreen.reloadCategories();
		}
		
   }
}
