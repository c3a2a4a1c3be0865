/*
 * For alertType 72 or 45, sends a four-byte packet of alertType, two gameId bytes and alertValue
 * as command 49. This is the same layout as the 45 packet in ActionDispatchListener, but here the
 * game is not ended and nothing else changes.
 */
package com.tt365.board;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class SendStateListener implements DialogInterface.OnClickListener
{
    final ChessGame owner;

    SendStateListener(ChessGame game)
    {
        this.owner = game;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
        if (owner.alertType == 72 || owner.alertType == 45) {
            byte[] packet = new byte[4];
            packet[0] = owner.alertType;
            byte[] gameId = ByteCodec.encodeShort(owner.gameId);
            System.arraycopy(gameId, 0, packet, 1, 2);
            packet[3] = owner.alertValue;
            ChatSession connection = owner.connection;
            ChessGame chessGame = owner;
            connection.sendPacket((byte) 49, packet);
        }
    }
}
