/*
 * Closes the dialog and, for the "Save" action, saves the session's record unless the record
 * folder under the cache directory already holds more than 500 entries, in which case a dialog
 * asks the user to delete some first.
 */
package com.tt365.chess4;

import android.content.DialogInterface;

import com.tt365.TT365;

import java.io.File;

final class SaveConfirmListener
        implements DialogInterface.OnClickListener {

    final GameSession2 game;
    private final String action;

    SaveConfirmListener(GameSession2 aTT2, String action) {
        this.game = aTT2;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {

        File[] aFiles;

        dialogInterface.dismiss();

        if (this.action.equals("Save")) {
            File saveDir = new File(TT365.cacheDir2, "qipu");
            saveDir = new File(saveDir, "wzq");
            aFiles = saveDir.listFiles();

            // listFiles returns null when the folder does not exist yet, so a first save goes
            // ahead; 500 entries still saves and 501 refuses.
            if ((aFiles != null) && (aFiles.length > 500)) {
                TT365.mainView.showDialog("未保存！保存文件数已满，请先删除一些！", 0, null);
            }
            else {
                this.game.saveRecord();
            }
        }
    }
}
