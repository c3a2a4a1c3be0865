/*
 * Trims the name typed in the dialog and dismisses the dialog. An empty name brings up an error
 * dialog; otherwise TT365.layoutHandler, when set, receives the name through applyLayoutName.
 * Exceptions are swallowed.
 */
package com.tt365;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

final class LayoutNameDialogListener implements DialogInterface.OnClickListener
{
	final TT365View owner;

	private final View dialogView;

	LayoutNameDialogListener(TT365View owner2,View dialogView2) {
		owner = owner2;
		dialogView = dialogView2;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		EditText etName = (EditText) dialogView.findViewById(R.id.jqbuju_et);
		try{
			String newName = etName.getText().toString();
			if(newName != null) { newName = newName.trim(); }
			dialog.dismiss();

			if(newName == null || newName.equals("")) {
				TT365.mainView.showDialog("\u5e03\u5c40\u540d\u4e0d\u80fd\u4e3a\u7a7a\uff01",0,null);
				return;
			}

			// The cast requires layoutHandler to be a ChessGame; any other type throws, and the
			// catch below hides the exception.
			if(TT365.layoutHandler != null) {
				((com.tt365.chess2.ChessGame) TT365.layoutHandler).applyLayoutName(newName);
			}
		}
		catch(Throwable e) { }
	}
}
