/*
 * On click, removes the message that matches the stored text through TT365.removeMessage, then
 * dismisses the dialog.
 */
package com.tt365;

import android.content.DialogInterface;

final class TextActionListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   private final String text;

   TextActionListener(TT365 owner, String text) {
      this.owner = owner;
      this.text = text;
   }

   public final void onClick(DialogInterface dialog, int which) {
      TT365.removeMessage(this.text);
      dialog.dismiss();
   }
}
