package com.tt365.net;

import com.tt365.loader.Piece;
import com.tt365.loader.ViewPool;

import java.util.TimerTask;

/**
 * Acts only while it is still the panel's refreshTask, so a replaced task does nothing. Otherwise
 * refreshTimer is cleared on every path.
 */
final class CheckPendingTask extends TimerTask {
  final NearbyPanel game;

  CheckPendingTask(NearbyPanel game) {
    this.game = game;
  }

  @Override
  public final void run() {
    if (game.destroyed) {
      game.refreshTimer = null;
    } else if (this == game.refreshTask) {
      if (game.imageLoader == null) {
        game.refreshTimer = null;
      } else if (!game.isReady()) {
        game.refreshTimer = null;
      } else if (game.hasOpenMenu()) {
        game.refreshTimer = null;
      } else {
        boolean cancelled = false;

        for (int i = 0; i < game.imageLoader.size; ++i) {
          Piece piece = ViewPool.get(game.imageLoader, i);
          if (piece != null && piece.pending) {
            cancelled = true;
            piece.cancel();
          }
        }

        game.refreshTimer = null;
        // reset runs only if at least one pending piece was cancelled.
        if (cancelled) {
          game.reset();
        }
      }
    }
  }
}
