/*
 * Cancel handler for the hang-up confirmation; it only dismisses the dialog, leaving the call as
 * it is.
 */
package com.tt365.call;

import android.content.DialogInterface;

final class HangupCancelListener implements DialogInterface.OnClickListener {
    final CallView view;

    HangupCancelListener(CallView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
