/*
 * Click listener that only closes the ChessGame dialog it is attached to, sending nothing and
 * changing no game state.
 */
package com.tt365.game;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    final ChessGame owner;

    DismissListener(ChessGame game) {
        owner = game;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
