/*
 * Dialog handler that takes the game cached under the stored name, refreshes the editor with it,
 * removes it from the cache, ends the game and releases the wake lock. With no cached entry it
 * only closes the dialog, and errors are swallowed.
 */
package com.tt365;

import android.content.DialogInterface;

final class LoadFileClickListener implements DialogInterface.OnClickListener {
	final TT365 app;
	private final String fileName;

	LoadFileClickListener(TT365 app, String fileName) {
		this.app = app;
		this.fileName = fileName;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			AppBase edit = TT365.getImageFromCache(this.fileName);
			if (edit != null) {
				TT365.refreshEditor(edit);
				TT365.removeFromCache(this.fileName);
				edit.onGameEnd();
				TT365.releaseWakeLock();
			}
		} catch (Throwable e) {
		}
	}
}
