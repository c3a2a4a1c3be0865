/*
 * Dialog handler that clears both shared alert flags before opening wireless settings through the
 * app's shared instance.
 */
package com.tt365;

import android.content.DialogInterface;

final class ResetDialogListener implements DialogInterface.OnClickListener {
	final TT365 app;

	ResetDialogListener(TT365 app) {
		this.app = app;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		TT365.alertShown = false;
		TT365.alertPending = false;
		TT365.instance.openWirelessSettings();
	}
}
