/*
 * Handles the time-setting choice in a ChessGame dialog. It closes and forgets the dialog, sends
 * the game status and asks the user to set the time. It then sends the game id and clock state to
 * the server, using a different message type from the confirm handler.
 */
package com.tt365.board;

import android.content.DialogInterface;

import com.tt365.TT365;
import com.tt365.util.ByteCodec;

//=====================================设置时间===============
final class TimeSetClickListener implements DialogInterface.OnClickListener {
	final ChessGame owner;

	TimeSetClickListener(ChessGame panel) {
		this.owner = panel;
	}
 
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		dialoginterface.dismiss();
		//关闭提示
		owner.alertDialog = null;
		owner.sendStatus();
		TT365.mainView.showDialog("那么，请你设置时间！", 0,null);

		byte[] temp = ByteCodec.encodeUnsignedShort(owner.gameId);
		// Same four-byte layout as the confirm handler: marker, two-byte game id, clock state.
		byte[] bytes = new byte[4];
		bytes[0] = (byte) 0x46;
		System.arraycopy(temp, 0, bytes, 1, 2); //对局ID
		bytes[3] = owner.clockState;
		owner.connection.send((byte) 0x31, bytes);
	}
	
}
