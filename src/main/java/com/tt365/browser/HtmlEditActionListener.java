/*
 * Editor-action listener that never consumes an action: returning false leaves the action to the
 * text view's default handling.
 */
package com.tt365.browser;

import android.view.KeyEvent;
import android.widget.TextView;

final class HtmlEditActionListener implements android.widget.TextView.OnEditorActionListener
{
	final HtmlEdit edit;

	HtmlEditActionListener(HtmlEdit hedit) {
		this.edit = hedit;
	}

	public final boolean onEditorAction(TextView textview, int actionId, KeyEvent keyEvent)
	{
		return false;
	}
}
