/*
 * One-shot TimerTask behind the avatar animation: unless the view is closed, has replaced this
 * task, or is not ready or covered, it advances every active sprite one frame and asks for the
 * next tick.
 */
package com.tt365.board2;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {
	final GameView owner;

	BlinkTask(GameView g){
		owner = g;
	}

	@Override
	public final void run(){
		if (owner.closed) {
			owner.timer = null;
			return;
		}
		if (this != owner.timerTask) {return;}
		if (owner.sprites == null) {
			owner.timer = null;
			return;
		}
		if (owner.isReady() == false) {
			owner.timer = null;
			return;
		}
		if (owner.release2()) {
			owner.timer = null;
			return;
		}

		boolean blinking = false;
		for (int i = 0; i < owner.sprites.size; i++) {
			Piece piece = ViewPool.get(owner.sprites, i);
			if (piece == null || piece.active == false) {continue;}
			blinking = true;
			piece.nextFrame();
		}
		// Timer is nulled first so layoutTopBox builds a fresh one.
		owner.timer = null;
		if (blinking) {owner.layoutTopBox();}
	}
}
