/*
 * One-shot timer task that steps the animated avatar frames of a GameView and, if any moved,
 * chains the next step through layoutTopBox.
 */
package com.tt365.board;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    final GameView owner;

    RefreshTask(GameView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int i;
        // Exits other than the stale-task check null refreshTimer so a later layoutTopBox can
        // schedule again.
        if (this.owner.destroyed) {
            this.owner.refreshTimer = null;
            return;
        }
        // draw replaces refreshTask, so a superseded task exits without touching the newer timer.
        if (this != this.owner.refreshTask) {
            return;
        }
        if (this.owner.photoList == null) {
            this.owner.refreshTimer = null;
            return;
        }
        if (!this.owner.isReady()) {
            this.owner.refreshTimer = null;
            return;
        }
        // While an overlay is up, no frame steps and the chain stops until the next draw.
        if (!this.owner.release2()) {
            boolean animating = false;
            for (i = 0; i < this.owner.photoList.size; i++) {
                Piece t = ViewPool.get(this.owner.photoList, i);
                if (t != null && t.active) {
                    animating = true;
                    t.nextFrame();
                }
            }
            this.owner.refreshTimer = null;
            if (animating) this.owner.layoutTopBox();
            return;
        }
        this.owner.refreshTimer = null;
    }
}
