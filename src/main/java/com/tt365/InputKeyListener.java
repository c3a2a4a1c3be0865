/*
 * Key listener that acts only on key release: Delete goes to the shared input editor's deleteChar,
 * and Enter appends a newline.
 */
package com.tt365;

import android.view.KeyEvent;
import android.view.View;

final class InputKeyListener implements View.OnKeyListener {
	final TT365 app;

	InputKeyListener(TT365 app) {
		this.app = app;
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) { // 只处理按键弹起
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				// 按键为退格键
				try {
					if (TT365.inputEditor != null) {
						TT365.inputEditor.deleteChar();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (TT365.inputEditor != null) {
					TT365.inputEditor.appendText("\n", true);
				}
			} else {
				// Returning true consumes every other key and every non-release event. Only a
				// handled Delete or Enter release returns false.
				return true;
			}
		} else {
			return true;
		}
		return false;
	}
}
