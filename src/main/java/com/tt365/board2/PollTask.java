/*
 * Timer task that advances each active piece in the owner's piece set by one frame and redraws the
 * board if any piece moved. Every exit clears the owner's pollTimer except one: a task that is no
 * longer the owner's pendingPoll returns without touching it.
 */
package com.tt365.board2;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class PollTask extends TimerTask {
	final GameFrame owner;

	PollTask(GameFrame owner) {
		this.owner = owner;
	}

	public final void run() {
		if (owner.finished) {
			owner.pollTimer = null;
			return;
		}
		if (owner.pollCount <= 0) {
			owner.pollTimer = null;
			return;
		}
		if (this != owner.pendingPoll) {
			return;
		}
		if (owner.pieceSet == null) {
			owner.pollTimer = null;
			return;
		}
		if (!owner.canPoll()) {
			owner.pollTimer = null;
			return;
		}
		int n = 0;
		if (owner.isGameOver()) {
			owner.pollTimer = null;
			return;
		}
		int i;
		for (i = 0; i < owner.pieceSet.size; i++) {
			Piece piece = ViewPool.get(owner.pieceSet, i);
			if (piece != null && piece.active) {
				n = 1;
				piece.nextFrame();
			}
		}
        owner.pollTimer = null;
		if (n != 0) {
			owner.refreshBoard();
		}
	}
}
