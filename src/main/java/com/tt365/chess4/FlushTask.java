/*
 * A timer task that advances each active piece of a game session by one frame and redraws if any
 * piece moved. Before that it checks the session's disposed, remaining, current-task, pieces,
 * canRun and isBusy state, and gives up at the first failure. Most exits clear the session's timer
 * field.
 */
package com.tt365.chess4;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class FlushTask extends TimerTask {

	final GameSession2 game;
	
	FlushTask(GameSession2 game) {
		super();
		this.game = game;
	}
	
	@Override
	public final void run() {
		if (game.disposed) {
			game.timer = null;
			return;
		}
		
		if (game.remaining <= 0) {
			game.timer = null;
			return;
		}
		
		// 已被新的任务取代
		if (this != game.task) {
			// Unlike the other early exits, this one leaves game.timer unchanged.
			return;
		}
		
		if (game.pieces == null) {
			game.timer = null;
			return;
		}
		
		// 不可运行
		if (!game.canRun()) {
			game.timer = null;
			return;
		}
		
		if (game.isBusy()) {
			game.timer = null;
			return;
		}

		boolean ok = false;
		Piece pk = null;
		
		// 刷新处于激活状态的棋子
		for (int i = 0; i < game.pieces.size; i++) {
			pk = ViewPool.get(game.pieces, i);
			if (pk == null || pk.active == false) {
				continue;
			}
			ok = true;
			pk.nextFrame();
		}

		game.timer = null;
		// Redraw happens only when at least one active piece advanced.
		if (ok) game.redraw();
	}
	
}
