/*
 * Confirm handler for a ChessGame save prompt. For the "Save" action it counts the entries in
 * qipu/cchess under TT365.cacheDir2, then either refuses with a full-folder message or calls
 * saveRecord. Any other action only dismisses.
 */
package com.tt365.game;

import android.content.DialogInterface;

import com.tt365.TT365;

import java.io.File;

final class SaveConfirmListener implements DialogInterface.OnClickListener {
    final ChessGame owner;
    private final String action;
    
    SaveConfirmListener(ChessGame game, String actionType) {
        owner = game;
        action = actionType;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (action.equals("Save")) {
            File qipuDir1 = new File(TT365.cacheDir2, "qipu");
            File qipuDir2 = new File(qipuDir1, "cchess");
            File[] files = qipuDir2.listFiles();
            // More than 500 entries blocks saving; 500 or fewer, or a missing folder (listFiles
            // returns null), lets saveRecord run.
            if (files != null && files.length > 500) {
                TT365.mainView.showDialog("未保存！保存文件数已满，请先删除一些！", 0, null);
            } else {
                owner.saveRecord();
            }
        }

    }
}
