package com.tt365.net;

import java.util.TimerTask;

/**
 * Timer callback that starts the network send thread on every run.
 */
final class SyncTask extends TimerTask {
    @Override
    public final void run() {
        if (com.tt365.TT365.rootNode == null) // logged out (离去) since: the next login makes its own connection
            return;
        ChatManager.startSendThread();
    }
}
