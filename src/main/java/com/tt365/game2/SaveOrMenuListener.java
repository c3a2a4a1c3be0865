/*
 * Dialog click handler keyed by an action string. "Save" stores the game record unless the
 * go/qipus folder under TT365.dataDir already holds more than 500 files, in which case a notice is
 * shown instead. "MeDM" calls sendDM and "HeDM" calls sendDrawOffer.
 */
package com.tt365.game2;

import android.content.DialogInterface;

import com.tt365.TT365;

import java.io.File;

final class SaveOrMenuListener implements DialogInterface.OnClickListener {

	final GameScreen owner;

	private final String menuAction;

	SaveOrMenuListener(GameScreen screen, String action) {
		owner = screen;
		menuAction = action;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		if (menuAction.equals("Save")) {
			File qipuDir = new File(TT365.dataDir, "go");
			File goDir = new File(qipuDir, "qipus");
			File[] files = goDir.listFiles();
			// listFiles returns null when the folder is missing or unreadable, and in that case
			// the save still goes ahead.
			if (files != null) {
				if (files.length > 500) {
					TT365.mainView.showDialog("未保存！保存文件数已满，请先删除一些！",
							0, null);
					return;
				}
			}

			owner.saveRecord();
			return;
		}
		if (menuAction.equals("MeDM")) {
			owner.sendDM();
			return;
		}
		if (menuAction.equals("HeDM")) {
		owner.sendDrawOffer();
		}

	};
}
