/*
 * Runs one timer tick of a MatchScreen's avatar animation. It advances each active piece by one
 * frame and reschedules itself through layoutTopBox only when some piece was active. It stops,
 * clearing screen.timer, when the screen is destroyed, not ready, has no pieces or is covered by
 * an overlay.
 */
package com.tt365.game2;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

	final MatchScreen screen;

	RefreshTask(MatchScreen matchScreen) {
		screen = matchScreen;
	}

	@Override
	public final void run() {
		if (screen.destroyed) {
			screen.timer = null;
			return;
		}

		// A task replaced by a newer one exits without touching timer, which now belongs to the
		// newer task.
		if (this != screen.timerTask) {
			return;
		}

		if (screen.pieceList == null) {
			screen.timer = null;
			return;
		}

		if (!screen.isReady()) {
			screen.timer = null;
			return;
		}
		boolean sync = false;
		// Animation pauses while an overlay or menu covers the panel; a later draw restarts it.
		if (!screen.hasOverlay()) {
			int index = 0;
			while (index < screen.pieceList.size) {
				Piece piece = ViewPool.get(screen.pieceList, index);
				if (piece != null) {
					if (piece.active) {
						sync = true;
						piece.nextFrame();
					}
				}
				index += 1;
			}
			screen.timer = null;
			if (sync) {
				screen.layoutTopBox();
				return;
			}
		} else {
			screen.timer = null;
			return;
		}
	}
}
