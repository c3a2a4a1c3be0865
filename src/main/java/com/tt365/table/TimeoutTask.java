/*
 * Timer step for one table's card animation: if the table is live, animating, ready and not
 * awaiting refresh, it advances each active Piece in cardCache one frame and lays out the top box
 * if any moved.
 */
package com.tt365.table;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {
	TimeoutTask(DoudizhuTable doudizhuTable) {
		this.table = doudizhuTable;
	}

	@Override
	public final void run() {
		if (this.table.disposed) {
			this.table.blinkTimer = null;
		} else if (this.table.avatarAnimFlag <= 0) {
			this.table.blinkTimer = null;
		} else if (this == this.table.blinkTask) {
			if (this.table.cardCache == null) {
				this.table.blinkTimer = null;
			} else if (!this.table.isReady()) {
				this.table.blinkTimer = null;
			} else if (this.table.needsRefresh()) {
				this.table.blinkTimer = null;
			} else {
				boolean released = false;
				for (int i = 0; i < this.table.cardCache.count; ++i) {
					Piece piece = ViewPool.get(this.table.cardCache, i);
					if (piece != null && piece.active) {
						released = true;
						piece.nextFrame();
					}
				}
				this.table.blinkTimer = null;
				if (released) {
					this.table.layoutTopBox();
				}
			}
		}
	}

	final DoudizhuTable table;

}
