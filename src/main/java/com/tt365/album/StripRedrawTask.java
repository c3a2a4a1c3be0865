/*
 * Timer task that moves each active animation piece of a ThumbnailStrip's view pool forward one
 * frame and, while any piece is active, has the strip schedule another run.
 */
package com.tt365.album;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class StripRedrawTask extends TimerTask {
	final ThumbnailStrip owner;

	StripRedrawTask(ThumbnailStrip owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		if(this.owner.destroyed) {
			this.owner.timer = null;
		}
		else if(this != this.owner.timerTask) {
		}
		else if(this.owner.viewPool == null) {
			this.owner.timer = null;
		}
		else if(!this.owner.isReady()) {
			this.owner.timer = null;
		}
		else {
			ThumbnailStrip strip = this.owner;
			boolean advanced = false;
			int i;
			for(i = 0; i < this.owner.viewPool.size; ++i) {
				Piece piece = ViewPool.get(this.owner.viewPool, i);
				if(piece == null) {
				}
				else if(!piece.active) {
				}
				else {
					advanced = true;
					piece.nextFrame();
				}
			}

			// timer is cleared first because scheduleRedraw only starts a new timer when none is
			// set.
			this.owner.timer = null;
			if(advanced) {
				this.owner.scheduleRedraw();
			}
		}
	}
}
