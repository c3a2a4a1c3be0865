/*
 * On confirm with action "Save", saves the owner's game to storage. It first counts entries in
 * chess/qipus under the app data directory and shows a message dialog instead when there are too
 * many.
 */
package com.tt365.board;

import android.content.DialogInterface;

import com.tt365.TT365;

import java.io.File;

final class SaveConfirmListener implements DialogInterface.OnClickListener
{
    final ChessGame owner;
    private final String action;

    SaveConfirmListener(ChessGame game, String action)
    {
        this.owner = game;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
        // Any other action string only dismisses.
        if (action.equals("Save")) {
            File dir = new File(TT365.dataDir, "chess");
            dir = new File(dir, "qipus");
            File[] files = dir.listFiles();
            // listFiles gives null when the folder is missing or unreadable, and saving then
            // proceeds. Exactly 500 entries still saves, while 501 blocks it.
            if (files != null && files.length > 500) {
                TT365.mainView.showDialog("\u672a\u4fdd\u5b58\uff01\u4fdd\u5b58\u6587\u4ef6\u6570\u5df2\u6ee1\uff0c\u8bf7\u5148\u5220\u9664\u4e00\u4e9b\uff01", 0, null);
            } else {
                owner.saveToFile();
            }
        }
    }
}
