/*
 * Negative button for a peer's request dialog: after closing it, a REFUSE is sent only for
 * MOVE_REQUEST or OPTION_REQUEST dialogs.
 */
package com.tt365.game;

import android.content.DialogInterface;

final class ReplyClickListener implements DialogInterface.OnClickListener {
    final ChessGame owner;

    ReplyClickListener(ChessGame game) {
        owner = game;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (owner.dialogType != ActionCodes.MOVE_REQUEST && owner.dialogType != ActionCodes.OPTION_REQUEST) {
            byte rejectType = ActionCodes.REJECT;
        } else {
            // The REFUSE payload is the dialog type followed by its argument byte.
            byte[] packet = new byte[]{owner.dialogType, owner.dialogArg};
            owner.connection.sendCommand(ActionCodes.REFUSE, packet);
        }
    }
}
