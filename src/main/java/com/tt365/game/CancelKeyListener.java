/*
 * Consumes the Back key in a ChessGame dialog, so pressing Back does not cancel it.
 */
package com.tt365.game;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class CancelKeyListener implements DialogInterface.OnKeyListener {
    final ChessGame owner;

    CancelKeyListener(ChessGame game) {
        owner = game;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true for Back marks it handled; other keys fall through unchanged.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
