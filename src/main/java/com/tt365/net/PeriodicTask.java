/*
 * Timer task that advances the frames of active pieces in a GroupInfoScreen's image cache and
 * repaints if any advanced. It clears repaintTimer and does nothing else when the owner is
 * closing, has no cache or the chat screen is hidden.
 */
package com.tt365.net;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class PeriodicTask extends TimerTask 
{
	final GroupInfoScreen owner;

	PeriodicTask(GroupInfoScreen owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (this.owner.closing) {
			this.owner.repaintTimer = null;
			return;
		}
		// Only the owner's current repaintTask acts; superseded tasks return doing nothing.
		if (this == this.owner.repaintTask) {
			if (this.owner.imageCache == null) {
				this.owner.repaintTimer = null;
				return;
			}
			if (!GroupInfoScreen.isChatScreenShown()) {
				this.owner.repaintTimer = null;
				return;
			}

			GroupInfoScreen.isLocked();
			boolean paint = false;
			for (int i = 0; i < this.owner.imageCache.size; i++) {
				Piece view = ViewPool.get(
						this.owner.imageCache, i);
				if (view != null) {
					if (view.active) {
						paint = true;
						view.nextFrame();
					}
				}
			}
			this.owner.repaintTimer = null;
			if (paint) {
				this.owner.repaintScreen();
			}
		}
	}

}
