/*
 * Dialog click handler keyed by an action string: "MeDM" sets the owner's dianStage to 1 and calls
 * advanceDian, "HeDM" calls finishDian, and any other string only dismisses the dialog.
 */
package com.tt365.game2;

import android.content.DialogInterface;

final class ModeSelectListener implements DialogInterface.OnClickListener {
	final GameScreen owner;

	private final String choice;

	ModeSelectListener(GameScreen screen, String action) {
		owner = screen;
		choice = action;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		if (choice.equals("MeDM")) {
			owner.dianStage = 1;
			owner.advanceDian();
			return;
		}

		if (choice.equals("HeDM")) {
			owner.finishDian();
			return;
		}

		return;
	};
}
