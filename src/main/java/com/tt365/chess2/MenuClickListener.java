/*
 * Dialog button handler that closes the dialog and then acts on game.actionCode. Code 46 resigns
 * and code 44 offers a draw. Code 45 sends a four-byte packet under command 47, and any other code
 * does nothing beyond closing.
 */
package com.tt365.chess2;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class MenuClickListener implements DialogInterface.OnClickListener {
    final ChessGame game;

    MenuClickListener(ChessGame chessGame) {
        game = chessGame;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (game.actionCode == 46) {
            game.resign();
        } else if (game.actionCode == 44) {
            game.offerDraw();
        } else if (game.actionCode == 45) {
            // Packet layout: byte 0 is the action code, bytes 1-2 are the two encoded bytes of
            // targetId, and byte 3 is actionArg. Nothing is sent while disconnected.
            byte[] encoded = ByteCodec.encodeShort(game.targetId);
            byte[] packet = new byte[4];
            packet[0] = game.actionCode;
            System.arraycopy(encoded, 0, packet, 1, 2);
            packet[3] = game.actionArg;
            if (!game.disconnected) {
                game.connection.send((byte) 47, packet);
            }
        }
    }
}
