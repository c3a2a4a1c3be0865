/*
 * Timer callback that moves each active piece in its owner page's item cache forward by one frame.
 * It clears owner.refreshTimer and schedules the next run through owner.scheduleRefresh only while
 * at least one piece was active, so ticking stops once every animation is idle. A destroyed,
 * unready or cache-less page stops the ticking at once.
 */
package com.tt365.net;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class SearchResultRefreshTask extends TimerTask {

    final SearchResultPage owner;

    SearchResultRefreshTask(SearchResultPage p) {
        super();

        owner = p;
    }

    @Override
    public final void run() {

        if(owner.destroyed) {
            owner.refreshTimer = null;
            return;
        }

        // A task that is no longer the owner's current refreshTask leaves without clearing
        // refreshTimer, so it can't clear a newer task's timer.
        if(this != owner.refreshTask) {
            return;
        }

        if (owner.itemCache == null) {
            owner.refreshTimer = null;
            return;
        }

        if (!owner.isReady()) {
            owner.refreshTimer = null;
            return;
        }

        boolean rrr = false;
        SearchResultPage.isLocked();
        for (int i = 0; i < owner.itemCache.size; i++) {
            Piece ar = ViewPool.get(owner.itemCache, i);
            if (ar == null) continue;
            if(ar.active) {
                rrr = true;
                ar.nextFrame();
            }
        }

        owner.refreshTimer = null;
        if(rrr)
            owner.scheduleRefresh();
    }
}
