/*
 * Dismisses the dialog and, only when game.dialogType is 72 or 45, hands game.connection a type-49
 * packet of the dialog type, game number and blackDifficulty; this matches the 45 branch of
 * ActionDispatchListener except for the packet type.
 */
package com.tt365.chess3;

import android.content.DialogInterface;

import com.tt365.Packet;
import com.tt365.util.ByteCodec;

final class ActionSendListener implements DialogInterface.OnClickListener {
	final ChessGame game;

	ActionSendListener(ChessGame game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) { 
	    dialog.dismiss();
	     if (game.dialogType == 72 || game.dialogType == 45) {
			byte[] byte8 = ByteCodec.encodeUnsignedShort(game.gameNumber);  
			byte[] byteArr = new byte[1 + byte8.length + 1]; 
			int AP = 0; 
			byteArr[AP] = game.dialogType;
			AP += 1;
			System.arraycopy(byte8, 0, byteArr, AP, byte8.length);  
			AP += byte8.length;
			byteArr[AP] = game.blackDifficulty;             
			AP ++;
			game.connection.onPacket(new Packet((byte) 49, byteArr));

		}
	     
	}
}
