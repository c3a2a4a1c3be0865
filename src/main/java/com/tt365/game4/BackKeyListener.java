/*
 * Handles keys on a dialog it is set on: the back key is consumed, and every other key goes on to
 * the dialog's default handling.
 */
package com.tt365.game4;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Back key listener (for dialogs) */
final class BackKeyListener implements DialogInterface.OnKeyListener {
    final GameState table;

    BackKeyListener(GameState tbl) {
        this.table = tbl;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event) {
        // Returning true consumes both the down and the up event of back, so back does not cancel
        // the dialog.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
