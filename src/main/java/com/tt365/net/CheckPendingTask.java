/*
 * Timer task that advances one frame of each active piece in a NearbyPanel's pool and redraws once
 * if any moved. It clears redrawTimer in every case except when it is no longer the panel's
 * redrawTask.
 */
package com.tt365.net;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class CheckPendingTask extends TimerTask {
  final NearbyPanel game;

  CheckPendingTask(NearbyPanel game) {
    this.game = game;
  }

  @Override
  public final void run() {
    if (game.destroyed) {
      game.redrawTimer = null;
    } else if (this == game.redrawTask) {
      if (game.piecePool == null) {
        game.redrawTimer = null;
      } else if (!game.isReady()) {
        game.redrawTimer = null;
      } else if (game.hasOpenMenu()) {
        game.redrawTimer = null;
      } else {
        boolean cancelled = false;

        for (int i = 0; i < game.piecePool.size; ++i) {
          Piece piece = ViewPool.get(game.piecePool, i);
          if (piece != null && piece.active) {
            cancelled = true;
            piece.nextFrame();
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
