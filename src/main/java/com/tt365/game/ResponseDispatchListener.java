/*
 * Positive button for ChessGame dialogs: it closes the dialog and acts on owner.dialogType. EXIT
 * stops the worker and sends EXIT. Undo, draw and accept requests go to the owner, move and option
 * requests are answered with AGREE, and NOTICE or REJECT dialogs only close.
 */
package com.tt365.game;

import android.content.DialogInterface;

final class ResponseDispatchListener implements DialogInterface.OnClickListener {
    final ChessGame owner;
    
    ResponseDispatchListener(ChessGame game) {
        owner = game;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (owner.dialogType == ActionCodes.EXIT) {
            owner.stopWorker();
            // The EXIT payload carries playerSide followed by a fixed 4.
            byte[] packet = new byte[]{owner.playerSide, 4};
            owner.connection.sendCommand(ActionCodes.EXIT, packet);
        } else if (owner.dialogType != ActionCodes.NOTICE && owner.dialogType != ActionCodes.REJECT) {
            if (owner.dialogType == ActionCodes.UNDO_REQUEST) {
                owner.requestUndo();
            } else if (owner.dialogType == ActionCodes.DRAW_REQUEST) {
                owner.offerDraw();
            } else if (owner.dialogType == ActionCodes.ACCEPT_REQUEST) {
                owner.acceptRequest();
            } else if (owner.dialogType == ActionCodes.MOVE_REQUEST) {
                // The AGREE frame is MOVE_REQUEST followed by the encodeMove bytes of dialogArg
                // and clockTicks; a 3-byte body gives a 4-byte frame.
                byte[] body = MessageCodec.encodeMove(owner.dialogArg, owner.clockTicks);
                byte[] frame = new byte[body.length + 1];
                frame[0] = ActionCodes.MOVE_REQUEST;
                System.arraycopy(body, 0, frame, 1, body.length);
                owner.connection.sendCommand(ActionCodes.AGREE, frame);
                ChessGame game = owner;
                byte arg = owner.dialogArg;
                // The same clockTicks value that was sent is applied locally through setValue.
                game.setValue(owner.clockTicks);
            } else if (owner.dialogType == ActionCodes.OPTION_REQUEST) {
                byte[] answerPacket = new byte[]{owner.dialogType, owner.dialogArg};
                owner.connection.sendCommand(ActionCodes.AGREE, answerPacket);
            }
        }
    }
}
