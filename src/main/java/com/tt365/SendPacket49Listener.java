/*
 * Dialog handler that packs three shorts into a type 49 packet for the stored game's onPacket.
 * There is no try block, so an exception from encoding or onPacket reaches the dialog's caller.
 */
package com.tt365;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class SendPacket49Listener implements DialogInterface.OnClickListener {
	final TT365 app;
	private final AppBase game;
	private final short value1;
	private final short value2;
	private final short value3;

	SendPacket49Listener(TT365 app, AppBase game, short value1, short value2, short value3) {
		this.app = app;
		this.game = game;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (game != null) {
			Packet packet = new Packet();
			packet.type = 49;
			byte[] temp1 = ByteCodec.encodeShort(value1);
			byte[] temp2 = ByteCodec.encodeShort(value2);
			byte[] temp3 = ByteCodec.encodeShort(value3);
			// Seven bytes: a '>' marker, then the three values as two-byte encodings at offsets 1,
			// 3 and 5.
			packet.payload = new byte[7];
			packet.payload[0] = '>';
			System.arraycopy(temp1, 0, packet.payload, 1, 2);
			System.arraycopy(temp2, 0, packet.payload, 3, 2);
			System.arraycopy(temp3, 0, packet.payload, 5, 2);
			game.onPacket(packet);
		}
	}
}
