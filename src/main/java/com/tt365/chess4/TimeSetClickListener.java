/*
 * Closes the dialog, switches the session into time-setting mode and asks the user to set the
 * time. It then sends command 49 with a four-byte body: 70, the game number in bytes 1 and 2, and
 * the player's side in byte 3.
 */
package com.tt365.chess4;

import android.content.DialogInterface;

import com.tt365.TT365;
import com.tt365.util.ByteCodec;

final class TimeSetClickListener
        implements DialogInterface.OnClickListener {

    final GameSession2 game;

    TimeSetClickListener(GameSession2 aTT) {
        this.game = aTT;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int aNo) {

        dialogInterface.dismiss();
        this.game.dialog = null;
        this.game.setTimeMode();
        TT365.mainView.showDialog("那么，请你设置时间！", 0, null);

        final byte[] gameNo = ByteCodec.encodeShort(this.game.gameNo);
        final byte[] aBuff = new byte[4];
        aBuff[0] = (byte) 70;
        System.arraycopy(gameNo, 0, aBuff, 1, 2);
        aBuff[3] = this.game.side;
        this.game.link.sendCommand((byte) 49, aBuff);
    }
}
