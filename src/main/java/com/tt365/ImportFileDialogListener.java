/*
 * Adds a contact from a confirmed "<id>-<name>" spec. It first rewrites contactDir/<id>.txt to
 * hold the encoded name. Then, if the friend store has a contactPanel, it adds either the user
 * found by SearchPage.findUser or a new PhotoInfo, and records the name and id as a recent item.
 * An empty name does nothing, and every error is swallowed.
 */
package com.tt365;

import android.content.DialogInterface;

import com.tt365.net.PhotoInfo;
import com.tt365.net.SearchPage;
import com.tt365.storage.ShowNameStore;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

final class ImportFileDialogListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   private final String spec;

   ImportFileDialogListener(TT365 owner, String spec) {
      this.owner = owner;
      this.spec = spec;
   }

   public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try{			
			String name = "";
			long id = 0;
			// spec has the form "<id>-<name>"
			int p = this.spec.indexOf("-");
			if(p!=-1){
				String str0 = this.spec.substring(0,p);
				name = this.spec.substring(p+1);
				try{
					id = Long.parseLong(str0);
				}catch(Throwable t){}
			}
			
			if(name!=null&&!name.equals("")){
				// An id of 0 skips the file write, but the contact is still added to the panel.
				if(id!=0){
					File file = new File(TT365.contactDir, id + ".txt");
					if(file.exists()){
						file.delete();
					}
					// Any existing file is deleted and recreated, so the name replaces the old
					// content instead of being appended.
					file.createNewFile();
					
					FileOutputStream fos = null;
					try{
						fos = new FileOutputStream(file);
						byte[] data = ByteCodec.encodeUtf8Prefixed(name);
						fos.write(data);
						fos.flush();
					}catch(Throwable t){
						// A failed open or write ends here, so no contact or recent item is added.
						FileUtil.syncAndClose(fos);
						return;
					}
					
					FileUtil.syncAndClose(fos);
				}
				

				// Without a contact panel, the file is written but no contact or recent item is
				// added.
				if (TT365.friendStore == null || TT365.friendStore.contactPanel == null) {
		            return;
		         }else{		        	 
		        	 PhotoInfo contact = SearchPage.findUser(name);		        	 
		        	 if(contact==null) {
		        		 // A user not found by name gets a new entry carrying the name and id,
		        		 // with its path taken from the show name of a level-1 TreeNode built from
		        		 // the same values.
		        		 contact = new PhotoInfo();		        		 
		        		 contact.name = name;
		        		 contact.photoId = id;
		        		 
		        		 TreeNode node = new TreeNode();
		        		 node.level = 1;
		        		 node.name = name;
		        		 node.id = id;
		        		 contact.path = ShowNameStore.getShowName(node);
		        	 }

		        	 TT365.friendStore.contactPanel.addContact(contact);
		        	 TT365.instance.addRecentItem(name, id);
		         }
			}
		}catch(Throwable e){
		}
   }
}
