/*
 * Deletes a saved contact after confirmation. The spec "<id>-<name>" is parsed,
 * contactDir/<id>.txt is deleted, and the name is removed from the contact list when the friend
 * store and its contactPanel exist. Errors are swallowed, and isReady2 always runs.
 */
package com.tt365;

import android.content.DialogInterface;

import com.tt365.net.ContactListPanel;

import java.io.File;

final class DeleteChatDialogListener implements
		DialogInterface.OnClickListener {
	final TT365 owner;

	private final String spec;

	DeleteChatDialogListener(TT365 owner, String spec) {
		this.owner = owner;
		this.spec = spec;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			String name = "";
			long id = 0;
			// spec has the form "<id>-<name>"
			int p = this.spec.indexOf("-");
			// The spec is split at the first '-': "42-abc" gives id 42 and name "abc". A
			// non-numeric id leaves id at 0.
			if (p != -1) {
				String str0 = this.spec.substring(0, p);
				name = this.spec.substring(p + 1);
				try {
					id = Long.parseLong(str0);
				} catch (Throwable t) {
				}
			}

			File file = new File(TT365.contactDir, id + ".txt");
			if(file.exists()){
				file.delete();
			}

			if (TT365.friendStore != null && TT365.friendStore.contactPanel != null) {
				ContactListPanel.removeContact(name);
			}

		} catch (Throwable e) {
		}
		TT365.mainView.isReady2();
	}
}
