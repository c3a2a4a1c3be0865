/*
 * Handles a dialog button click: it dismisses the dialog, clears game.alertDialog, resets the
 * clocks, hands game.connection a type-47 packet holding 70, the game number and moveMode, and
 * only then restarts the game.
 */
package com.tt365.chess3;

import android.content.DialogInterface;

import com.tt365.Packet;
import com.tt365.util.ByteCodec;

final class AckDialogListener implements DialogInterface.OnClickListener {
	final ChessGame game;

	AckDialogListener(ChessGame game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		game.alertDialog = null;
		game.initClocks();
		
		byte[] byte8 = ByteCodec.encodeUnsignedShort(game.gameNumber);
		byte[] byteArr = new byte[1 + byte8.length + 1]; 
		int AP = 0;
		byteArr[AP] = 70;
		AP += 1;

		System.arraycopy(byte8, 0, byteArr, AP, byte8.length);   
		AP += byte8.length;
	
		byteArr[AP] = game.moveMode;
		AP ++;     

		game.connection.onPacket(new Packet((byte) 47, byteArr));
		
		game.restart(true);

	}
}
