/*
 * Sends a relay frame of kind 110 for a confirmed "<id>-<name>" spec. The payload is the name from
 * ByteCodec.encodeUtf8Prefixed followed by the id as an encoded long. Errors are swallowed.
 */
package com.tt365;

import android.content.DialogInterface;

import com.tt365.net.ChatManager;
import com.tt365.net.Frame;
import com.tt365.util.ByteCodec;

final class SendPacketDialogListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   private final String spec;

   SendPacketDialogListener(TT365 owner, String spec) {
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
			// "7-abc" gives name "abc" and id 7. An unparsable id is still sent as 0, and a spec
			// with no '-' sends an empty name.
			if(p!=-1){
				String str0 = this.spec.substring(0,p);
				name = this.spec.substring(p+1);
				try{
					id = Long.parseLong(str0);
				}catch(Throwable t){}
			}
		
			Frame frame6E = new Frame();
			frame6E.kind = 110;
			byte[] data = ByteCodec.encodeUtf8Prefixed(name);
		    byte[] idd = ByteCodec.encodeLong(id);
		         
		    frame6E.data = new byte[data.length +  idd.length];      
		    System.arraycopy(data, 0, frame6E.data, 0, data.length);
		    System.arraycopy(idd, 0, frame6E.data, 0 + data.length, idd.length);
		         
		    ChatManager.sendRelayMessage(frame6E);

		}catch(Throwable e){
		}
   }
}
