/*
 * Closes a confirmation dialog and then carries out the operation whose code the shared
 * GameSession2 holds in opCode at the moment of the click. Codes 73, 46 and 44 go to the session's
 * undo, draw and resign methods. Codes 72 and 45 build a command-47 body from the game number and
 * param and send it through the session's link, and 72 then applies the value locally. Any other
 * code only closes the dialog.
 */
package com.tt365.chess4;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class ActionDispatchListener
        implements DialogInterface.OnClickListener {

    final GameSession2 game;

    ActionDispatchListener(GameSession2 aTT) {
        this.game = aTT;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int code) {

        dialogInterface.dismiss();

        if (this.game.opCode == 73) {
            this.game.requestUndo();
        }
        else if (this.game.opCode == 46) {
            this.game.requestDraw();
        }
        else if (this.game.opCode == 44) {
            this.game.resign();
        }
        else if (this.game.opCode == 72) {
            // Command 47 body: 72, the game number, param, then the 2-byte move count, so its
            // length is 4 plus that. The value is applied locally after the send.
            final byte[] game_no = ByteCodec.encodeShort(this.game.gameNo);
            final byte[] value = ByteCodec.encodeShort(this.game.value);
            final byte[] aBuff = new byte[4 + value.length];
            aBuff[0] = (byte) 72;
            System.arraycopy(game_no, 0, aBuff, 1, 2);
            aBuff[3] = this.game.param;
            System.arraycopy(value, 0, aBuff, 4, value.length);
            this.game.link.sendCommand((byte) 47, aBuff);
            this.game.applyValue(this.game.value);
        }
        else if (this.game.opCode == 45) {
            // For 45 the body is four bytes: the code itself, the first two bytes of the encoded
            // game number at offsets 1 and 2, and param at offset 3.
            final byte[] gameNo = ByteCodec.encodeShort(this.game.gameNo);
            final byte[] aData = new byte[4];
            aData[0] = this.game.opCode;
            System.arraycopy(gameNo, 0, aData, 1, 2);
            aData[3] = this.game.param;
            this.game.link.sendCommand((byte) 47, aData);
        }
    }
}
