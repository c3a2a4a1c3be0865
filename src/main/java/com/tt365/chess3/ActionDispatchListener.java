/*
 * Acts on a dialog button according to game.dialogType. Types 73, 46 and 44 each call one send
 * method on the game, while 72 and 45 build a type-47 packet for game.connection from the dialog
 * type, game number and blackDifficulty. Any other type only closes the dialog.
 */
package com.tt365.chess3;

import android.content.DialogInterface;

import com.tt365.Packet;
import com.tt365.util.ByteCodec;

final class ActionDispatchListener implements DialogInterface.OnClickListener {
	final ChessGame game;

	ActionDispatchListener(ChessGame game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {   
		dialog.dismiss(); 
		if (game.dialogType == 73) {
		    game.sendUndoRequest();
	     } else if (game.dialogType == 46) {
	         game.sendDrawAck();
	     } else if (game.dialogType == 44) {
	         game.sendTakeback();
	     } else if (game.dialogType == 72) {
            // For 72 the packet also ends with dialogSeq, and after the packet has been handed
            // over the local game jumps to that step with gotoStep.
            byte[] byte8 = ByteCodec.encodeUnsignedShort(game.gameNumber);
            byte[] byte16=ByteCodec.encodeShort(game.dialogSeq);
            byte[] byteArr = new byte[1 + byte8.length + 1 + byte16.length]; 
            int AP = 0;
            byteArr[AP] = game.dialogType;
            AP += 1;
            System.arraycopy(byte8, 0, byteArr, AP, byte8.length); 
            AP += byte8.length;
            byteArr[AP] = game.blackDifficulty;
            AP ++;
            System.arraycopy(byte16, 0, byteArr, AP, byte16.length);
    
            game.connection.onPacket(new Packet((byte) 47, byteArr));
            game.gotoStep(game.dialogSeq);
        } else if (game.dialogType == 45) {
            // Same layout as the 72 branch, without the trailing step number.
            byte[] byte8 = ByteCodec.encodeUnsignedShort(game.gameNumber);
            byte[] byteArr = new byte[1 + byte8.length + 1]; 
            int AP = 0;
            byteArr[AP] = game.dialogType;
            AP += 1;
            System.arraycopy(byte8, 0, byteArr, AP, byte8.length); 
            AP += byte8.length;
            byteArr[AP] = game.blackDifficulty;
            AP ++;
            game.connection.onPacket(new Packet((byte) 47, byteArr)); 
	    }
	}
}
