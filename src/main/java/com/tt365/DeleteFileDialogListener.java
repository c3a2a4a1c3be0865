/*
 * Deletes a nearby entry after confirmation. The "<id>-<name>" spec is parsed, nearbyDir/<id>.txt
 * is deleted, and the name is removed from ChatListView when the friend store has a chatListPanel.
 * Errors from the deletion are swallowed, and isReady2 always runs at the end.
 */
package com.tt365;

import android.content.DialogInterface;

import com.tt365.net.ChatListView;

import java.io.File;

final class DeleteFileDialogListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   private final String spec;

   DeleteFileDialogListener(TT365 owner, String spec) {
      this.owner = owner;
      this.spec = spec;
   }

   public final void onClick(DialogInterface dialog, int which) {
	   dialog.dismiss();
	   
	   String name = "";
		long id = 0;
		// spec has the form "<id>-<name>"
		int p = this.spec.indexOf("-");
		// With no '-' in the spec, the name stays empty and the id stays 0, so 0.txt is the file
		// checked.
		if(p!=-1){
			String str0 = this.spec.substring(0,p);
			name = this.spec.substring(p+1);
			try{
				id = Long.parseLong(str0);
			}catch(Throwable t){}
		}

	   try{
	        File file = new File(TT365.nearbyDir, id + ".txt");
	        if(file.exists()) {
	            file.delete();
	         }
	         
	        if (TT365.friendStore != null && TT365.friendStore.chatListPanel != null) {
	            ChatListView.removeContact(name);
	         }
		}catch(Throwable t){}
	   
	  TT365.mainView.isReady2();
   }
}
