/*
 * A timer tick that calls triggerPendingAction on the screen unless the screen is paused. It
 * prints any Throwable, and every path ends with screen.blinkTimer set to null.
 */
package com.tt365;

import java.util.TimerTask;

final class UpdateTask extends TimerTask {
    final BackgroundScreen screen;
    UpdateTask(BackgroundScreen screen) {
        super();
        this.screen = screen;
    }

    @Override
    public final void run() {
        try{
            if (screen.paused) {
                screen.blinkTimer = null;
                return;
            }
            screen.triggerPendingAction();
        }catch(Throwable t){
            t.printStackTrace();
        }
        screen.blinkTimer = null;
    }
}
