/*
 * Dialog key listener that consumes the back key by returning true for it and lets every other key
 * through by returning false.
 */
package com.tt365.chess2;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class CancelKeyListener implements DialogInterface.OnKeyListener {
    final ChessGame game;

    CancelKeyListener(ChessGame chessGame) {
        game = chessGame;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
