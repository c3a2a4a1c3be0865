/*
 * Reads the four time-control fields of the dialog, applies them with the player's direction to
 * the local game, and sends the same five values to game.connection as a type-70 packet, then
 * posts a wait-for-opponent notice.
 */
package com.tt365.chess3;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.tt365.Packet;
import com.tt365.R;
import com.tt365.TT365;

import com.tt365.util.ByteCodec;

final class TimeParamsListener implements DialogInterface.OnClickListener {	
	private final View dialogView;
	final ChessGame game;

	TimeParamsListener(ChessGame game, View dialogView) {
		this.game=game;
		this.dialogView = dialogView;
    }
		      
    @Override
    public final void onClick(DialogInterface dialog, int which) { 
    	dialog.dismiss();
    	game.alertDialog = null; 
    	
		String[] txt = new String[4];
		short[] timeSs = new short[5];
		EditText btn1 = (EditText) dialogView.findViewById(R.id.time1_tx);
		EditText btn2 = (EditText) dialogView.findViewById(R.id.moveN1_tx);
		EditText btn3 = (EditText) dialogView.findViewById(R.id.time2_tx);
		EditText btn4 = (EditText) dialogView.findViewById(R.id.moveN2_tx);
		
		txt[0] = btn1.getText().toString();
		txt[1] = btn2.getText().toString();
		txt[2] = btn3.getText().toString();
		txt[3] = btn4.getText().toString();
		
		// Each field is trimmed and parsed as a short; blank text, non-numbers or values outside
		// -32768..32767 fall back to 10, so "abc" and "40000" both become 10.
		for (int i = 0; i < 4; i++) { 
			txt[i] = txt[i].trim();					
			try {
				timeSs[i] = Short.parseShort(txt[i]);
			} catch (Throwable dex) {
				timeSs[i] = 10;
			}
		}
		
		timeSs[4] = game.myDirection;

		game.setTimes(timeSs);
		byte[] byte8 = ByteCodec.encodeUnsignedShort(game.gameNumber);
		// Twelve bytes fit the game number plus five shorts only when each encodes to two bytes.
		byte[] byte22 = new byte[12];
		int AP = 0;
		System.arraycopy(byte8, 0, byte22, AP, byte8.length);
		AP += byte8.length;

		for (int i = 0; i < timeSs.length; i++) {
			byte[] byte2 = ByteCodec.encodeShort(timeSs[i]);
			System.arraycopy(byte2, 0, byte22, AP, byte2.length);
			AP += byte2.length;
		}
        game.connection.onPacket(new Packet((byte) 70, byte22));
        TT365.mainView.postEventWithLevel("请稍等", "征求对手同意...", 3);
    }
}
