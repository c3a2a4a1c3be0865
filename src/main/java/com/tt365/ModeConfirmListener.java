/*
 * Handles the confirm button of the network prompt: mode 10 opens Wi-Fi settings only if a Wi-Fi
 * prompt is pending, mode 11 always opens wireless settings, and any other mode just redraws the
 * view. The dialog is then removed from TT365View's tracking.
 */
package com.tt365;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ModeConfirmListener
  implements DialogInterface.OnClickListener
{
  private final int mode;
  final TT365View view;

  ModeConfirmListener(TT365View view, int mode)
  {
    this.view = view;
    this.mode = mode;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    if (this.mode == 10) {
    	if (TT365.wifiPromptPending) {
    		TT365.wifiPromptPending = false;
    		TT365.instance.openWifiSettings();
    	}
    	// The settings prompt flag is cleared for modes 10 and 11, and mode 11 also clears the
    	// pending Wi-Fi flag.
    	TT365.settingsPromptShown = false;
    } else if (this.mode == 11) {
    	TT365.wifiPromptPending = false;
    	TT365.settingsPromptShown = false;
    	TT365.instance.openWirelessSettings();
    } else {
      this.view.isReady2();
    }
    TT365View.removeDialog((AlertDialog)dialog);
  }
}
