/*
 * Dialog button handler whose only action is to close the dialog it belongs to.
 */
package com.tt365.chess2;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    final ChessGame game;

    DismissListener(ChessGame chessGame) {
        game = chessGame;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
