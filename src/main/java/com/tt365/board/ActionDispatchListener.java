/*
 * Confirm-button handler that dismisses the dialog and then acts on the owner's alertType. Values
 * 73, 46 and 44 each call one owner send method. Values 72 and 45 build a packet from gameId and
 * alertValue and send it as command 47. Any other alertType only closes the dialog.
 */
package com.tt365.board;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class ActionDispatchListener implements DialogInterface.OnClickListener
{
    final ChessGame owner;

    ActionDispatchListener(ChessGame game)
    {
        this.owner = game;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
        if (owner.alertType == 73) {
            owner.sendUndoRequest();
        } else if (owner.alertType == 46) {
            owner.sendDrawAccept();
        } else if (owner.alertType == 44) {
            owner.sendDrawRequest();
        } else if (owner.alertType == 72) {
            // The fixed two-byte copies assume encodeShort yields at least two bytes. If moveData
            // is also two bytes, the packet is 2 + 4 = 6 bytes long.
            byte[] gameId = ByteCodec.encodeShort(owner.gameId);
            byte[] moveData = ByteCodec.encodeShort(owner.alertId);
            // Layout: type byte 72, two gameId bytes, alertValue, then the encoded alertId.
            byte[] packet = new byte[moveData.length + 4];
            packet[0] = 72;
            System.arraycopy(gameId, 0, packet, 1, 2);
            packet[3] = owner.alertValue;
            System.arraycopy(moveData, 0, packet, 4, moveData.length);
            ChatSession connection = owner.connection;
            ChessGame chessGame = owner;
            connection.sendPacket((byte) 47, packet);
            // This runs after the send, so the board change follows the outgoing packet.
            owner.onBoardChanged(owner.alertId);
        } else if (owner.alertType == 45) {
            byte[] gameId = ByteCodec.encodeShort(owner.gameId);
            byte[] packet = new byte[4];
            // Here packet[0] is always 45, so this is the 72 layout without the trailing alertId
            // bytes.
            packet[0] = owner.alertType;
            System.arraycopy(gameId, 0, packet, 1, 2);
            packet[3] = owner.alertValue;
            ChatSession connection = owner.connection;
            ChessGame chessGame = owner;
            connection.sendPacket((byte) 47, packet);
            // An agreed draw ends the game here too; the proposer ends it on the reply (48).
            owner.endGame(0, "");
        }
    }
}
