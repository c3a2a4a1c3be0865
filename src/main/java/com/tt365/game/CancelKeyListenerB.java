/*
 * Keeps a ChessGame dialog open by consuming the Back key while it is shown.
 */
package com.tt365.game;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class CancelKeyListenerB implements DialogInterface.OnKeyListener {
    final ChessGame owner;

    CancelKeyListenerB(ChessGame game) {
        owner = game;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back is reported as handled (true); any other key returns false and is processed
        // normally.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
