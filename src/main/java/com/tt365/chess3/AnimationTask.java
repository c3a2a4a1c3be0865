/*
 * Advances one frame of every active effect on a ChessPanel, but only while the panel is
 * unfinished and ready and no sub-page or menu is open. If anything moved, it queues the next
 * frame through layoutTopBox.
 */
package com.tt365.chess3;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class AnimationTask extends TimerTask {
	final ChessPanel panel;
	AnimationTask(final ChessPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void run() {
		if (panel.finished)
			panel.animTimer = null;
		else if (this != panel.animTask)
			; //已失效(已有新的任务)
		else if (panel.effects == null)
			panel.animTimer = null;
		else if (!panel.isReady())
			panel.animTimer = null;
		else if (!panel.release2()) { // 没有打开的子页面或菜单
			boolean needRepaint = false;
			for (int i = 0; i < panel.effects.size; i++) {
				Piece effect = ViewPool.get(panel.effects, i);
				if (effect == null)
					;
				else if (effect.active) {
					needRepaint = true;
					effect.nextFrame();
				}
			}
			// This is cleared before layoutTopBox, which returns early while animTimer is
			// non-null; otherwise the next frame would never be scheduled.
			panel.animTimer = null;
			if (needRepaint)
				panel.layoutTopBox();
		} else
			panel.animTimer = null;
	}
}
