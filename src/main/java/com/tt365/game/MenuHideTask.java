/*
 * One-shot tick that advances every active avatar animator of a ChessBoardPanel and, if any
 * advanced, clears hideTimer and calls layoutTopBox to schedule the next tick. It stops without
 * rescheduling when the panel is destroyed, not ready, covered, or has no pool.
 */
package com.tt365.game;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

// 头像动画帧刷新任务。
final class MenuHideTask extends TimerTask {
	final ChessBoardPanel	panel;

	MenuHideTask(ChessBoardPanel panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		if (panel.destroyed) {
			panel.hideTimer = null;
			return;
		}
		// A replaced task returns without touching hideTimer, which now belongs to the newer task.
		if (this != panel.hideTask) {
			return;
		}
		if (panel.thumbnails == null) {
			panel.hideTimer = null;
			return;
		}

		boolean changed = false;
		if (panel.isReady() == false) {
			panel.hideTimer = null;
			return;
		}

		if (panel.release2() == false) {
			for (int i = 0; i < panel.thumbnails.size; i++) {
				Piece f = ViewPool.get(panel.thumbnails, i);
				if (f != null && f.active) {
					changed = true;
					f.nextFrame();
				}
			}
			panel.hideTimer = null;
			if (changed) {
				panel.layoutTopBox();
			}
		} else {
			panel.hideTimer = null;
		}
	}
}
