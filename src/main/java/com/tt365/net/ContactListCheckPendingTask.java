/*
 * Timer task that advances each active piece in a ContactListPanel's imageCache by one frame and
 * redraws once if any moved. It checks its identity against longPressTask and clears
 * longPressTimer on each path except when it has been replaced.
 */
package com.tt365.net;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.util.TimerTask;

final class ContactListCheckPendingTask extends TimerTask {
  final ContactListPanel game;

  ContactListCheckPendingTask(ContactListPanel game) {
    this.game = game;
  }

  @Override
  public final void run() {
    if (game.destroyed) {
      game.longPressTimer = null;
    } else if (this == game.longPressTask) {
      if (game.imageCache == null) {
        game.longPressTimer = null;
      } else if (!game.isReady()) {
        game.longPressTimer = null;
      } else if (ContactListPanel.isMenuShowing()) {
        game.longPressTimer = null;
      } else {
        // Set only when some active piece advanced, so an idle pool causes no redraw.
        boolean cancelled = false;

        for (int i = 0; i < game.imageCache.size; ++i) {
          Piece piece = ViewPool.get(game.imageCache, i);
          if (piece != null && piece.active) {
            cancelled = true;
            piece.nextFrame();
          }
        }

        game.longPressTimer = null;
        if (cancelled) {
          game.drawToSurface();
        }
      }
    }
  }
}
