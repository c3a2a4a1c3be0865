/*
 * Timer task that advances one frame of each active piece in a ChatListView's pool and redraws the
 * view once if any piece moved. If the view is destroyed, has no pool, isn't ready or a menu is
 * showing, it draws nothing and only clears redrawTimer.
 */
package com.tt365.net;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class ChatListCheckPendingTask extends TimerTask {
    final ChatListView game;

    ChatListCheckPendingTask(ChatListView view) {
        this.game = view;
    }

    @Override
    public final void run() {
        if (game.destroyed) {
            game.redrawTimer = null;
        } else if (this == game.redrawTask) {
            if (game.drawablePool == null) {
                game.redrawTimer = null;
            } else if (!game.isReady()) {
                game.redrawTimer = null;
            } else if (ChatListView.isMenuShowing()) {
                game.redrawTimer = null;
            } else {
                // cancelled becomes true when at least one active piece advanced; only then is the
                // view redrawn, once, after the loop.
                boolean cancelled = false;

                for (int i = 0; i < game.drawablePool.size; i++) {
                    Piece p = ViewPool.get(game.drawablePool, i);
                    if (p != null && p.active) {
                        cancelled = true;
                        p.nextFrame();
                    }
                }

                game.redrawTimer = null;
                if (cancelled) {
                    game.drawToSurface();
                }
            }
        }
    }
}
