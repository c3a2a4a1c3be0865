/*
 * Dismisses the dialog, then calls release2 on layoutStore if deleteAllPending is set and reset
 * otherwise. Any Throwable, including one from a null layoutStore, is only printed.
 */
package com.tt365;

import android.content.DialogInterface;

final class SaveDialogListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   SaveDialogListener(TT365 owner) {
      this.owner = owner;
   }

   public final void onClick(DialogInterface dialog, int which) {
	   dialog.dismiss();

		try{
			if(TT365.layoutStore.deleteAllPending){
				TT365.layoutStore.release2();
			}else{
				TT365.layoutStore.reset();
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
   }
}
