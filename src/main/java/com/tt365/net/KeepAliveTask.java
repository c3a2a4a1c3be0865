/*
 * On each timer run, asks ChatManager to start the relay thread when relay is enabled.
 */
package com.tt365.net;

import com.tt365.TT365;

import java.util.TimerTask;

final class KeepAliveTask extends TimerTask {
    @Override
    public final void run() {
        if (TT365.relayEnabled) {
            ChatManager.startRelayThread();
        }
    }
}
