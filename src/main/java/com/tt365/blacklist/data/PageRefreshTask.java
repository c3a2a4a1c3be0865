/*
 * One-shot timer task that steps the active animation pieces of a ThumbnailPageView and then
 * schedules its successor. ThumbnailPageView.scheduleRefresh runs it 80 ms later. It stops when
 * the view is cancelled, has been superseded, has no pool or has a busy row, and it clears
 * refreshTimer where it stops so a later scheduleRefresh can start again. Otherwise it advances
 * every active piece, disposes of its own timer and, only if something advanced, schedules the
 * next run.
 */
package com.tt365.blacklist.data;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

// Advances the animated thumbnails of a ThumbnailPageView
final class PageRefreshTask extends TimerTask
{
    final ThumbnailPageView pageView;

    PageRefreshTask(final ThumbnailPageView pageView)
    {
        this.pageView = pageView;
    }

    @Override
    public final void run()
    {
        boolean isProceed = true;
        if(this.pageView.isCanceled)
        {
            this.pageView.refreshTimer = null;
            isProceed = false;
        }

        if(isProceed)
        {
            // A task that is no longer refreshWorker was replaced by draw or a newer schedule; it
            // leaves refreshTimer alone because that timer now belongs to the newer task.
            if(this != this.pageView.refreshWorker)
            {
                isProceed = false;
            }
        }

        if(isProceed)
        {
            if(this.pageView.viewPool == null)
            {
                this.pageView.refreshTimer = null;
                isProceed = false;
            }
        }

        if(isProceed)
        {
            if(this.pageView.isCanceled)
            {
                isProceed = false;
            }

            if(!isProceed)
            {
                this.pageView.refreshTimer = null;
            }
        }

        if(isProceed)
        {
            ThumbnailPageView feed = this.pageView;
            boolean busy;
            // A dragging popup or a selected action bar pauses animation; the chain ends until
            // something schedules it again.
            if(feed.row.page.popup == null || !feed.row.page.popup.dragging)
            {
                busy = feed.row.actionBar.selected;
            } else {
                busy = true;
            }

            if(busy)
            {
                this.pageView.refreshTimer = null;
                isProceed = false;
            }
        }

        if(isProceed)
        {
            boolean updated = false;

            for(int i = 0; i < this.pageView.viewPool.size; ++i)
            {
                Piece slot = ViewPool.get(this.pageView.viewPool, i);
                if(slot != null)
                {
                    if(slot.active)
                    {
                        slot.nextFrame();
                        updated = true;
                    }
                }
            }

            // Cancelling its own Timer ends that timer's thread after this run. refreshTimer must
            // be null before scheduleRefresh, because scheduleRefresh only starts a timer when
            // none is recorded.
            if(this.pageView.refreshTimer != null)
            {
                this.pageView.refreshTimer.cancel();
            }
            this.pageView.refreshTimer = null;
            if(updated)
            {
                this.pageView.scheduleRefresh();
            }
        }
    }
}
