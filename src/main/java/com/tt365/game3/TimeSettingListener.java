/*
 * Reads the time-control form, stores it in the game, sends it as command 70 and shows a waiting
 * notice. Four numbers come from the dialog's text fields and the current side is appended; the
 * five shorts go to setTimeConfig and, after the user id, into the packet.
 */
package com.tt365.game3;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.tt365.R;
import com.tt365.TT365;
import com.tt365.util.ByteCodec;

final class TimeSettingListener implements DialogInterface.OnClickListener {
	final ChessGame owner;
	private final View dialogView;

	TimeSettingListener(ChessGame paramGameBoard, View paramNode) {
		this.owner = paramGameBoard;
		this.dialogView = paramNode;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		paramDialogInterface.dismiss();
		this.owner.alertDialog2 = null;

		String[] arrayOfString = new String[4];
		// Slots 0..3 follow the field order time1, move1, time2, move2; slot 4 is the side.
		short[] arrayOfShort = new short[5];

		EditText time1 = (EditText) dialogView.findViewById(R.id.time1_tx);
		EditText move1 = (EditText) dialogView.findViewById(R.id.moveN1_tx);
		EditText time2 = (EditText) dialogView.findViewById(R.id.time2_tx);
		EditText move2 = (EditText) dialogView.findViewById(R.id.moveN2_tx);

		arrayOfString[0] = time1.getText().toString();
		arrayOfString[1] = move1.getText().toString();
		arrayOfString[2] = time2.getText().toString();
		arrayOfString[3] = move2.getText().toString();

		for (int i = 0; i < 4; i++) {
			arrayOfString[i] = arrayOfString[i].trim();
			try {
				arrayOfShort[i] = Short.parseShort(arrayOfString[i]);
			} catch (Throwable localThrowable) {
				// Blank, non-numeric or out-of-range text such as "40000" falls back to 10.
				arrayOfShort[i] = 10;
			}
		}
		arrayOfShort[4] = owner.currentSide;

		owner.setTimeConfig(arrayOfShort);

		// 12 bytes: user id at 0..1, then the five shorts at 2..11, two bytes each.
		byte[] arrayOfByte = new byte[12];
		int j = 0;
		byte[] b = ByteCodec.encodeUnsignedShort(owner.userId);
		System.arraycopy(b, 0, arrayOfByte, j, 2);
		j += 2;
		for (int i = 0; i < arrayOfShort.length; i++) {
			b = ByteCodec.encodeShort(arrayOfShort[i]);
			System.arraycopy(b, 0, arrayOfByte, j, 2);
			j += 2;
		}
		owner.connection.send((byte) 70, arrayOfByte);
		TT365.mainView.postEventWithLevel("请稍等", "征求对手同意...", 3);
	}
}
