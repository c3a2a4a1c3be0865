/*
 * When a surface view exists, marks it playing, then calls pause2 on the given view, then isReady2
 * on the main view, in that order.
 */
package com.tt365;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
    private final TT365View view;

    RepaintTask(TT365View view) {
        super();
        this.view = view;
    }

    @Override
    public final void run() {
        if (TT365.surfaceView != null) {
            TT365.surfaceView.playing = true;
            view.pause2();
            TT365.mainView.isReady2();
        }
    }

}
