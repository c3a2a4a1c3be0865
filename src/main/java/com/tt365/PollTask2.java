/*
 * A timer tick that steps the animations of a BackgroundScreen. It does nothing when the screen is
 * paused, when it is not the task currently stored in screen.inputTask, when the item list is
 * null, or when the screen is not ready. When the screen is not busy, it advances each active
 * Piece by one frame and schedules a redraw if any piece moved. Every return path clears
 * screen.refreshTimer except the one for a superseded task.
 */
package com.tt365;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class PollTask2 extends TimerTask {
    final BackgroundScreen screen;
    PollTask2(BackgroundScreen screen) {
        super();
        this.screen = screen;
    }

    @Override
    public final void run() {
        if (screen.paused) {
            screen.refreshTimer = null;
            return;
        }
        // Only the task stored in inputTask does any work. Older tasks exit here and leave
        // refreshTimer as it is.
        if(this!=screen.inputTask){
            return;
        }
        Piece c;
        boolean s = false;
        if(screen.itemList==null){
            screen.refreshTimer = null;
            return;
        }
        if(!screen.isReady()){
            screen.refreshTimer = null;
            return;
        }
        if(!screen.isBusy()){
            for (int i = 0; i < screen.itemList.size; i++) {
                // Null entries and inactive pieces are skipped, and s records whether any piece
                // advanced.
                c = ViewPool.get(screen.itemList, i);
                if(c!=null && c.active){
                    s = true;
                    c.nextFrame();
                }
            }
            screen.refreshTimer = null;
            // A redraw is requested only when at least one piece actually moved.
            if(s)
                screen.scheduleRedraw();
        } else {
            screen.refreshTimer = null;
        }
    }
}
