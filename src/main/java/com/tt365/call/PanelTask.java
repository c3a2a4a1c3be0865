/*
 * Timer task SipReceiver schedules to show the phone panel later; it always clears owner.mTimer,
 * skips the panel once the receiver has closed, and reports failures as a tip.
 */
package com.tt365.call;

import com.tt365.TT365;

import java.util.TimerTask;

final class PanelTask
        extends TimerTask {
    final SipReceiver owner;

    PanelTask(SipReceiver paramRecver) {
        owner = paramRecver;
    }

    @Override
    public final void run() {
        if (owner.closed) {
            owner.mTimer = null;
        } else {
            try {
                owner.showPhonePanel();
            } catch (Throwable tt) {
                TT365.mainView.showTip("showPhonePanel, ex=" + tt.toString());
            }
            owner.mTimer = null;
        }
    }
}
