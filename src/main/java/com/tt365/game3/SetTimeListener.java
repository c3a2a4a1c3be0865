/*
 * Button handler that closes the dialog, sends the game status, shows a prompt asking the user to
 * set the time, and sends command 49.
 */
package com.tt365.game3;

import android.content.DialogInterface;

import com.tt365.TT365;
import com.tt365.util.ByteCodec;

 final class SetTimeListener implements DialogInterface.OnClickListener {
		final ChessGame owner;
		
		SetTimeListener(ChessGame paramGameBoard) {
			this.owner = paramGameBoard;
		}

		@Override
		public final void onClick(DialogInterface paramDialogInterface,
				int paramInt) {
			paramDialogInterface.dismiss();
			this.owner.alertDialog2 = null;
			owner.sendStatus();
			TT365.mainView.showDialog("那么，请你设置时间！", 0, null);
			// Four bytes: 70, two user id bytes, difficulty; ConfirmListener sends the same layout
			// as command 47.
			byte[] arrayOfByte = new byte[4];
			int i = 0;
			arrayOfByte[i] = 70;
			i++;
			byte[] userIdBytes = ByteCodec.encodeUnsignedShort(owner.userId);
			System.arraycopy(userIdBytes, 0, arrayOfByte, i, 2);
			i += 2;
			arrayOfByte[i] = owner.difficulty;
			owner.connection.send((byte) 49, arrayOfByte);

		}
	}
