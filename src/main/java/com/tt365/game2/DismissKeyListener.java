/*
 * Key listener that returns true for Back, so the dialog ignores that key, and false for all other
 * keys so they are handled normally.
 */
package com.tt365.game2;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DismissKeyListener implements DialogInterface.OnKeyListener {

	final GameScreen owner;

	DismissKeyListener(GameScreen screen) {
		owner = screen;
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
