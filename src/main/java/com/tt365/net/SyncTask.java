package com.tt365.net;

import java.util.TimerTask;

/**
 * Timer callback that starts the network send thread on every run.
 */
final class SyncTask extends TimerTask {
    @Override
    public final void run() {
        ChatManager.startSendThread();
    }
}
