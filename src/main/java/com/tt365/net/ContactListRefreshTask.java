/*
 * Timer task that runs the ContactListPanel's checkLongPress unless the panel is destroyed,
 * swallows any error and clears redrawTimer on every path.
 */
package com.tt365.net;

import java.util.TimerTask;

final class ContactListRefreshTask extends TimerTask {
  final ContactListPanel game;

  ContactListRefreshTask(ContactListPanel game) {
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
        game.redrawTimer = null;
        return;
      }
    } catch (Throwable ignored) {
    }

    game.redrawTimer = null;
  }
}
