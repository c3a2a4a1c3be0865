/*
 * Returns false for each editor action, so none is consumed and the TextView applies its default
 * behaviour.
 */
package com.tt365;

import android.view.KeyEvent;
import android.widget.TextView;

final class EditorActionNoopListener implements TextView.OnEditorActionListener {

	final TT365 owner;
	EditorActionNoopListener(TT365 owner2) { owner = owner2; }

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {

		return false;
	}
}
