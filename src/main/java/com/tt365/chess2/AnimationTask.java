/*
 * Runs one timer-driven animation step for the game's pieces and asks the game for another step
 * while any piece is still active. Before stepping it stops, clearing game.animationTimer, if the
 * game is over, no animations are counted, there is no piece pool, or the game is not ready or
 * already animating.
 */
package com.tt365.chess2;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class AnimationTask extends TimerTask {
    final ChessGame game;

    AnimationTask(ChessGame chessGame) {
        game = chessGame;
    }

    @Override
    public final void run() {
        if (game.gameOver) {
            game.animationTimer = null;
            return;
        }
        if (game.animationCount <= 0) {
            game.animationTimer = null;
            return;
        }
        // A task that is no longer game.currentAnimation returns without touching the timer, so a
        // superseded task cannot clear or restart the chain.
        if (this != game.currentAnimation) return;
        if (game.pieces == null) {
            game.animationTimer = null;
            return;
        }
        if (!game.isReady()) {
            game.animationTimer = null;
            return;
        }
        if (game.isAnimating()) {
            game.animationTimer = null;
            return;
        }
        boolean found = false;
        for (int i = 0; i < game.pieces.size; i++) {
            Piece entry = ViewPool.get(game.pieces, i);
            if (entry != null && entry.active) {
                found = true;
                entry.nextFrame();
            }
        }
        // Cleared before startNextStep so that a new timer can be created for the next step.
        game.animationTimer = null;
        if (found) {
            game.startNextStep();
        }
    }
}
