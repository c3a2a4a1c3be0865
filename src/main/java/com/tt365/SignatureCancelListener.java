/*
 * Closes the clicked dialog, then sets the static TT365View.alertDialog field to null for every
 * caller.
 */
package com.tt365;

import android.content.DialogInterface;

final class SignatureCancelListener implements DialogInterface.OnClickListener
{
	final TT365View owner;
	SignatureCancelListener(TT365View owner2) { owner = owner2; }

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		TT365View.alertDialog = null;
	}
}
