/*
 * Closes the dialog and, only when the session's opCode is 72 or 45, sends command 49 with a
 * four-byte body: that code, the game number in bytes 1 and 2, and param in byte 3. Other codes
 * send nothing.
 */
package com.tt365.chess4;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class ResendClickListener
        implements DialogInterface.OnClickListener {

    final GameSession2 game;

    ResendClickListener(GameSession2 aTT) {
        this.game = aTT;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {

        dialogInterface.dismiss();

        if ((this.game.opCode == 72) || (this.game.opCode == 45)) {

            final byte[] aData = new byte[4];
            aData[0] = this.game.opCode;
            final byte[] aGameNo = ByteCodec.encodeShort(this.game.gameNo);
            System.arraycopy(aGameNo, 0, aData, 1, 2);
            aData[3] = this.game.param;

            this.game.link.sendCommand((byte) 49, aData);
        }
    }
}
