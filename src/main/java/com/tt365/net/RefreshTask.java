/*
 * Timer task that runs the NearbyPanel's checkLongPress unless the panel is destroyed, swallows
 * any error and clears longPressTimer on every path.
 */
package com.tt365.net;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
  final NearbyPanel game;

  RefreshTask(NearbyPanel game) {
    this.game = game;
  }

  @Override
  public final void run() {
    try {
      boolean stopped = false;
      if (game.destroyed) {
        stopped = true;
      } else {
        game.checkLongPress();
      }

      if (stopped) {
        game.longPressTimer = null;
        return;
      }
    } catch (Throwable ignored) {
    }

    game.longPressTimer = null;
  }
}
