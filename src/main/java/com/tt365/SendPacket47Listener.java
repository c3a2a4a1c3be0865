/*
 * Dialog handler that packs three shorts into a type 47 packet and passes it straight to the
 * stored game's onPacket.
 */
package com.tt365;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class SendPacket47Listener implements DialogInterface.OnClickListener {
	final TT365 app;
	private final AppBase game;
	private final short value1;
	private final short value2;
	private final short value3;

	SendPacket47Listener(TT365 app, AppBase game, short value1, short value2, short value3) {
		this.app = app;
		this.game = game;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			// With no game, the dialog is only closed.
			if (game != null) {
				Packet packet = new Packet();
				packet.type = 47;
				byte[] temp1 = ByteCodec.encodeShort(value1);
				byte[] temp2 = ByteCodec.encodeShort(value2);
				byte[] temp3 = ByteCodec.encodeShort(value3);
				// Seven bytes: a '>' at index 0, then value1, value2 and value3 as two bytes each
				// at offsets 1, 3 and 5. The byte order comes from ByteCodec.encodeShort.
				packet.payload = new byte[7];
				packet.payload[0] = '>';
				System.arraycopy(temp1, 0, packet.payload, 1, 2);
				System.arraycopy(temp2, 0, packet.payload, 3, 2);
				System.arraycopy(temp3, 0, packet.payload, 5, 2);
				// The packet is handed directly to game.onPacket. Any exception is logged.
				game.onPacket(packet);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
