/*
 * Click handler that only closes the dialog, leaving the game's alert state and connection
 * untouched.
 */
package com.tt365.board;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
    final ChessGame owner;

    CancelClickListener(ChessGame game)
    {
        this.owner = game;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }
}
