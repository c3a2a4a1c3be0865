/*
 * Editor action listener that never consumes an action: it returns false so the text view applies
 * its default handling.
 */
package com.tt365;

import android.view.KeyEvent;
import android.widget.TextView;

final class NoOpEditorActionListener implements TextView.OnEditorActionListener {
	final TT365 app;

	NoOpEditorActionListener(TT365 app) {
		this.app = app;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}
}
