/*
 * Turns down proposed time settings: it closes the dialog, sends status, asks the user to set the
 * time, then sends REFUSE naming TIME_SETTING and the current moveState.
 */
package com.tt365.game;

import android.content.DialogInterface;

import com.tt365.TT365;

final class TimeSetListener implements DialogInterface.OnClickListener {
    final ChessGame owner;

    TimeSetListener(ChessGame game) {
        owner = game;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.alertDialog = null;
        owner.sendStatus();
        TT365.mainView.showDialog("那么，请你设置时间！", 0, null);
        byte[] payload = new byte[]{ActionCodes.TIME_SETTING, owner.moveState};
        owner.connection.sendCommand(ActionCodes.REFUSE, payload);
    }
}
