/*
 * OK handler for the hang-up confirmation built by CallView.confirmHangup; it calls the static
 * CallView.onHangupConfirmed.
 */
package com.tt365.call;

import android.content.DialogInterface;

final class HangupOkListener implements DialogInterface.OnClickListener {
    final CallView view;

    HangupOkListener(CallView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallView callView = this.view;
        CallView.onHangupConfirmed();
    }
}
