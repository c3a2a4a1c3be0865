/*
 * Dismisses the dialog, then calls release2 on layoutEditor when deleteAll is set and reset
 * otherwise. Any Throwable, including one from a null layoutEditor, is only printed.
 */
package com.tt365;

import android.content.DialogInterface;

final class ToggleDialogListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   ToggleDialogListener(TT365 owner) {
      this.owner = owner;
   }

   public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try{
			if(TT365.layoutEditor.deleteAll){
				TT365.layoutEditor.release2();
			}else{
				TT365.layoutEditor.reset();
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
   }
}
