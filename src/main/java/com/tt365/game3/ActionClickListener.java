package com.tt365.game3;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

/**
 * Handles click on game action dialog.
 */
final class ActionClickListener implements DialogInterface.OnClickListener {
	/**
	 * Parent class.
	 */
	final ChessGame owner;

	/**
	 * Constructs listener.
	 * 
	 * @param o parent class.
	 */
	ActionClickListener(ChessGame o) {
		super();
		owner = o;
	}

	/**
	 * Handles the button click according to the pending action.
	 * 
	 * @param dialog dialog where the button is pressed.
	 * @param which which button is pressed.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The dialog closes on every button, since which is never read, and even when colorIndexA
		// matches none of the codes below.
		dialog.dismiss();
		if (owner.colorIndexA == 73) {
			owner.sendUndo();
		} else if (owner.colorIndexA == 46) {
			owner.sendDrawOffer();
		} else if (owner.colorIndexA == 44) {
			owner.sendAck();
		} else if (owner.colorIndexA == 72) {
			byte[] ds = ByteCodec.encodeUnsignedShort(owner.userId);
			byte[] cs = ByteCodec.encodeUnsignedShort(owner.lastExtra);
			// Layout: byte 0 is 72, bytes 1-2 are userId, byte 3 is colorIndexB, and the encoded
			// lastExtra starts at byte 4. Exactly two bytes are copied from ds.
			byte[] data = new byte[cs.length + 4];
			data[0] = 72;
			System.arraycopy(ds, 0, data, 1, 2);
			data[3] = owner.colorIndexB;
			System.arraycopy(cs, 0, data, 4, cs.length);
			owner.connection.send((byte) 47, data);
			// The local undo runs only after the request is sent, using the same lastExtra.
			owner.undoTo(owner.lastExtra);
		} else if (owner.colorIndexA == 45) {
			byte[] ds = ByteCodec.encodeUnsignedShort(owner.userId);
			// This is the same four-byte header as the branch above, with no trailing field.
			byte[] data = new byte[4];
			data[0] = owner.colorIndexA;
			System.arraycopy(ds, 0, data, 1, 2);
			data[3] = owner.colorIndexB;
			owner.connection.send((byte) 47, data);
		}
	}
}
