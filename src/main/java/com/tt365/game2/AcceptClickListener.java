/*
 * Handles the confirm button of the owner's dialog. It dismisses the dialog, drops the owner's
 * reference to it and starts the timers. It then sends a type-47 packet and resets the clocks.
 */
package com.tt365.game2;

import com.tt365.Packet;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class AcceptClickListener implements DialogInterface.OnClickListener {

	final GameScreen owner;

	AcceptClickListener(GameScreen gameScreen) {
		owner = gameScreen;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Cleared after dismissing so the owner keeps no reference to the closed dialog.
		owner.confirmDialog = null;
		owner.initTimers();
		// Payload: a leading 70, initialState in bytes 1–2, timeMode in byte 3.
		byte[] state = ByteCodec.encodeShort(owner.initialState);
		byte[] data = new byte[4];
		data[0] = 70;
		System.arraycopy(state, 0, data, 1, 2);
		data[3] = owner.timeMode;
		owner.connection.sendPacket(new Packet((byte) 47, data));
		owner.resetClocks(true);
	};
}
