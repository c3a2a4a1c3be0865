/*
 * Dialog button listener that only dismisses the dialog whose button was pressed.
 */
package com.tt365.browser;

import android.content.DialogInterface;

final class HtmlEditViewDismissListener implements android.content.DialogInterface.OnClickListener
{
	final HtmlEditView view;
	
	HtmlEditViewDismissListener(HtmlEditView view1)
	{
		this.view = view1;
	}

	public final void onClick(DialogInterface arg0, int arg1)
	{
		arg0.dismiss();
	}
}
