/*
 * Reads a whole number of minutes from the dialog and stores it as TT365.activeTimeLimit in
 * milliseconds, then redraws and saves the settings.
 */
package com.tt365;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

final class SetTimeListener implements DialogInterface.OnClickListener {

  private final View dialogView;
  final TT365View view;

  SetTimeListener(TT365View view, View dialogView)
  {
    this.view = view;
    this.dialogView = dialogView;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    try {
    	int n = Integer.parseInt(((EditText)this.dialogView.findViewById(R.id.set_time_et)).getText().toString().trim());
    	// Only values above 5 are accepted, and both non-numeric and empty input show the format
    	// error.
    	if (n > 5) {
    		// The minutes are multiplied as a long and capped at Integer.MAX_VALUE; for example,
    		// 10 minutes becomes 600000 ms.
    		TT365.activeTimeLimit = (int) Math.min(n * (1000L * 60), Integer.MAX_VALUE);
    		this.view.isReady2();
    		TT365.instance.saveSettings();
    	} else {
    		this.view.showDialog("无效时间！最小为6（分钟）。", 0, null);
    	}
    } catch (Throwable t) {
    	this.view.showDialog("格式错误，必须为数字！", 0, null);
    }
  }
}
