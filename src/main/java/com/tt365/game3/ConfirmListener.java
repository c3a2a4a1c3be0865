/*
 * Confirm button handler: closes the dialog, restarts the game's timers, tells the server with
 * command 47, then resets the game.
 */
package com.tt365.game3;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

 final class ConfirmListener implements DialogInterface.OnClickListener {
		final ChessGame owner;
		
		ConfirmListener(ChessGame paramGameBoard) {
			this.owner = paramGameBoard;
		}

		@Override
		public final void onClick(DialogInterface paramDialogInterface,
				int paramInt) {
			paramDialogInterface.dismiss();
			owner.alertDialog2 = null;
			this.owner.initTimers();
			// Payload is four bytes: constant 70, the two encoded user id bytes at 1..2, then the
			// difficulty byte at 3.
			byte[] arrayOfByte = new byte[4];
			int i = 0;
			arrayOfByte[i] = 70;
			i++;
			byte[] userIdBytes = ByteCodec.encodeUnsignedShort(owner.userId);
			System.arraycopy(userIdBytes, 0, arrayOfByte, i, 2);
			i += 2;
			arrayOfByte[i] = this.owner.difficulty;
			owner.connection.send((byte) 47, arrayOfByte);

			this.owner.resetGame(true);
		}
	}
