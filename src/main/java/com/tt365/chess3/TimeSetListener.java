/*
 * Dismisses the dialog, clears game.alertDialog, calls sendStatus and tells the player to set the
 * time, then hands game.connection a type-49 packet holding 70, the game number and moveMode; the
 * payload matches AckDialogListener's, without the clock reset or restart.
 */
package com.tt365.chess3;

import android.content.DialogInterface;

import com.tt365.Packet;
import com.tt365.TT365;

import com.tt365.util.ByteCodec;

final class TimeSetListener implements DialogInterface.OnClickListener { 	
	final ChessGame game;

	TimeSetListener(ChessGame game) {
		this.game=game;
    }
	      
    @Override
    public final void onClick(DialogInterface dialog, int which) { 
    	dialog.dismiss();
    	game.alertDialog = null; 

        game.sendStatus();
        TT365.mainView.showDialog("那么，请你设置时间！", 0, null); 
        
		byte[] byte8 = ByteCodec.encodeUnsignedShort(game.gameNumber);
		byte[] byte16 = new byte[1 + byte8.length + 1]; 
		int AP = 0;
		
		byte16[AP] = 70;
		AP += 1;
		System.arraycopy(byte8, 0, byte16, AP, byte8.length); 
		AP += byte8.length;
		
		byte16[AP] = game.moveMode;  
		AP += 1;
			
        game.connection.onPacket(new Packet((byte) 49, byte16));

    }
}
