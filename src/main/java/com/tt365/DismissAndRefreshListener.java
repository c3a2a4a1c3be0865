/*
 * Dialog button handler that closes the dialog and then rebuilds the group tree through the app's
 * initGroupTree.
 */
package com.tt365;

import android.content.DialogInterface;

final class DismissAndRefreshListener implements DialogInterface.OnClickListener {
	final TT365 app;

	DismissAndRefreshListener(TT365 app) {
		this.app = app;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		this.app.initGroupTree();
	}
}
