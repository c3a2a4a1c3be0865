/*
 * Submits the time settings typed into a dialog view. It reads four text fields and applies them,
 * plus the current player, to the owner. It then sends the same values to the opponent as a
 * type-70 packet and shows a waiting notice while the opponent is asked to agree.
 */
package com.tt365.game2;

import com.tt365.Packet;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.tt365.R;
import com.tt365.TT365;

import com.tt365.util.ByteCodec;

final class ParamsSubmitListener implements DialogInterface.OnClickListener {

	final GameScreen owner;
	private final View paramView;

	ParamsSubmitListener(GameScreen screen, View view) {
		owner = screen;
		paramView = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.confirmDialog = null;

		int count = 4;
		String[] texts = new String[count];
		short[] timeValues = new short[count + 1];
		EditText time1Edit = (EditText) paramView.findViewById(R.id.time1_tx);
		EditText moveN1Edit = (EditText) paramView
				.findViewById(R.id.moveN1_tx);
		EditText time2Edit = (EditText) paramView.findViewById(R.id.time2_tx);
		EditText moveN2Edit = (EditText) paramView
				.findViewById(R.id.moveN2_tx);
		texts[0] = time1Edit.getText().toString();
		texts[1] = moveN1Edit.getText().toString();
		texts[2] = time2Edit.getText().toString();
		texts[3] = moveN2Edit.getText().toString();

		// Each field is trimmed and parsed as a short; empty, non-numeric or out-of-range text
		// becomes 10, e.g. " 5 " gives 5 and "abc" gives 10.
		for (int i = 0; i < count; i++) {
			texts[i] = texts[i].trim();
			try {
				timeValues[i] = Short.parseShort(texts[i]);
			} catch (Throwable th) {
				timeValues[i] = 10;
			}
		}

		// The fifth slot carries the current player, so applyTimes and the packet both receive
		// five values.
		timeValues[count] = owner.currentPlayer;
		owner.applyTimes(timeValues);
		// Packet body: initialState in bytes 0–1, then the five values two bytes each in bytes
		// 2–11, filling all 12 bytes.
		byte[] data = new byte[12];
		byte[] stateBytes = ByteCodec.encodeShort(owner.initialState);
		System.arraycopy(stateBytes, 0, data, 0, 2);

		int offset = 2;
		for (int i = 0; i < timeValues.length; i++) {
			byte[] timeBytes = ByteCodec.encodeShort(timeValues[i]);
			System.arraycopy(timeBytes, 0, data, offset, 2);
			offset += 2;
		}

		owner.connection.sendPacket(new Packet((byte) 70, data));
		TT365.mainView.postEventWithLevel("请稍等", "征求对手同意...", 3);
	};
}
