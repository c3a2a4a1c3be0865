/*
 * Reports the Back key as handled, so Back does not close the dialog, and leaves every other key
 * to the dialog's default handling.
 */
package com.tt365.chess4;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitKeyListener
        implements DialogInterface.OnKeyListener {

    final GameSession2 game;

    ExitKeyListener(GameSession2 aTT) {
        this.game = aTT;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int aCode, KeyEvent event) {
        return aCode == KeyEvent.KEYCODE_BACK;
    }
}
