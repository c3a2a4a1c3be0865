/*
 * Timer task that advances an AnimatedAvatarView's active animation pieces by one frame per tick
 * and reschedules itself through scheduleRepaint while any piece stays active.
 */
package com.tt365.blacklist.data;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
	final AnimatedAvatarView owner;

	RepaintTask(AnimatedAvatarView owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.paused) {
			owner.repaintTimer = null;
			return;
		}

		// A task replaced by a redraw no longer matches owner.repaintTask and exits without
		// touching the timer fields.
		if (this != owner.repaintTask)
			return;
		if (owner.frameList == null) {
			owner.repaintTimer = null;
			return;
		}

		boolean dirty = owner.paused ? false : true;
		if (dirty) {
			// 更新所有活动碎片
			dirty = false;
			for (int pos = 0; pos < owner.frameList.size; pos++) {
				Piece piece = ViewPool.get(owner.frameList, pos);
				if (piece == null)
					continue;
				if (piece.active) {
					piece.nextFrame();
					dirty = true;
				}
			}
			// repaintTimer is cleared before rescheduling because scheduleRepaint starts a timer
			// only when this field is null.
			owner.repaintTimer = null;
			if (dirty) {
				owner.scheduleRepaint();
			}
		} else {
			owner.repaintTimer = null;
		}
		return;
	}
}
