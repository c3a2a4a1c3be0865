/*
 * Timer step for PlayerMenuScreen's animated avatars: advances every active pooled piece by one
 * frame and asks the screen to schedule another step while any piece is active. It clears
 * refreshTimer and stops when the screen is disposed, has no pool, is not ready, or has an overlay
 * open (release2).
 */
package com.tt365.chess2;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    final PlayerMenuScreen owner;

    RefreshTask(PlayerMenuScreen screen) {
        owner = screen;
    }

    @Override
    public final void run() {
        if (owner.disposed) {
            owner.refreshTimer = null;
            return;
        }
        // A task no longer stored as owner.refreshTask returns without clearing the timer, leaving
        // the current task's chain intact.
        if (this != owner.refreshTask) return;
        if (owner.animations == null) {
            owner.refreshTimer = null;
            return;
        }
        if (!owner.isReady()) {
            owner.refreshTimer = null;
            return;
        }
        if (owner.release2()) {
            owner.refreshTimer = null;
            return;
        }
        boolean found = false;
        for (int i = 0; i < owner.animations.size; i++) {
            Piece entry = ViewPool.get(owner.animations, i);
            if (entry != null && entry.active) {
                found = true;
                entry.nextFrame();
            }
        }
        // Cleared before scheduleRefresh, which refuses to start while a timer is present.
        owner.refreshTimer = null;
        if (found) {
            owner.scheduleRefresh();
        }
    }
}
