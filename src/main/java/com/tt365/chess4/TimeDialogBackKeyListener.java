/*
 * Keeps the back key from dismissing a dialog by consuming its key events; all other keys go on to
 * the dialog's default handling.
 */
package com.tt365.chess4;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class TimeDialogBackKeyListener
        implements DialogInterface.OnKeyListener {

    final GameSession2 game;

    TimeDialogBackKeyListener(GameSession2 aTT2) {
        this.game = aTT2;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int aCode, KeyEvent aEvent) {
        // Only the key code is checked, so the event's action, repeat count and modifiers are
        // ignored.
        return aCode == KeyEvent.KEYCODE_BACK;
    }
}
