/*
 * Dialog button listener that only dismisses the dialog whose button was pressed.
 */
package com.tt365.browser;

import android.content.DialogInterface;

final class FrListDismissListener implements android.content.DialogInterface.OnClickListener
{
	final FrList list;
	
	FrListDismissListener(FrList list1) {
		this.list = list1;
	}
	
	public final void onClick(DialogInterface arg0, int arg1)
	{
		arg0.dismiss();
	}
}
