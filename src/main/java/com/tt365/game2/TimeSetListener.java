/*
 * Confirm handler: it clears the owner's dialog, calls sendStart and asks the user to set the
 * time. It then sends a type-49 packet laid out like AcceptClickListener's type-47 one: 70,
 * initialState in two bytes, then timeMode.
 */
package com.tt365.game2;

import com.tt365.Packet;

import android.content.DialogInterface;

import com.tt365.TT365;

import com.tt365.util.ByteCodec;

final class TimeSetListener implements DialogInterface.OnClickListener {

	final GameScreen owner;

	TimeSetListener(GameScreen gameScreen1) {
		owner = gameScreen1;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.confirmDialog = null;
		owner.sendStart();
		
		TT365.mainView.showDialog("那么，请你设置时间！", 0, null);
		byte[] state = ByteCodec.encodeShort(owner.initialState);
		byte[] data = new byte[4];
		data[0] = 70;
		System.arraycopy(state, 0, data, 1, 2);
		data[3] = owner.timeMode;
		owner.connection.sendPacket(new Packet((byte) 49, data));
		
	};
}
