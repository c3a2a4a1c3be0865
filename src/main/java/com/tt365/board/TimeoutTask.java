/*
 * Timer task that advances one frame of every active Piece in the owner's assetLoader. It does so
 * only while the game is live, animating, ready and not awaiting a redraw, and relays out the top
 * box if any frame moved.
 */
package com.tt365.board;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask
{
    final ChessGame owner;

    TimeoutTask(ChessGame game)
    {
        this.owner = game;
    }

    @Override
    public final void run()
    {
        // Set to 1 once any piece advanced.
        byte b = 0;
        if (owner.destroyed) {
            owner.timer = null;
        } else if (owner.avatarAnimation <= 0) {
            owner.timer = null;
        } else if (this != owner.timerTask) {
        } else if (owner.assetLoader == null) {
            owner.timer = null;
        } else if (!owner.isReady()) {
            owner.timer = null;
        } else if (!owner.needsRedraw()) {
            for (int i = 0; i < owner.assetLoader.size; i++) {
                Piece piece = ViewPool.get(owner.assetLoader, i);
                if (piece != null && piece.active) {
                    b = 1;
                    piece.nextFrame();
                }
            }
            // Cleared in every non-stale branch, whether or not frames advanced.
            owner.timer = null;
            if (b != 0) {
                owner.layoutTopBox();
            }
        } else {
            owner.timer = null;
        }
    }
}
