/*
 * Key listener for a dialog that consumes every back-key event, so back cannot close the dialog,
 * and passes all other keys on.
 */
package com.tt365.chess4;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SaveDialogBackKeyListener
        implements DialogInterface.OnKeyListener {

    final GameSession2 game;

    SaveDialogBackKeyListener(GameSession2 aTT2) {
        this.game = aTT2;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int aCode, KeyEvent event) {
        // True is returned for both the down and the up event of the back key; false lets the
        // dialog handle any other key.
        return aCode == KeyEvent.KEYCODE_BACK;
    }
}
