/*
 * On a click it dismisses the dialog and, only when command is "Save", saves the game record
 * unless the qipu/CChess folder under TT365.cacheDir2 already holds more than 500 entries, in
 * which case a not-saved dialog appears instead.
 */
package com.tt365.chess3;

import android.content.DialogInterface;

import com.tt365.TT365;

import java.io.File;

final class SaveConfirmListener implements DialogInterface.OnClickListener {
	private final String command;
	final ChessGame game;

	SaveConfirmListener(ChessGame game, String command) {
		this.game = game;
		this.command = command;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    dialog.dismiss();		
        if (command.equals("Save")) {
            File qipuDir = new File(TT365.cacheDir2, "qipu");
            File[] files = new File(qipuDir, "CChess").listFiles();
            // A missing folder yields null from listFiles and still saves.
            if (files != null && files.length > 500) {
                TT365.mainView.showDialog("未保存！保存文件数已满，请先删除一些！", 0, null);                              
            } else {
                game.saveRecordFile();  
            }
        }            
	}
}
