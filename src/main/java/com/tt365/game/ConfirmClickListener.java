/*
 * Positive button of a ChessGame time-setting prompt: it closes the dialog, resets the clocks,
 * sends AGREE naming TIME_SETTING and moveState, then starts a new game with newGame(true).
 */
package com.tt365.game;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ChessGame owner;

    ConfirmClickListener(ChessGame game) {
        owner = game;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.alertDialog = null;

        // The clocks are reset before the agreement goes out and the new game begins.
        owner.resetClocks();
        byte[] payload = new byte[]{ActionCodes.TIME_SETTING, owner.moveState};
        owner.connection.sendCommand(ActionCodes.AGREE, payload);
        owner.newGame(true);
    }
}
