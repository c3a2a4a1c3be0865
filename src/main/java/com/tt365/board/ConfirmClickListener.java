/*
 * Confirm handler for a ChessGame dialog. It closes and forgets the dialog and reloads the time
 * control. It then sends the game id and clock state to the server and marks the game over.
 */
package com.tt365.board;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

//确定
final class ConfirmClickListener implements DialogInterface.OnClickListener {
	final ChessGame owner;

	ConfirmClickListener(ChessGame owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		dialoginterface.dismiss();
		owner.alertDialog = null;
		owner.loadTimeControl();
		byte[] temp = ByteCodec.encodeUnsignedShort(owner.gameId);
		// Payload: one marker byte, the two-byte game id, then the clock state byte.
		byte[] bytes = new byte[4];
		bytes[0] = (byte) 0x46;
		System.arraycopy(temp, 0, bytes, 1, 2); //对局ID
		bytes[3] = owner.clockState;
		owner.connection.send((byte) 0x2f, bytes);
		owner.setGameOver(true); //设置对局结束
	}
}
