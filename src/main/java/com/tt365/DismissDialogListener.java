/*
 * Dialog button handler that just dismisses its dialog; the app reference it keeps is not used.
 */
package com.tt365;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	final TT365 app;

	DismissDialogListener(TT365 app) {
		this.app = app;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
