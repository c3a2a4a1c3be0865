/*
 * Only closes the dialog it is attached to; the stored session is not read here.
 */
package com.tt365.chess4;

import android.content.DialogInterface;

final class DismissListener
        implements DialogInterface.OnClickListener {

    final GameSession2 game;

    DismissListener(GameSession2 aTT) {
        this.game = aTT;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.dismiss();
    }
}
