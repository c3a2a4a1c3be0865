/*
 * Consumes back-key events, both down and up, so back cannot close the dialog; every other key
 * returns false for default handling.
 */
package com.tt365.chess3;

import android.content.DialogInterface;
import android.view.KeyEvent;

/*
 * Back键无效
 */
final class BackKeyBlockListener implements DialogInterface.OnKeyListener {
	final ChessGame game;

	BackKeyBlockListener(ChessGame game) {
		this.game = game;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
}
