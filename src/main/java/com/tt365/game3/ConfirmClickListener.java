package com.tt365.game3;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

/**
 * Handles window confirmation.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
	/**
	 * Parent class.
	 */
	final ChessGame owner;

	/**
	 * Constructs listener.
	 * 
	 * @param o parent class.
	 */
	ConfirmClickListener(ChessGame o) {
		super();
		owner = o;
	}

	/**
	 * Handles the button click for the pending request.
	 * 
	 * @param dialog dialog where the button is pressed.
	 * @param which which button is pressed.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Only codes 72 and 45 send a reply; any other code just closes the dialog. The reply goes
		// out as type 49, not the 47 that ActionClickListener uses.
		if (owner.colorIndexA == 72 || owner.colorIndexA == 45) {
			byte[] d = new byte[4];
			d[0] = owner.colorIndexA;
			System.arraycopy(ByteCodec.encodeUnsignedShort(owner.userId), 0, d, 1, 2);
			d[3] = owner.colorIndexB;
			owner.connection.send((byte) 49, d);
		}
	}
}
