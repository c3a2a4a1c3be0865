/*
 * Carries out the confirmed request held in game.requestType. Types 73, 46 and 44 each hand off to
 * one GameScreen send method. Types 72, 45 and 79 build a type-47 packet that starts with the
 * request type, two bytes of encoded initialState and requestSide, and send it over
 * game.connection. For 72 the board then rolls back to requestArg. For 79 the board is reset and
 * the turn passes to requestSide.
 */
package com.tt365.game2;

import android.content.DialogInterface;

import com.tt365.Packet;
import com.tt365.util.ByteCodec;

/**
 * Carries out the confirmed action for the pending question in game.requestType. Any other type only
 * closes the dialog.
 */
final class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {

	final GameScreen game;
	
	ConfirmClickListener(GameScreen gameScreen){
		this.game = gameScreen;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		
		// The dialog is dismissed before any branch runs, so it closes even when the request type
		// matches nothing.
		dialog.dismiss();
		
		if(game.requestType == 73){
			game.sendUndo();
			return;
		}
		
		if(game.requestType == 46){
			game.sendHandshake();
			return;
		}
		
		if(game.requestType == 44){
			game.sendAgree();
			return;
		}

		if(game.requestType == 72){
			byte[] data_initialState = ByteCodec.encodeShort(game.initialState);
			byte[] data_holder = ByteCodec.encodeShort(game.requestArg);
			// Layout: [0] type 72, [1..2] encoded initialState, [3] requestSide, [4..5] requestArg,
			// the move index both sides go back to.
			byte[] buf_packet = new byte[data_holder.length+4];
			buf_packet[0] = 72;
			System.arraycopy(data_initialState, 0, buf_packet, 1, 2);
			buf_packet[3] = game.requestSide;
			System.arraycopy(data_holder, 0, buf_packet, 4, data_holder.length);
		    
			// If encodeShort returns two bytes, the packet is 6 bytes long.
			game.connection.sendPacket(new Packet((byte)47, buf_packet));
			
			// Rollback happens only after the packet is sent, so the local board goes to the same
			// index that was sent.
			game.rollbackTo(game.requestArg);
			return;
		}

		if(game.requestType == 45){
			byte[] data_initialState = ByteCodec.encodeShort(game.initialState);
			byte[] buf_packet = new byte[4];
		    // Same 4-byte header as type 72 but with no argument; byte 0 holds requestType itself,
		    // which is 45 here.
		    buf_packet[0] = game.requestType;
		    System.arraycopy(data_initialState, 0, buf_packet, 1, 2);
		    buf_packet[3] = game.requestSide;
		    game.connection.sendPacket(new Packet((byte)47, buf_packet));
		    return;
		}

		if(game.requestType == 79){
			byte[] data_initialState = ByteCodec.encodeShort(game.initialState);
			byte[] buf_packet = new byte[4];
		    buf_packet[0] = game.requestType;
		    System.arraycopy(data_initialState, 0, buf_packet, 1, 2);
		    buf_packet[3] = game.requestSide;
		    
		    // Same type-47 packet as the other branches, but built by setting the fields of an
		    // empty Packet.
		    Packet packet = new Packet();
			packet.type = 47;
			packet.payload = buf_packet;
			game.connection.sendPacket(packet);

			// The reset, dianStage 2 and the turn change happen only after the packet has gone
			// out.
			game.resetBoard();
			game.dianStage = 2;
			game.currentTurn = game.requestSide;
		}
	}
}
