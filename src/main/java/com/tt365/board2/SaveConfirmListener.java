/*
 * Handles a confirm click. When the listener was built with the action "Save", it asks the owner
 * to save the game unless the save folder is full, in which case it shows a notice instead. Any
 * other action only dismisses the dialog.
 */
package com.tt365.board2;

import android.content.DialogInterface;

import com.tt365.TT365;

import java.io.File;

final class SaveConfirmListener
  implements DialogInterface.OnClickListener
{
  final GameFrame owner;
  private final String action;
  
  SaveConfirmListener(GameFrame owner, String action)
  {
    this.owner = owner;
    this.action = action;
  }
  
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    if (this.action.equals("Save"))
    {

      // The folder is dataDir/tiaoqi/qipus, and listFiles counts its subfolders as well as its
      // files.
      File qipuDir = new File(TT365.dataDir, "tiaoqi");
      File tiaoqiDir = new File(qipuDir, "qipus");
      File[] files = tiaoqiDir.listFiles();
      // Saving is refused once tiaoqi/qipus holds more than 500 entries. A missing folder (null
      // listing) still saves.
      if ((files != null) && (files.length > 500)) {
        TT365.mainView.showDialog("未保存！保存文件数已满，请先删除一些！", 0, null);
      } else {
        this.owner.saveGame();
      }
    }
  }
}
