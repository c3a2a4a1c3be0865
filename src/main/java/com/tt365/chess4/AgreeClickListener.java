/*
 * On a click, closes the dialog, drops the session's reference to it and clears the session's
 * pending state. It then sends a four-byte command-47 body (70, the game number in bytes 1 and 2,
 * the player's side in byte 3) and puts the session into its waiting state.
 */
package com.tt365.chess4;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class AgreeClickListener
        implements DialogInterface.OnClickListener {

    final GameSession2 game;

    AgreeClickListener(GameSession2 aTT) {
        this.game = aTT;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.dismiss();
        this.game.dialog = null;
        this.game.clearPending();

        final byte[] aGameNo = ByteCodec.encodeShort(this.game.gameNo);
        final byte[] aBytes = new byte[4];
        aBytes[0] = (byte) 70;
        System.arraycopy(aGameNo, 0, aBytes, 1, 2);
        aBytes[3] = this.game.side;

        this.game.link.sendCommand((byte) 47, aBytes);
        this.game.setWaiting(true);
    }
}
