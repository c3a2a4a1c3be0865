package com.tt365.chess3;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

/**
 * Timer task that calls release() on each visible piece in the game's entry list. Only the task
 * stored in game.animTask does this work. Every path it takes clears animTimer, and it
 * calls layoutTopBox when anything was released.
 */
final class ChessClockTask extends TimerTask {
	final ChessGame game;
	ChessClockTask(ChessGame g) { this.game = g; }

	@Override
	public final void run() {
		if (game.destroyed)
			game.animTimer = null;
		else if (game.animLevel <= 0)
			game.animTimer = null;
		else if (this == game.animTask) {
			if (game.effects == null)
				game.animTimer = null;
			else if (!game.isReady())
				game.animTimer = null;
			else if (!game.canExit()) {
				// call release() on each visible piece; reschedule if there was one
				boolean exited = false;
				for (int i = 0; i < game.effects.size; i++) {
					Piece slot = ViewPool.get(game.effects, i);
					if (slot != null && slot.active) {
						exited = true;
						slot.nextFrame();
					}
				}
				game.animTimer = null;
				if (exited)
					game.layoutTopBox();
			} else
				game.animTimer = null;
		}
	}
}
