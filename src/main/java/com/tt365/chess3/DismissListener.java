/*
 * Button handler whose only effect is closing its dialog; no game state is changed.
 */
package com.tt365.chess3;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
	final ChessGame game;

	DismissListener(ChessGame game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
