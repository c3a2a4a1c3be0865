/*
 * Consumes the Back key so the dialog stays open. Every other key returns false and gets default
 * handling.
 */
package com.tt365.board;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyBlockListener implements DialogInterface.OnKeyListener
{
    final ChessGame owner;

    BackKeyBlockListener(ChessGame game)
    {
        this.owner = game;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent)
    {
        return i == KeyEvent.KEYCODE_BACK;
    }
}
