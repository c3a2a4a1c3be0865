/*
 * Dialog button handler whose only action is closing the dialog; the stored app reference is never
 * read.
 */
package com.tt365;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final TT365 app;

	DismissClickListener(TT365 app) {
		this.app = app;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
