/*
 * Advances the owner's active pieces by one frame and schedules another refresh only while at
 * least one piece advanced, so the animation stops once all are idle.
 */
package com.tt365.game3;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

/**
 * Polls redrawing.
 */
final class PollTask extends TimerTask {
	/**
	 * Parent class.
	 */
	final ChessGame owner;

	/**
	 * Constructs task.
	 * 
	 * @param o parent class.
	 */
	PollTask(ChessGame o) {
		super();
		owner = o;
	}

	/**
	 * Updates active pieces and schedules a refresh when any was updated.
	 */
	@Override
	public final void run() {
		if (owner.destroyed) {
			owner.refreshTimer = null;
			return;
		}
		if (owner.avatarAnimation <= 0) {
			owner.refreshTimer = null;
			return;
		}
		// A task that is no longer the owner's current animator exits without touching
		// refreshTimer.
		if (this != owner.animator) {
			return;
		}
		if (owner.moveList == null) {
			owner.refreshTimer = null;
			return;
		}
		if (!owner.isReady()) {
			owner.refreshTimer = null;
			return;
		}
		if (owner.hasOpenPopup()) {
			owner.refreshTimer = null;
			return;
		}
		boolean moved = false;
		for (int i = 0; i < owner.moveList.size; i++) {
			Piece p = ViewPool.get(owner.moveList, i);
			if (p != null && p.active) {
				moved = true;
				p.nextFrame();
			}
		}
		owner.refreshTimer = null;
		if (moved) {
			owner.scheduleRefresh();
		}
	}
}
