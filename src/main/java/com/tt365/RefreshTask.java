/*
 * Timer task that advances the animation frame of every active piece in the login screen's item
 * pool and requests a redraw if any piece advanced.
 */
package com.tt365;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	final LoginScreen owner;

	RefreshTask(LoginScreen loginActivity) {
		this.owner = loginActivity;
	}

	@Override
	public final void run() {
		// Once the owner is released, the task only clears refreshTimer. Otherwise it acts only
		// while it is still the owner's current refreshTask, so a superseded task that fires does
		// nothing.
		if (this.owner.released) {
			this.owner.refreshTimer = null;
		} else if (this == this.owner.refreshTask) {
			if (this.owner.itemPool == null) {
				this.owner.refreshTimer = null;
			} else if (!this.owner.isReady()) {
				this.owner.refreshTimer = null;
			} else if (!this.owner.hasOpenMenu()) {
				// obj is just a flag, set when any active piece advances a frame. Null entries and
				// inactive pieces are skipped.
				Object obj = null;
				int i = 0;
				while (i < this.owner.itemPool.size) {
					Piece v = ViewPool.get(this.owner.itemPool, i);
					if (v == null || !v.active) {
						i++;
					} else {
						obj = 1;
						v.nextFrame();
						i++;
					}
				}
				this.owner.refreshTimer = null;
				if (obj != null) {
					this.owner.scheduleRedraw();
				}
			} else {
				this.owner.refreshTimer = null;
			}
		}
	}
}
