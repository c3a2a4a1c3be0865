/*
 * Dialog key listener that consumes the Back key by returning true, so Back does not close the
 * dialog; every other key returns false and gets Android's default handling.
 */
package com.tt365.game2;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class CancelKeyListener implements DialogInterface.OnKeyListener {

	final GameScreen owner;

	CancelKeyListener(GameScreen gameScreen) {
		owner = gameScreen;
	}

	@Override
	public final boolean onKey(DialogInterface dialog,
			int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}
}
