/*
 * Confirm-button handler that closes the dialog and, when game.actionCode is 45, sends a four-byte
 * packet under command 49: the code, then the two encoded bytes of targetId, then actionArg.
 */
package com.tt365.chess2;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class SendListener implements DialogInterface.OnClickListener {
    final ChessGame game;

    SendListener(ChessGame chessGame) {
        game = chessGame;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (game.actionCode == 45) {
            byte[] packet = new byte[4];
            packet[0] = game.actionCode;
            byte[] encoded = ByteCodec.encodeShort(game.targetId);
            System.arraycopy(encoded, 0, packet, 1, 2);
            packet[3] = game.actionArg;
            // The packet is built either way but sent only while the game is connected.
            if (!game.disconnected) {
                game.connection.send((byte) 49, packet);
            }
        }
    }
}
