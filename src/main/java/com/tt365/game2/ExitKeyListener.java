/*
 * Dialog key listener that swallows the Back key by returning true and leaves every other key to
 * the default handling.
 */
package com.tt365.game2;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitKeyListener implements DialogInterface.OnKeyListener {

	final GameScreen owner;

	ExitKeyListener(GameScreen gameScreen) {
		owner = gameScreen;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// 4 is KeyEvent.KEYCODE_BACK.
		if (keyCode == 4) {
			return true;
		}
		return false;
	}
}
