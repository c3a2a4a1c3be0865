/*
 * Handles a dialog button by only dismissing the dialog; the table it holds is not used.
 */
package com.tt365.game4;

import android.content.DialogInterface;

/** Simple dialog dismiss listener */
final class DismissDialogListener implements DialogInterface.OnClickListener {
    final GameState table;

    DismissDialogListener(GameState tbl) {
        this.table = tbl;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
