package com.tt365.blacklist.data;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

// Advances the animated thumbnails of a ThumbnailPageView
final class PageRefreshTask extends TimerTask
{
    final ThumbnailPageView mLink;

    PageRefreshTask(final ThumbnailPageView aBackRef)
    {
        this.mLink = aBackRef;
    }

    /**
     * Runs on the Timer's own thread. Every stop clears refreshTimer so scheduleRefresh can start
     * again, except for a superseded task, which leaves the field to the newer timer.
     */
    @Override
    public final void run()
    {
        boolean isProceed = true;
        if(this.mLink.isCanceled)
        {
            this.mLink.refreshTimer = null;
            isProceed = false;
        }

        if(isProceed)
        {
            if(this != this.mLink.refreshWorker)
            {
                isProceed = false;
            }
        }

        if(isProceed)
        {
            if(this.mLink.viewPool == null)
            {
                this.mLink.refreshTimer = null;
                isProceed = false;
            }
        }

        if(isProceed)
        {
            if(this.mLink.isCanceled)
            {
                isProceed = false;
            }

            if(!isProceed)
            {
                this.mLink.refreshTimer = null;
            }
        }

        if(isProceed)
        {
            ThumbnailPageView feed = this.mLink;
            boolean busy;
            // A visible popup or an active action bar pauses the animation until the next draw
            // restarts it.
            if(feed.row.page.popup == null || !feed.row.page.popup.dragging)
            {
                busy = feed.row.actionBar.selected;
            } else {
                busy = true;
            }

            if(busy)
            {
                this.mLink.refreshTimer = null;
                isProceed = false;
            }
        }

        if(isProceed)
        {
            boolean updated = false;

            for(int i = 0; i < this.mLink.viewPool.size; ++i)
            {
                Piece slot = ViewPool.get(this.mLink.viewPool, i);
                if(slot != null)
                {
                    if(slot.active)
                    {
                        slot.nextFrame();
                        updated = true;
                    }
                }
            }

            // Cleared before rescheduling, since scheduleRefresh only starts a timer when the
            // field is null.
            if(this.mLink.refreshTimer != null)
            {
                this.mLink.refreshTimer.cancel();
            }
            this.mLink.refreshTimer = null;
            if(updated)
            {
                this.mLink.scheduleRefresh();
            }
        }
    }
}
