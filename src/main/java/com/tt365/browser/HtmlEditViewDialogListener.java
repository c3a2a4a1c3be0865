/*
 * Dialog button listener that dismisses HtmlEditView's static progress dialog, nulls that
 * reference, then calls clearPending on the view.
 */
package com.tt365.browser;

import android.content.DialogInterface;

final class HtmlEditViewDialogListener implements android.content.DialogInterface.OnClickListener
{
	final HtmlEditView view;
	
	HtmlEditViewDialogListener(HtmlEditView view1)
	{
		this.view = view1;
	}

	public final void onClick(DialogInterface arg0, int arg1)
	{
		HtmlEditView.progressDialog.dismiss();
		HtmlEditView.progressDialog = null;
		
		this.view.clearPending();
	}
}
