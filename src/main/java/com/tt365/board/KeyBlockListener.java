/*
 * Dialog key listener that consumes the Back key, so Back cannot close the dialog; every other key
 * passes through.
 */
package com.tt365.board;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class KeyBlockListener implements DialogInterface.OnKeyListener {
	final ChessGame owner;

	KeyBlockListener(ChessGame panel) {
		this.owner = panel;
	}

	/**
	 * 屏蔽返回按钮
	 */
	@Override
	public final boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent) {
		return i == KeyEvent.KEYCODE_BACK;
	}
}
