/*
 * Handles the save dialog's button: for the "Save" action it saves the table's record unless the
 * save folder already has too many files.
 */
package com.tt365.game4;

import android.content.DialogInterface;

import com.tt365.TT365;

import java.io.File;

/** Save game dialog handler */
final class SaveDialogListener implements DialogInterface.OnClickListener {
    final GameState table;
    private final String action;

    SaveDialogListener(GameState tbl, String act) {
        this.table = tbl;
        this.action = act;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (action.equals("Save")) {
            // Save game
            File saveDir = new File(TT365.cacheDir2, "qipu");
            // Over 1000 files in qipu/sg blocks saving with a message; when the folder can't be
            // listed, listFiles gives null and the record is saved.
            File[] files = new File(saveDir, "sg").listFiles();
            if (files != null && files.length > 1000) {
                TT365.mainView.showDialog("未保存！保存文件数已满，请先删除一些！", 0,
                        null);
            } else {
                table.saveRecord();
            }
        }
    }
}
