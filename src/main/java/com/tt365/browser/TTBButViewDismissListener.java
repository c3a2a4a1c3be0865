/*
 * Dialog button listener that only dismisses the dialog whose button was pressed.
 */
package com.tt365.browser;

import android.content.DialogInterface;

final class TTBButViewDismissListener implements android.content.DialogInterface.OnClickListener
{
	final TTBButView buttonView;
	
	TTBButViewDismissListener(TTBButView view1)
	{
		this.buttonView = view1;
	}

	public final void onClick(DialogInterface arg0, int arg1)
	{
		arg0.dismiss();
	}
}
