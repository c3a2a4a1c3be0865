/*
 * Trims the entered text and dismisses the dialog. An empty value shows an error dialog; otherwise
 * the text goes to chatView.sendInputText with 1 as the second argument. Exceptions are swallowed.
 */
package com.tt365;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

//输入密码对话框的确定按钮
final class PasswordDialogListener implements DialogInterface.OnClickListener
{
	final TT365View owner;
	private final View dialogView;
	PasswordDialogListener(TT365View owner2,View dialogView2) { owner = owner2; dialogView = dialogView2; }

	@Override
	public final void onClick(DialogInterface dialog, int whichButton)
	{
		EditText etPasswordNum = (EditText) dialogView.findViewById(R.id.pass_et);

		try
		{
			String newName = etPasswordNum.getText().toString();
			if(newName != null) { newName = newName.trim(); }
			dialog.dismiss();

			if(newName == null || newName.equals("")) {

				TT365.mainView.showDialog("\u5bc6\u7801\u4e3a\u7a7a\uff0c\u8bf7\u8f93\u5165\uff01", 0, null);
				return;
			}

			// Nothing is sent when chatView is null, and the dialog is already closed by this
			// point.
			if (TT365.mainView.chatView != null) { TT365.mainView.chatView.sendInputText(newName, 1); }
		}
		catch (Throwable e) { }
	}
}
