/*
 * Save-prompt button handler: for action "Save" it writes the game record unless the record folder
 * is full; other actions just close the dialog.
 */
package com.tt365.game3;

import android.content.DialogInterface;

import com.tt365.TT365;

import java.io.File;

 final class SaveRecordListener implements DialogInterface.OnClickListener {
		final ChessGame owner;
		private final String action;

		SaveRecordListener(ChessGame paramGameBoard, String paramString) {
			this.owner = paramGameBoard;
			this.action = paramString;
		}

		@Override
		public final void onClick(DialogInterface paramDialogInterface,
				int paramInt) {
			paramDialogInterface.dismiss();
			if (this.action.equals("Save")) {
				File file = new File(TT365.cacheDir2, "qipu");
				File[] files = new File(file, "hbq").listFiles();
				// More than 500 files refuses the save; a missing folder gives null and the save
				// goes ahead.
				if ((files != null) && (files.length > 500))
					TT365.mainView.showDialog("未保存！保存文件数已满，请先删除一些！", 0, null);
				else
					this.owner.writeRecordFile();
			}
		}
	}
