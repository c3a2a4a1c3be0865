/*
 * Confirm-button handler that closes the dialog and, for the "Save" action only, saves the game
 * unless the save directory already holds more than 1000 entries. In that case it shows a dialog
 * instead of saving.
 */
package com.tt365.chess2;

import android.content.DialogInterface;

import com.tt365.TT365;

import java.io.File;

final class SaveConfirmListener implements DialogInterface.OnClickListener {
    final ChessGame game;
    private final String action;

    SaveConfirmListener(ChessGame chessGame, String actionName) {
        game = chessGame;
        action = actionName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (action.equals("Save")) {
            File qipuDir = new File(TT365.cacheDir2, "qipu");
            File junqiDir = new File(qipuDir, "junqi");
            // listFiles returns null when the directory is missing or cannot be listed. The save
            // still goes ahead then, so a first save is not blocked.
            File[] files = junqiDir.listFiles();
            if (files == null) {
                game.saveGame();
            } else if (files.length > 1000) {
                TT365.mainView.showDialog("未保存！保存文件数已满，请先删除一些！", 0, null);
            } else {
                game.saveGame();
            }
        }
    }
}
