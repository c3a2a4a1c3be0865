/*
 * When the dialog is clicked it is dismissed, and for request types 72, 45 and 79 a 4-byte type-49
 * packet is sent. The packet holds the request type, two bytes of encoded initialState and
 * requestSide. Other types send nothing.
 */
package com.tt365.game2;

import com.tt365.Packet;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class UndoClickListener implements android.content.DialogInterface.OnClickListener {
	
	final GameScreen game;
	
	UndoClickListener(GameScreen gameScreen){
		this.game = gameScreen;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		
		if(game.requestType == 72 || game.requestType == 45 || game.requestType == 79){
			byte[] data_initialState = ByteCodec.encodeShort(game.initialState);
			byte[] buf_packet = new byte[4];
			buf_packet[0] = game.requestType;
			System.arraycopy(data_initialState, 0, buf_packet, 1, 2);
			buf_packet[3] = game.requestSide;
			// Unlike the confirm path, this carries no requestArg and leaves the local board
			// unchanged.
			game.connection.sendPacket(new Packet((byte)49, buf_packet));
		}
	}
}
