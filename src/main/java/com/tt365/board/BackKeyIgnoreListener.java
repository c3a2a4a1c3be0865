/*
 * Swallows Back presses, both down and up events, so the dialog can't be closed that way. Other
 * keys pass through.
 */
package com.tt365.board;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyIgnoreListener implements DialogInterface.OnKeyListener
{
    final ChessGame owner;

    BackKeyIgnoreListener(ChessGame game)
    {
        this.owner = game;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent)
    {
        return i == KeyEvent.KEYCODE_BACK;
    }
}
