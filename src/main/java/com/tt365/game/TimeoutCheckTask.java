package com.tt365.game;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

/**
 * Timer task that advances each active piece in owner.moveTimer by one frame and re-lays out the
 * top box when any of them moved.
 */
final class TimeoutCheckTask extends TimerTask {
    final ChessGame owner;

    TimeoutCheckTask(ChessGame game) {
        owner = game;
    }

    @Override
    public final void run() {
        int modified = 0;
        // Every branch except the stale-task one clears owner.clockTimer, whether or not any frame
        // advanced.
        if (owner.disposed) {
            owner.clockTimer = null;
        } else if (owner.avatarAnim <= 0) {
            owner.clockTimer = null;
        } else if (this != owner.gameListener) {
            // no-op
        } else if (owner.moveTimer == null) {
            owner.clockTimer = null;
        } else if (!owner.canTick()) {
            owner.clockTimer = null;
        } else if (!owner.isBusy()) {
            // Only pieces with the active flag get nextFrame; null slots from ViewPool.get are
            // skipped.
            for (int index = 0; index < owner.moveTimer.size; ++index) {
                Piece piece = ViewPool.get(owner.moveTimer, index);
                if (piece != null && piece.active) {
                    modified = 1;
                    piece.nextFrame();
                }
            }

            owner.clockTimer = null;
            // layoutTopBox runs only when at least one piece advanced.
            if (modified != 0) {
                owner.layoutTopBox();
            }
        } else {
            owner.clockTimer = null;
        }

    }
}
