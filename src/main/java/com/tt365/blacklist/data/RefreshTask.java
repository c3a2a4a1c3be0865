/*
 * One-shot timer tick for a ThumbnailGrid: it advances each active piece in the grid's frame
 * cache, then drops the timer and reschedules only if some piece advanced.
 */
package com.tt365.blacklist.data;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	final ThumbnailGrid owner;

	RefreshTask(ThumbnailGrid grid) {
		this.owner = grid;
	}

	@Override
	public final void run() {
		if (this.owner.stopped) {
			this.owner.timer = null;
			return;
		}
		// A task replaced or cleared by stopTimer is stale, so it returns without touching the
		// grid's timer.
		if (this != this.owner.timerTask)
			return;
		if (this.owner.frameCache == null) {
			this.owner.timer = null;
			return;
		}
		boolean ready = this.owner.host.page.isReady();
		boolean stopped = this.owner.stopped;
		if ((ready) && (WeiboPage.composer == null) && (!stopped)) {
			boolean redraw = false;
			for (int index = 0; index < this.owner.frameCache.size; index++) {
				Piece piece = ViewPool
						.get(this.owner.frameCache,
								index);
				if ((piece != null) && (piece.active)) {
					piece.nextFrame();
					redraw = true;
				}
			}
			// The timer must be cleared first because scheduleRefresh only creates a new timer
			// when none is set.
			if (this.owner.timer != null)
				this.owner.timer.cancel();
			this.owner.timer = null;
			if (redraw)
				this.owner.scheduleRefresh();
		} else {
			this.owner.timer = null;
		}
	}
}
