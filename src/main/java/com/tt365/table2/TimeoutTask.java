/*
 * Timer task that advances each active sprite of a table by one frame and lays out the top box
 * when any sprite moved. It clears table.timer on every path except when it is no longer the
 * table's aiTask, in which case it does nothing. Animation also stops if the table is destroyed,
 * not ready, needs a redraw, or has avatarAnimFlag at zero or below.
 */
package com.tt365.table2;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {
	final DoudizhuTable table;

	TimeoutTask(DoudizhuTable table) {
		super();
		this.table = table;
	}

	@Override
	public final void run() {
		if (table.destroyed) {
			table.timer = null;
		} else if (table.avatarAnimFlag <= 0) {
			table.timer = null;
		} else if (this == table.aiTask) {
			if (table.spritePool == null) {
				table.timer = null;
			} else if (!table.isReady()) {
				table.timer = null;
			} else if (table.needsRedraw()) {
				table.timer = null;
			} else {
				boolean flag = false;
				for (int i = 0; i < table.spritePool.size; i++) {
					Piece sprite = ViewPool.get(table.spritePool, i);
					if (sprite != null && sprite.active) {
						flag = true;
						sprite.nextFrame();
					}
				}
				table.timer = null;
				if (flag) {
					table.layoutTopBox();
				}
			}
		}
	}
}
